/*
 * Connects the @BindView fields of GroupDetailActivity to views found by id under a source view,
 * and clears them again on unbind. The constructor fills all eight fields; unbind nulls them and
 * the held target, so it can run only once.
 */
package com.garbenor.gocom.activity.address_books;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;
import com.garbenor.view.NoScrollGridView;

public class GroupDetailActivity_ViewBinding<T extends GroupDetailActivity> implements Unbinder {
  protected T target;

  @UiThread
  public GroupDetailActivity_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException naming the field when the id is missing
    // under source or the view has another type.
    target.mGridView = Utils.findRequiredViewAsType(source, R.id.gridview_avatar, "field 'mGridView'", NoScrollGridView.class);
    target.senMsg = Utils.findRequiredViewAsType(source, R.id.msg_send, "field 'senMsg'", RelativeLayout.class);
    target.saveAddress = Utils.findRequiredViewAsType(source, R.id.save_address, "field 'saveAddress'", RelativeLayout.class);
    target.saveAddressIcon = Utils.findRequiredViewAsType(source, R.id.save_address_icon, "field 'saveAddressIcon'", ImageView.class);
    target.tvSaveAddress = Utils.findRequiredViewAsType(source, R.id.save_address_text, "field 'tvSaveAddress'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.group_name, "field 'tvName'", TextView.class);
    target.groupMemberSize = Utils.findRequiredViewAsType(source, R.id.member_size, "field 'groupMemberSize'", TextView.class);
    target.groupAvatar = Utils.findRequiredViewAsType(source, R.id.group_avatar, "field 'groupAvatar'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mGridView = null;
    target.senMsg = null;
    target.saveAddress = null;
    target.saveAddressIcon = null;
    target.tvSaveAddress = null;
    target.tvName = null;
    target.groupMemberSize = null;
    target.groupAvatar = null;

    // Dropping the reference lets the activity be garbage-collected and marks these bindings as
    // cleared.
    this.target = null;
  }
}
