/*
 * Attaches the calendar list and the week grid of a SearchByDateActivity to their fields and
 * detaches them again. A constructor looks both up by id under a root view, and unbind nulls them
 * and then the target.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

/**
 * Binds the view fields of SearchByDateActivity by id; unbind clears them again.
 */
public class SearchByDateActivity_ViewBinding<T extends SearchByDateActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SearchByDateActivity_ViewBinding(T target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchByDateActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv_calendar, "field 'mListView'", ListView.class);
    // Both ids must be found under the root with these view types, or binding fails at this point.
    target.mWeekGrideView = Utils.findRequiredViewAsType(source, R.id.week_grideview, "field 'mWeekGrideView'", GridView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws here, since the first one left the target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mListView = null;
    target.mWeekGrideView = null;

    this.target = null;
  }
}
