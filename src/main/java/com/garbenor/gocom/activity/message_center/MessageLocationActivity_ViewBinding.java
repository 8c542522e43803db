/*
 * Attaches the list view of a MessageLocationActivity to its field and detaches it again. A
 * constructor looks the view up by id under a root view, and unbind clears the field and then the
 * target, so unbind can run only once.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;
import com.garbenor.view.custom_listview.XListView;

/**
 * Binds the view fields of MessageLocationActivity by id; unbind clears them again.
 */
public class MessageLocationActivity_ViewBinding<T extends MessageLocationActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MessageLocationActivity_ViewBinding(T target) {
    // With no root given, the activity's whole window is searched, so its content view must
    // already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MessageLocationActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv_msg, "field 'mListView'", XListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;

    this.target = null;
  }
}
