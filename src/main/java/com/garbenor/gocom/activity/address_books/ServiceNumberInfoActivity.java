/*
 * Shows one service number, identified by the serviceId extra, and lets the user subscribe to it
 * or enter its chat. onCreate requests GET_SERVICENUMBER_INFO and loads the avatar; the reply
 * fills the name, the introduction and the button label. A click finishes at once when the
 * isSubscribed extra is set. Otherwise it runs clickedButton, refetching first if the info has not
 * arrived; that refetch sends a "true" marker so the reply handler calls clickedButton.
 * clickedButton either records analytics, updates the per-user stored id list and opens
 * ChannelChatActivity, or subscribes; a successful subscribe appends the id to that list.
 */
package com.garbenor.gocom.activity.address_books;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.message_center.ChannelChatActivity;
import com.garbenor.gocom.improtocol.ServiceNumber;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class ServiceNumberInfoActivity extends GCBaseActivity implements
		View.OnClickListener {
	private String serviceName;
	private String serviceId;
	private ServiceNumber serviceNumber = null;
	private Button subscribeBtn = null;
	private ImageView avatar = null;
	/**
	 * Read only from the intent and never changed here; after a subscribe, clicks follow
	 * serviceNumber's own flag through clickedButton.
	 */
	private boolean isSubscribed;
	/**
	 * When true, the enter path in clickedButton skips analytics and the chat screen and only
	 * finishes.
	 */
	private boolean isClikeAvatar = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		avatar = (ImageView) findViewById(R.id.service_avatar);
		subscribeBtn = (Button) findViewById(R.id.subscribe_btn);
		subscribeBtn.setOnClickListener(this);
		serviceId = getIntent().getStringExtra("serviceId");
		isClikeAvatar = getIntent().getBooleanExtra("isClikeAvatar", false);
		isSubscribed = getIntent().getBooleanExtra("isSubscribed", false);

		addAndManageEventListener(EventCode.GET_SERVICENUMBER_INFO);
		addAndManageEventListener(EventCode.SUBSCRIBE_SERVICENUMBER);
		addAndManageEventListener(EventCode.PUSH_CHANNEL_UPDATEINFO);

		showXProgressDialog();
		mEventManager.pushEvent(EventCode.GET_SERVICENUMBER_INFO,
				serviceId);

		((TextView) findViewById(R.id.service_name)).setText(serviceName);
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		avatarHttpPresenter.displayAvatarWithRefreshChannel(this, serviceId,
				avatar, false);

		if (isSubscribed)
			subscribeBtn.setText(R.string.come_in_subscribe);
		else
			subscribeBtn.setText(R.string.subscribe);
	}

	@Override
	protected void addTextInTitle(String strText) {
		mTextViewTitle = onCreateTitleTextView(strText);
		mRelativeLayoutTitle.addView(mTextViewTitle,
				onCreateTitleTextViewLayoutParams());
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute baseAttribute) {
		super.onInitAttribute(baseAttribute);
		// The title shows the fixed subscription string, while serviceName from the extras goes
		// into the service_name view in onCreate.
		serviceName = getIntent().getStringExtra("serviceName");
		baseAttribute.mTitleTextStringId = R.string.subscription;
		baseAttribute.mAddBackButton = true;
	}

	@Override
	public void onClick(View view) {
		if (isSubscribed) {
			finish();
			return;
		}
		if (!SystemUtils.isNetworkAvailable(this)) {
			// Shown instead of any request when no network is available.
			mToastManager.show("请检查网络配置");
		} else {
			if (serviceNumber == null) {
				// The "true" sent as param 1 makes onEventRunEnd run clickedButton on this reply
				// instead of only filling the views.
				mEventManager.pushEvent(EventCode.GET_SERVICENUMBER_INFO,
						serviceId, "true");
			} else {
				clickedButton();
			}

		}
	}

	private void clickedButton() {
		// Entering happens when the entry is subscribed or its subscribemod is anything but "0",
		// null included; only an unsubscribed entry with mode "0" is subscribed to.
		if (serviceNumber.isSubscribed()
				|| !"0".equals(serviceNumber.getSubscribemod())) {
			if(!isClikeAvatar){
				String domain = GCApplication.getGoComIMConfig().getDomain();
				//友盟统计打开公众号，appId表示公众号id，appName表示公众号名称
				Map<String,String> map_value = new HashMap<String,String>();
				map_value.put("domain", domain);
				map_value.put("appId", serviceNumber.getId());
				map_value.put("appName", serviceNumber.getName());
				MobclickAgent.onEvent(ServiceNumberInfoActivity.this, "EnterApp", map_value);
				//appsee 统计打开公众号，appId表示公众号id，appName表示公众号名称
				Map<String,Object> appsee_value = new HashMap<String,Object>();
				appsee_value.put("domain", domain);
				appsee_value.put("appId", serviceNumber.getId());
				appsee_value.put("appName", serviceNumber.getName());
				Appsee.addEvent("EnterApp", appsee_value);
				
				//更新已读标识
				String ids = (String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "service_number",null,"");
				if(!TextUtils.isEmpty(ids) && ids.contains(serviceNumber.getId())){
					// The limit of -1 keeps trailing empty parts, and matches are blanked rather
					// than removed, so "a,b,c" with id b becomes "a,,c"; contains is only a
					// substring pre-check and equals decides the match.
					String[] parts = ids.split(",", -1);
					for (int i = 0; i < parts.length; i++) {
						if (parts[i].equals(serviceNumber.getId()))
							parts[i] = "";
					}
					ids = TextUtils.join(",", parts);
				}
				SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "service_number", ids);
				
				Intent intent = new Intent(this, ChannelChatActivity.class);
				intent.putExtra("id", serviceNumber.getId());
				intent.putExtra("name", serviceNumber.getName());
				startActivity(intent);
			}

			finish();
		} else {
			showXProgressDialog();
			// Disabled until the SUBSCRIBE_SERVICENUMBER reply; every outcome of that reply
			// enables it again.
			subscribeBtn.setEnabled(false);
			// The id and the object come back as params 0 and 1 in the reply handler.
			mEventManager.pushEvent(EventCode.SUBSCRIBE_SERVICENUMBER,
					serviceNumber.getId(), serviceNumber);

		}
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		// Dismissed for every event this screen receives, including unrelated ones.
		dismissXProgressDialog();
		int eventCode = event.getEventCode();
		if (eventCode == EventCode.GET_SERVICENUMBER_INFO) {
			if (event.isSuccess()) {
				serviceNumber = (ServiceNumber) event.getReturnParamAtIndex(0);
				String isClicked = (String) event.getParamAtIndex(1);
				if (serviceNumber != null) {
					if ("true".equals(isClicked))
						clickedButton();
					else {
						((TextView) findViewById(R.id.service_name))
								.setText(serviceNumber.getName());
						if (TextUtils.isEmpty(serviceNumber.getMemo()))
							((TextView) findViewById(R.id.function_intro))
									.setText(serviceNumber.getName());
						else
							((TextView) findViewById(R.id.function_intro))
									.setText(serviceNumber.getMemo());

						// Unsubscribed with mode "0" shows Subscribe; otherwise a non-blank mode
						// shows Enter; a subscribed entry with a null or blank mode hides the
						// button.
						if (!serviceNumber.isSubscribed()
								&& "0".equals(serviceNumber.getSubscribemod()))
							subscribeBtn.setText(R.string.subscribe);
						else if (serviceNumber.getSubscribemod() != null
								&& serviceNumber.getSubscribemod().trim().length() != 0)
							subscribeBtn.setText(R.string.come_in_subscribe);
						else {
							subscribeBtn.setVisibility(View.GONE);
						}
					}
				} else
					mToastManager.show(R.string.service_number_no_exist);
			}
		} else if (eventCode == EventCode.SUBSCRIBE_SERVICENUMBER) {
			if (event.isSuccess()) {
				String isOk = (String) event.getReturnParamAtIndex(0);
				// Success needs the returned string "ok"; any other value, null included, shows
				// the failure toast.
				if (isOk != null && isOk.equals("ok")) {
					mEventManager.pushEvent(EventCode.PUSH_CHANNEL_SUBSCRIBE,
							serviceNumber.getId(), false);
					subscribeBtn.setEnabled(true);
					String snId = (String) event.getParamAtIndex(0);
					ServiceNumber sn = (ServiceNumber) event.getParamAtIndex(1);
					if (sn != null) {
						// sn is the object sent as param 1 with the subscribe request, so this
						// flag sends the next click down the enter path.
						sn.setSubscribed(true);
					}
					subscribeBtn.setText(R.string.come_in_subscribe);
					//新订阅的公众号存到本地
					String ids = (String)SharedPreferenceManager.getSPValue(GCApplication.getLocalUser() + "service_number",null,"");
					// A new id is appended with a comma, for example "a" plus id b gives "a,b".
					if(TextUtils.isEmpty(ids)){
						ids = snId;
					}
					else{
						ids += ","+snId;
					}
					SharedPreferenceManager.putSPValue(GCApplication.getLocalUser() + "service_number", ids);
				} else {
					mToastManager.show(R.string.operate_fail);
					subscribeBtn.setEnabled(true);
				}
			} else {
				subscribeBtn.setEnabled(true);
			}
		} else if (eventCode == EventCode.PUSH_CHANNEL_UPDATEINFO && serviceId.equals(event.getParamAtIndex(0))) {
			serviceName = (String) event.getParamAtIndex(1);
			mTextViewTitle.setText(serviceName);
			showXProgressDialog();
			mEventManager.pushEvent(EventCode.GET_SERVICENUMBER_INFO, serviceId);
		}
	}
}
