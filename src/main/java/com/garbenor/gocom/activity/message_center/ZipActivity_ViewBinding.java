/*
 * Copies ZipActivity's image, button and back icon from the window's view tree into the activity's
 * fields, and unbind reverses all of it. The constructor and unbind share target and the two saved
 * click views, so unbind is valid once, after a finished constructor.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

/**
 * Binds the views of ZipActivity and sends clicks on the open button and the back icon to
 * target.onClick. The clickable views are kept so unbind can detach their listeners.
 */
public class ZipActivity_ViewBinding<T extends ZipActivity> implements Unbinder {
  protected T target;

  /**
   * Kept apart from target's fields because unbind nulls those before it detaches the listeners.
   */
  private View zipConnectBottomView;

  private View titleBackView;

  @UiThread
  public ZipActivity_ViewBinding(T target) {
    // Searches under the decor view, so the activity's content must be set first or the required
    // lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ZipActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.zipPictureMid = Utils.findRequiredViewAsType(source, R.id.zip_picture_mid, "field 'zipPictureMid'", ImageView.class);
    // Throws when the id is absent; the quoted text names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.zip_connect_bottom, "field 'zipConnectBottom' and method 'onClick'");
    target.zipConnectBottom = Utils.castView(view, R.id.zip_connect_bottom, "field 'zipConnectBottom'", Button.class);
    zipConnectBottomView = view;
    // ButterKnife's debouncing listener drops further clicks until the main thread runs again
    // after this one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.title_back, "field 'titleBack' and method 'onClick'");
    target.titleBack = Utils.castView(view, R.id.title_back, "field 'titleBack'", ImageView.class);
    titleBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because the first call nulled target at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.zipPictureMid = null;
    target.zipConnectBottom = null;
    target.titleBack = null;

    // Each listener captured target, so detaching it stops the views from keeping the activity
    // reachable.
    zipConnectBottomView.setOnClickListener(null);
    zipConnectBottomView = null;
    titleBackView.setOnClickListener(null);
    titleBackView = null;

    this.target = null;
  }
}
