/*
 * Wires the views of a CheckRequestGroupActivity layout into its fields and sends clicks on the
 * avatar, agree and disagree views to target.click, then undoes all of it in unbind. The
 * constructor looks up each view by id under source. The three clickable views are also kept in
 * private fields so that unbind can detach their listeners. unbind works once: it clears target at
 * the end, so a second call throws IllegalStateException.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

public class CheckRequestGroupActivity_ViewBinding<T extends CheckRequestGroupActivity> implements Unbinder {
  /**
   * Stays set until unbind runs; null marks the binding as already released.
   */
  protected T target;

  private View view2131493154;

  private View view2131493159;

  private View view2131493160;

  @UiThread
  public CheckRequestGroupActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails at once if the id is missing from source; the description string
    // names the field and method for that error message.
    view = Utils.findRequiredView(source, R.id.avatar, "field 'applyAvatar' and method 'click'");
    target.applyAvatar = Utils.castView(view, R.id.avatar, "field 'applyAvatar'", ImageView.class);
    view2131493154 = view;
    // DebouncingOnClickListener filters rapid repeat clicks before calling doClick. All three
    // clickable views forward to the same target.click, which tells them apart by the View it
    // receives.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    target.applyName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'applyName'", TextView.class);
    target.grpName = Utils.findRequiredViewAsType(source, R.id.group_name, "field 'grpName'", TextView.class);
    target.applyDetail = Utils.findRequiredViewAsType(source, R.id.apply_detail, "field 'applyDetail'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAgree, "field 'btnApproved' and method 'click'");
    target.btnApproved = Utils.castView(view, R.id.btnAgree, "field 'btnApproved'", Button.class);
    view2131493159 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnDisagree, "field 'btnReject' and method 'click'");
    target.btnReject = Utils.castView(view, R.id.btnDisagree, "field 'btnReject'", Button.class);
    view2131493160 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a double unbind, since every field below is dereferenced without null checks.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.applyAvatar = null;
    target.applyName = null;
    target.grpName = null;
    target.applyDetail = null;
    target.btnApproved = null;
    target.btnReject = null;

    // Removing the listeners stops the views from holding the anonymous listeners, which capture
    // target.
    view2131493154.setOnClickListener(null);
    view2131493154 = null;
    view2131493159.setOnClickListener(null);
    view2131493159 = null;
    view2131493160.setOnClickListener(null);
    view2131493160 = null;

    this.target = null;
  }
}
