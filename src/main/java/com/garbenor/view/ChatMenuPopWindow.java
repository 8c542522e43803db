/*
 * Shows a drop-down chat menu anchored at the top right of a parent view, with rows for group
 * info, important messages, group files and, for managers, group settings. The constructor
 * inflates the layout, sets the window to a third of the screen width, picks the important-message
 * icon and decides whether the settings row appears. showPopupWindow stores the activity, chat id
 * and name that onClick later reads, so it must run before any row is clicked. Each row with a
 * listener closes the window after its action.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.message_center.GroupChatInfoActivity;
import com.garbenor.gocom.activity.message_center.GroupFileListActivity;
import com.garbenor.gocom.activity.message_center.ImportMessageActivity;
import com.garbenor.utils.SystemUtils;
import com.garbenor.utils.ToastManager;

import java.util.HashMap;
import java.util.Map;

public class ChatMenuPopWindow extends PopupWindow implements OnClickListener {
	private View conentView;
	private LinearLayout mGrpInfo;
	private LinearLayout mImportantMsg;
	private LinearLayout mGrpFile;
	private LinearLayout mGrpSetings;
	private final ImageView mImportantMsgImage;
	private int mActivityType;
	private Activity mActivity;
	private String mId;
	private String mName;
	/**
	 * Acts as a toggle: if the window is already showing it only closes, though the new activity,
	 * id and name still replace the stored ones. With RIGHT|TOP gravity, the window sits flush
	 * with the right edge and bottomMargin pixels below the top.
	 */
	public void showPopupWindow(Activity activity, View parent, int bottomMargin,String id,String name) {
		mActivity = activity;
		mId = id;
		mName = name;
	    if (!this.isShowing()) {
			showAtLocation(parent, Gravity.RIGHT | Gravity.TOP, 0, bottomMargin);
	    } else {
	        this.dismiss();
	    }
	}
	/**
	 * An ActivityType of 2 enables the group-only actions in onClick. Manager, together with the
	 * workspace preference, decides whether the settings row is shown. groupHeaderSurvive selects
	 * between the two icon variants.
	 */
	public ChatMenuPopWindow(Activity context,int ActivityType,boolean Manager,boolean groupHeaderSurvive) {
		mActivityType = ActivityType;
		LayoutInflater inflater  = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.chatmenu_popwindow, null);
		// 设置按钮监听
		mGrpInfo = (LinearLayout) conentView.findViewById(R.id.grp_info);
		mImportantMsg = (LinearLayout) conentView.findViewById(R.id.important_msg);
		mGrpFile = (LinearLayout) conentView.findViewById(R.id.grp_file);
		mGrpSetings = (LinearLayout) conentView.findViewById(R.id.grp_settings);
		mImportantMsgImage = (ImageView)conentView.findViewById(R.id.important_msg_image);
		if(groupHeaderSurvive){
			mImportantMsgImage.setImageResource(R.drawable.group_chat_headlines_icon_n);
		}else{
			mImportantMsgImage.setImageResource(R.drawable.group_chat_headlines_icon);
		}
		int height = context.getWindowManager().getDefaultDisplay().getHeight();
		int width = context.getWindowManager().getDefaultDisplay().getWidth();
		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(width / 3);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// Being focusable and touchable outside, with the non-null transparent background set
		// below, lets a tap outside the window close it.
		this.setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable(0x0);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mGroupSettings
		String isWorkPlaceOpened =  (String)SharedPreferenceManager.getSPValue("is_workpalce_opened", "", "");
		// When the settings row is shown, the file row is no longer last, so it takes the
		// middle-item background. Otherwise it takes the bottom-item background.
		if (Manager&&"true".equals(isWorkPlaceOpened) ) {
			mGrpFile.setBackgroundResource(R.drawable.selector_pop_mid);
			mGrpSetings.setVisibility(View.VISIBLE);
			mGrpSetings.setOnClickListener(this);
		}else{
			mGrpFile.setBackgroundResource(R.drawable.selector_pop_down);
			mGrpSetings.setVisibility(View.GONE);
		}
		
		// The settings listener is registered only in the branch above, so a hidden settings row
		// never has one.
		mGrpInfo.setOnClickListener(this);
		mImportantMsg.setOnClickListener(this);
		mGrpFile.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The info screen opens only for activity type 2. For other types the click just closes
		// the menu.
		case R.id.grp_info:
			// 2: 群聊
			if(mActivityType == 2){
				GroupChatInfoActivity.launch(mActivity,mId,mName);
			}
			dismiss(); 
			break;
		// Records a "VIPMsg" event in both analytics libraries, then opens important messages for
		// any activity type.
		case R.id.important_msg:
			Map<String, String> map_value = new HashMap<String, String>();
	         map_value.put("key", "default");
	         MobclickAgent.onEvent(mActivity, "VIPMsg", map_value);
	         
	         Map<String, Object> appsee_value = new HashMap<String, Object>();
	         appsee_value.put("key", "default");
	         Appsee.addEvent("VIPMsg", appsee_value);
			ImportMessageActivity.launch(mActivity, mId);
			dismiss();
			break;
		// Group files open only for type 2, and the click is logged as "GroupFileClick" first.
		case R.id.grp_file:
			if(mActivityType == 2){
				Map<String, String> mapFilevalue = new HashMap<String, String>();
		         mapFilevalue.put("key", "default");
		         MobclickAgent.onEvent(mActivity, "GroupFileClick", mapFilevalue);
			     
			     Map<String, Object> appseeFilevalue = new HashMap<String, Object>();
			     appseeFilevalue.put("key", "default");
			     Appsee.addEvent("GroupFileClick", appseeFilevalue);
				GroupFileListActivity.launch(mActivity,mId,mName);
			}
			dismiss();
			break;
		case R.id.grp_settings:
			// A network check comes first. Without a connection, a toast is shown and no event is
			// pushed, but the menu still closes.
			if (SystemUtils.isNetworkAvailable(mActivity)) {
				// Requests group info for mId through the shared event manager, tagged
				// "grpsettings".
				AndroidEventManager.getInstance().pushEvent(EventCode.IM_GetGroupInfo,mId,"","grpsettings");
			} else {  
				ToastManager.getInstance(mActivity).show(R.string.toast_network_disconnect);
			} 
			dismiss();
			break;
		default:
			break;
		}
	}

}
