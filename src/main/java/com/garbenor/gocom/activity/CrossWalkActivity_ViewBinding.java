package com.garbenor.gocom.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

import org.xwalk.core.XWalkView;

/**
 * Binds the web view of CrossWalkActivity and sends clicks on the back icon to target.onClick.
 * The back icon is kept so unbind can detach its listener.
 */
public class CrossWalkActivity_ViewBinding<T extends CrossWalkActivity> implements Unbinder {
  protected T target;

  private View abBackView;

  @UiThread
  public CrossWalkActivity_ViewBinding(T target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CrossWalkActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.crosswalkView = Utils.findRequiredViewAsType(source, R.id.crosswalk_view, "field 'crosswalkView'", XWalkView.class);
    view = Utils.findRequiredView(source, R.id.ab_back, "method 'onClick'");
    abBackView = view;
    // onClick takes no arguments, so the clicked view is not passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because the first call nulled target at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.crosswalkView = null;

    abBackView.setOnClickListener(null);
    abBackView = null;

    this.target = null;
  }
}
