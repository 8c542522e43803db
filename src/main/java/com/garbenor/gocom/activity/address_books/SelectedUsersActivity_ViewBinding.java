/*
 * Binds the list, letter index and letter prompt fields of SelectedUsersActivity to their layout
 * views when constructed. ButterKnife's required lookup throws if a view is missing or of the
 * wrong type. unbind nulls the three fields and drops the target.
 */
package com.garbenor.gocom.activity.address_books;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;
import com.garbenor.view.SectionIndexerView;

public class SelectedUsersActivity_ViewBinding<T extends SelectedUsersActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SelectedUsersActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mListView'", ListView.class);
    target.mSectionIndexerView = Utils.findRequiredViewAsType(source, R.id.si, "field 'mSectionIndexerView'", SectionIndexerView.class);
    target.mTextViewLetter = Utils.findRequiredViewAsType(source, R.id.tvLetter, "field 'mTextViewLetter'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;
    target.mSectionIndexerView = null;
    target.mTextViewLetter = null;

    this.target = null;
  }
}
