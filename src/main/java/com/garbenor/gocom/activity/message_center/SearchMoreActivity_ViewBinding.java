/*
 * Attaches the list view of a SearchMoreActivity to its field, found by id under a root view, and
 * detaches it again on unbind.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

/**
 * Binds the view fields of SearchMoreActivity by id; unbind clears them again.
 */
public class SearchMoreActivity_ViewBinding<T extends SearchMoreActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SearchMoreActivity_ViewBinding(T target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchMoreActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the field and then the target drops the references to the list and the activity. It
    // also marks the binding as spent, so a repeat unbind throws.
    target.mListView = null;

    this.target = null;
  }
}
