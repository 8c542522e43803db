/*
 * Looks up the seven views of the single-chat info screen inside a source view and assigns them to
 * fields of the target activity, then clears those fields again on unbind. The constructor runs on
 * the UI thread once the layout holding these ids exists. Unbind drops its own target reference,
 * so it works only once; a second call throws.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;
import com.garbenor.view.SlideSwitch;

public class SingleChatInfoActivity_ViewBinding<T extends SingleChatInfoActivity> implements Unbinder {
  protected T target;

  @UiThread
  public SingleChatInfoActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent or the view is not of the given
    // class, so a layout change shows up here at bind time.
    target.userInfo = Utils.findRequiredViewAsType(source, R.id.user_info, "field 'userInfo'", RelativeLayout.class);
    target.userAvatar = Utils.findRequiredViewAsType(source, R.id.user_avatar, "field 'userAvatar'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.user_name, "field 'tvName'", TextView.class);
    target.addMember = Utils.findRequiredViewAsType(source, R.id.add_member, "field 'addMember'", RelativeLayout.class);
    // The field clearChatRecord is paired with the viewChatRecord id; renaming either side must
    // keep this pairing.
    target.clearChatRecord = Utils.findRequiredViewAsType(source, R.id.viewChatRecord, "field 'clearChatRecord'", RelativeLayout.class);
    target.topSwitchView = Utils.findRequiredViewAsType(source, R.id.topchatswichview, "field 'topSwitchView'", SlideSwitch.class);
    target.notifySwitchView = Utils.findRequiredViewAsType(source, R.id.msgnotifyswichview, "field 'notifySwitchView'", SlideSwitch.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.userInfo = null;
    target.userAvatar = null;
    target.tvName = null;
    target.addMember = null;
    target.clearChatRecord = null;
    target.topSwitchView = null;
    target.notifySwitchView = null;

    this.target = null;
  }
}
