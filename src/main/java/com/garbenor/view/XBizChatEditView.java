/*
 * Builds the menu strip shown in place of the text-input row of a chat editor, and routes menu
 * taps into events on the shared AndroidEventManager. Menus come either from an XML string, parsed
 * by getMeunSetup into meunMsg and drawn by updataMeunView, or from a ServiceMenuMsg drawn by
 * updataServiceMeunView. Cells that have children open a popup through menu_press or
 * service_menu_press, and mainMenu holds the popup open for each cell. onEventRunEnd receives the
 * events registered in setView and handles menu downloads, token substitution into URLs and
 * location results. removeXBizListener undoes those registrations.
 */
package com.garbenor.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.PoiItem;
import com.garbenor.base.utils.CharactorUtils;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.POIAroundSearchActivity;
import com.garbenor.gocom.activity.lightapp_center.LocationDialog;
import com.garbenor.gocom.improtocol.ChildrenMenuMsg;
import com.garbenor.gocom.improtocol.MainMeunMSG;
import com.garbenor.gocom.improtocol.MeunMsg;
import com.garbenor.gocom.improtocol.ServiceChildrenMenu;
import com.garbenor.gocom.improtocol.ServiceMainMenu;
import com.garbenor.gocom.improtocol.ServiceMenuMsg;
import com.garbenor.utils.SystemUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own listener for the events it registers. Several handlers mark an event as run, so
 * that only one listener acts on a given event instance.
 */
public class XBizChatEditView extends XChatEditView implements EventManager.OnEventListener{
	public static boolean mXBizCover = false;
	ImageButton btnmeunSwitch;
	LinearLayout meunview;
	LinearLayout editview;
	/**
	 * Target of getMeunSetup. It is created once and never reset, so main items from repeated
	 * parses are appended after earlier ones.
	 */
	MeunMsg meunMsg = new MeunMsg();
	Context context;
	/**
	 * Set from the second return parameter of the service menu events. Every menu click and the
	 * MENU_EVENT_VIEW push send it along, so it is null until a service menu has arrived.
	 */
	String appId;
	HashMap<String, Boolean> hashMap = new HashMap<String, Boolean>();
	/**
	 * True only while an XML menu is being built, where it adds 30px top and bottom padding to
	 * each cell's text. Service menus set it back to false.
	 */
	boolean flag = false;
	/**
	 * Chooses which localized attribute supplies labels in the XML menus. Only "CN", "TW" and "EN"
	 * are tested for.
	 */
	String language;
	public XBizChatEditView(Context context) {
		super(context);
		this.context = context;
		// With no stored value this falls back to the device's country code, not its language. For
		// example, a device set to en_US yields "US", which updataMeunView does not match, while
		// menu_press falls through to en_value.
		language = (String) SharedPreferenceManager.getSPValue("language_encrypt", "language", Locale.getDefault().getCountry());
	}
	public XBizChatEditView(Context context, AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
		language = (String) SharedPreferenceManager.getSPValue("language_encrypt", "language", Locale.getDefault().getCountry());
	}

	@Override
	public void setView() {
		// Replaces the inherited content view with the layout that holds the switch button, the
		// menu strip and the edit row. The fields below must be looked up before any event or
		// click arrives.
		v = LayoutInflater.from(getContext()).inflate(R.layout.bizchatedit, null);
		btnmeunSwitch = (ImageButton)v.findViewById(R.id.btnmeunSwitch);
		meunview = (LinearLayout)v.findViewById(R.id.meunview);
		editview = (LinearLayout)v.findViewById(R.id.editview);
		btnmeunSwitch.setOnClickListener(this);
		// Registers every event this view reacts to. removeXBizListener must be kept in step with
		// this list, or a stale view will keep receiving events.
		AndroidEventManager.getInstance().addEventListener(EventCode.BIZ_DownloadMeun, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.Service_DownloadMeun, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.Service_UpdateMeun, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_CLICK, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_URL, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_VIEW, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_PHOTO, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_GETTOKEN, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_LOCATION_CURRENT, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.SEND_MY_LOCATION, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.LOCATIONRESULT, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.GETLOCATION, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.CHNNEL_INIT, this,true);
	}

	@Override
	public void setCoverAction() {
		super.setCoverAction();
		// After the parent's cover handling, resets the pager to its default page count and
		// redraws it.
		pagerAdapter.setPageCount(nPageCountDefault);
		pagerAdapter.notifyDataSetChanged();
	}

	@Override
	public void removeXBizListener() {
		// Drops the regular registrations made in setView. Registering the same code twice is
		// harmless to remove here, because the calls only remove.
		AndroidEventManager.getInstance().removeEventListener(EventCode.BIZ_DownloadMeun, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.Service_DownloadMeun, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.Service_UpdateMeun, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_CLICK, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_URL, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_VIEW, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_PHOTO, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_GETTOKEN, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_LOCATION_CURRENT, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.SEND_MY_LOCATION, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.LOCATIONRESULT, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.GETLOCATION, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.MENU_EVENT_GETTOKEN, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.SEND_MY_LOCATION, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.LOCATIONRESULT, this);
		AndroidEventManager.getInstance().removeEventListener(EventCode.CHNNEL_INIT, this);
		
		// Also clears any one-shot registrations of the same codes, so the view gets no further
		// callbacks whichever kind of registration the manager holds.
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.BIZ_DownloadMeun, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.Service_DownloadMeun, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.Service_UpdateMeun, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_CLICK, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_URL, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_VIEW, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_PHOTO, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_GETTOKEN, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_LOCATION_CURRENT, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.SEND_MY_LOCATION, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.LOCATIONRESULT, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.GETLOCATION, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.MENU_EVENT_GETTOKEN, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.SEND_MY_LOCATION, this);
		AndroidEventManager.getInstance().removeListenerUserOnce(EventCode.LOCATIONRESULT, this);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only the switch button toggles between the text row and the menu strip. The button shows
		// the keyboard icon while the menu is visible and the "more" icon while the text row is
		// visible.
		if(v == btnmeunSwitch){
			if(editview.getVisibility() == View.VISIBLE){
				btnmeunSwitch.setBackgroundResource(R.drawable.tab_keyboard);
				editview.setVisibility(View.GONE);
				meunview.setVisibility(View.VISIBLE);
			}else{
				btnmeunSwitch.setBackgroundResource(R.drawable.tab_btn_more);
				 editview.setVisibility(View.VISIBLE);
				 meunview.setVisibility(View.GONE);
			}
			
			// The keyboard and any open pull-up panel are hidden on both toggles, so neither stays
			// over the row that was just swapped in.
			hideInputMethod();
			hideAllPullUpView(true);
		}
	}
	@Override
	public void onEventRunEnd(Event event) {
		// Re-adds these three registrations on every event, whatever code it carries, before the
		// event is dispatched below.
		AndroidEventManager.getInstance().addEventListener(EventCode.MENU_EVENT_GETTOKEN, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.SEND_MY_LOCATION, this,true);
		AndroidEventManager.getInstance().addEventListener(EventCode.LOCATIONRESULT, this,true);
		// The XML menu path. If parsing throws, the stack trace is printed and no cells are built.
		if(event.getEventCode() == EventCode.BIZ_DownloadMeun) {
			try {
				getMeunSetup((String)event.getReturnParamAtIndex(0));
				// Set before building, so creatMainMeunItem applies the extra padding to these
				// cells.
				flag = true;
				updataMeunView();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}else if(event.getEventCode() == EventCode.MENU_EVENT_GETTOKEN){//获取token
			// Only successful events that no other listener has handled yet are processed. The
			// event is marked at the end of this block.
			if(event.isSuccess() && !event.isHaveBeenRun()){
			// Return parameters arrive in the order token, title, URL, type.
			String token = (String)event.getReturnParamAtIndex(0);
			String name = (String)event.getReturnParamAtIndex(1);
			String url = (String)event.getReturnParamAtIndex(2);
			String type = (String)event.getReturnParamAtIndex(3);
			
			// Computed for every type, including those that never use it.
			String smartId = CharactorUtils.compositeSmartIdForUrlEncode();
			// For "viewclick", placeholders are replaced in the URL and the page is opened under
			// the given title, with nothing appended to the URL.
			if("viewclick".equals(type)){
				if(url.contains("%token%")){
					try {
					url = url.replace("%token%", token);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				if(url.contains("%smartid%")){
					try {
						url = url.replace("%smartid%", smartId);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
						name,url);
				
			}else if("infoclick".equals(type)){//不做处理
			}else{
				// Any other type lands here, including the empty type and "view" that this class's
				// own menus push. The %token% placeholder is replaced only when a token exists.
				if(url.contains("%smartid%")){
					try {
						url = url.replace("%smartid%", smartId);
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				if(url.contains("%token%") && token != null){
					url = url.replace("%token%", token);
				}
				// The token is also appended as a query parameter for MENU_EVENT_VIEW. For
				// example, "p?a=1" with token "T" becomes "p?a=1&token=T", while "p" becomes
				// "p?token=T".
				if(url.contains("?")){
					AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_VIEW, type,url+"&token="+token,this.appId);
				}else{
					AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_VIEW, type,url+"?token="+token,this.appId);
				}

				
				// The web view opens the substituted URL without the appended token parameter, and
				// with an empty title.
				AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
						"",url);
			}
			// Marking the event stops other listeners of the same event from opening a second
			// page.
			event.setHaveBeenRun(true);
		}
		}else if(event.getEventCode() == EventCode.Service_DownloadMeun){
			if(event.isSuccess()){
			try {
					ServiceMenuMsg serviceMenuMsg = (ServiceMenuMsg)event.getReturnParamAtIndex(0);
					// An empty service menu hides only the strip. The switch button and the edit
					// row keep their current visibility.
					if(serviceMenuMsg.getServiceMainMeunMsgs().size() <=0){
						meunview.setVisibility(View.GONE);
					}else{
						btnmeunSwitch.setVisibility(View.VISIBLE);
						editview.setVisibility(View.GONE);
						meunview.setVisibility(View.VISIBLE);
					}
					// appId is stored before the rebuild, because the click listeners created
					// there capture it.
					appId = (String)event.getReturnParamAtIndex(1);
					// Service menu cells are built without the XML menu's extra padding.
					flag = false;
					updataServiceMeunView(serviceMenuMsg,appId);
					// The channel initialisation is pushed only after the menu has been applied.
					AndroidEventManager.getInstance().pushEvent(EventCode.CHNNEL_INIT);
			} catch (Exception e) {
				e.printStackTrace();
			}
			}else{
				// On failure, the user is left with the plain text row and no way to switch to a
				// menu.
				btnmeunSwitch.setVisibility(View.GONE);
				editview.setVisibility(View.VISIBLE);
				meunview.setVisibility(View.GONE);
				AndroidEventManager.getInstance().pushEvent(EventCode.CHNNEL_INIT);//菜单获取失败时也初始化通道
			}
		}else if(event.getEventCode() == EventCode.Service_UpdateMeun){
			try { 
				// Unlike a download, an update only redraws the cells. It changes no visibility
				// and pushes no CHNNEL_INIT.
				ServiceMenuMsg serviceMenuMsg = (ServiceMenuMsg)event.getReturnParamAtIndex(0);
				appId = (String)event.getReturnParamAtIndex(1);
				flag = false;
				updataServiceMeunView(serviceMenuMsg,appId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(event.getEventCode() == EventCode.SEND_MY_LOCATION){
		   	// Parameters arrive in the order PoiItem, appId, type, key. The local appId shadows
		   	// the field for this branch.
		   	PoiItem poiItem = (PoiItem)event.getParamAtIndex(0);
		   	Double latitude = poiItem.getLatLonPoint().getLatitude();
		   	Double longitude = poiItem.getLatLonPoint().getLongitude();
		   	String addess = poiItem.getSnippet();
		   	String appId = (String)event.getParamAtIndex(1);
			String type = (String)event.getParamAtIndex(2);
			String key = (String)event.getParamAtIndex(3);
			// Forwards the chosen place once, with its coordinates and snippet as the address.
			if(!event.isHaveBeenRun()){
			  AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_LOCATION_CURRENT, type, key, appId,latitude,longitude,"1.0",addess);
			  event.setHaveBeenRun(true);
			}
		}else if(event.getEventCode() == EventCode.LOCATIONRESULT){
			// Parameter 1 is the GETLOCATION event that a service menu passed to LocationDialog.
			// Its parameters are read back in the order appId, type, key, matching the array built
			// there.
			LatLng curLatLng = (LatLng)event.getParamAtIndex(0);
			Event mEvent =  (Event)event.getParamAtIndex(1);
			String appId = (String)mEvent.getParamAtIndex(0);
			String type = (String)mEvent.getParamAtIndex(1);
			String key = (String)mEvent.getParamAtIndex(2);
			if(!event.isHaveBeenRun()){
				if(!(curLatLng.latitude == 0 && curLatLng.longitude == 0)){  //当纬度和经度都为0是，无效经纬度，不能上传
					AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_LOCATION_CURRENT, type, key, appId,curLatLng.latitude,curLatLng.longitude,"1.0","");
				    // The event is marked only when a coordinate was forwarded. A 0,0 result
				    // leaves it unmarked, so another listener can still act on it.
				    event.setHaveBeenRun(true);
			   }
			}
		}
	}
	/**
	 * Adds one cell per parsed main item to meunview, without clearing the cells already in it.
	 * For a language other than CN, TW or EN, no cells are added.
	 */
	private void updataMeunView(){
		for(final MainMeunMSG mainMeunMSG:meunMsg.getMainMeunMsgs()){
			RelativeLayout mainItem;
			LinearLayout.LayoutParams layoutParams;
			// The three branches differ only in the attribute that supplies the label: zh_value,
			// ct_value or en_value.
			if(language.equals("CN")){
				// A children_num of "0" draws the cell without the child indicator. Any other
				// value draws the indicator and opens the child popup on tap.
				if(mainMeunMSG.mAttris.getAttributeValue("children_num").equals("0")){
					mainItem = creatMainMeunItem(mainMeunMSG.mAttris.getAttributeValue("zh_value"), false);
				}else {
					mainItem = creatMainMeunItem(mainMeunMSG.mAttris.getAttributeValue("zh_value"), true);
				}
				mainItem.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(mainMeunMSG.mAttris.getAttributeValue("children_num").equals("0")){ 
							String url = mainMeunMSG.mAttris.getAttributeValue("url");
							// URLs with %token% or %smartid% placeholders go through
							// MENU_EVENT_GETTOKEN with an empty title and type, which
							// onEventRunEnd handles in its last branch. Other URLs open directly.
							if(url.contains("%token%") || url.contains("%smartid%")){
								AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "");
							}else{
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
										mainMeunMSG.mAttris.getAttributeValue("zh_value"),url);
							}
						}else{
							menu_press(mainMeunMSG.mAttris.getAttributeValue("zh_value"),arg0,mainMeunMSG);
						}
					}
				});
				// Zero width with weight 1 splits the strip evenly. For example, three items each
				// take a third of the width.
				layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
				meunview.addView(mainItem,layoutParams);
			}else if(language.equals("TW")){
				if(mainMeunMSG.mAttris.getAttributeValue("children_num").equals("0")){
					mainItem = creatMainMeunItem(mainMeunMSG.mAttris.getAttributeValue("ct_value"), false);
				}else {
					mainItem = creatMainMeunItem(mainMeunMSG.mAttris.getAttributeValue("ct_value"), true);
				}
				mainItem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(mainMeunMSG.mAttris.getAttributeValue("children_num").equals("0")){ 
							String url = mainMeunMSG.mAttris.getAttributeValue("url");
							if(url.contains("%token%") || url.contains("%smartid%")){
								AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "");
							}else{
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
										mainMeunMSG.mAttris.getAttributeValue("ct_value"),url);
							}
						}else{
							menu_press(mainMeunMSG.mAttris.getAttributeValue("ct_value"),arg0,mainMeunMSG);
						}
					}
				});
				layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
				meunview.addView(mainItem,layoutParams);
			}else if(language.equals("EN")){
				if(mainMeunMSG.mAttris.getAttributeValue("children_num").equals("0")){
					mainItem = creatMainMeunItem(mainMeunMSG.mAttris.getAttributeValue("en_value"), false);
				}else {
					mainItem = creatMainMeunItem(mainMeunMSG.mAttris.getAttributeValue("en_value"), true);
				}
				mainItem.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(mainMeunMSG.mAttris.getAttributeValue("children_num").equals("0")){ 
							String url = mainMeunMSG.mAttris.getAttributeValue("url");
							if(url.contains("%token%") || url.contains("%smartid%")){
								AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "");
							}else{
								AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
										mainMeunMSG.mAttris.getAttributeValue("en_value"),url);
							}
						}else{
							menu_press(mainMeunMSG.mAttris.getAttributeValue("en_value"),arg0,mainMeunMSG);
						}
					}
				});
				layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
				meunview.addView(mainItem,layoutParams);
			}
		}
		
	}
	
	/**
	 * Inflates one menu cell. The bool argument shows or hides the cell's icon view, and the flag
	 * field decides the extra padding.
	 */
	private RelativeLayout creatMainMeunItem(String text,Boolean bool){
		RelativeLayout relativeLayout;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		relativeLayout = (RelativeLayout)inflater.inflate(R.layout.item_main_meun, null);
		TextView textView = (TextView) relativeLayout.findViewById(R.id.tv);
		ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.iv_service);
		if(bool){
			imageView.setVisibility(View.VISIBLE);
		}else {
			imageView.setVisibility(View.GONE);
		}
		if(flag){
			textView.setPadding(0, 30, 0, 30);
		}
		textView.setText(text);
		return relativeLayout;
	}
	/*
	 * 服务号菜单
	 */
	Map<View,PopupWindow> mainMenu = new ConcurrentHashMap<View,PopupWindow>();
	private void updataServiceMeunView(ServiceMenuMsg serviceMenuMsg,final String appId){
		// Clearing first makes each download or update replace the cells instead of adding to
		// them.
		meunview.removeAllViews();
		for(final ServiceMainMenu serviceMainMeunMSG:serviceMenuMsg.getServiceMainMeunMsgs()){
			RelativeLayout mainItem;
			LinearLayout.LayoutParams layoutParams;
			// A cell counts as having children only when its child list is non-null and non-empty.
			// The same test is repeated at tap time to choose between the popup and a direct
			// action.
			if(serviceMainMeunMSG.getServiceChildrenMeunMsgs() != null &&
					serviceMainMeunMSG.getServiceChildrenMeunMsgs().size()>0){
				mainItem = creatMainMeunItem(serviceMainMeunMSG.mAttris.getAttributeValue("name"), true);
			}else {
				mainItem = creatMainMeunItem(serviceMainMeunMSG.mAttris.getAttributeValue("name"), false);
			}
			
			// type and url are read once, when the cell is built, so a later change to the item's
			// attributes does not affect its click.
			final String type = serviceMainMeunMSG.mAttris.getAttributeValue("type");
			final String url = serviceMainMeunMSG.mAttris.getAttributeValue("url");
			mainItem.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(serviceMainMeunMSG.getServiceChildrenMeunMsgs() != null &&
							serviceMainMeunMSG.getServiceChildrenMeunMsgs().size()>0){
						service_menu_press(serviceMainMeunMSG.mAttris.getAttributeValue("name"),arg0,serviceMainMeunMSG,appId);
					}else{ 
						if("click".equals(type)){
							// The click event carries type, key, appId in that order, while the
							// photo event below carries appId, type, key.
							AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_CLICK, serviceMainMeunMSG.mAttris.getAttributeValue("type"),serviceMainMeunMSG.mAttris.getAttributeValue("key"),appId);
						}else if("url_direct".equals(type) && url != null){
							// "url_direct" opens the page immediately and also reports the URL.
							// Placeholders are not substituted for top-level cells.
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
									serviceMainMeunMSG.mAttris.getAttributeValue("name"),url);
							AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_URL,
									serviceMainMeunMSG.mAttris.getAttributeValue("type"),url,appId);
						}else if("view".equals(type) && url != null){
							// "view" URLs always go through the token request, with the item's
							// name as title and "view" as type, and take the last branch of the
							// GETTOKEN handler.
							AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, 
									serviceMainMeunMSG.mAttris.getAttributeValue("name"),url,serviceMainMeunMSG.mAttris.getAttributeValue("type"));
						}else if("pic_sysphoto".equals(type) ||"pic_gocom".equals(type)||"pic_sysphoto_or_album".equals(type)){
							AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_PHOTO,appId,serviceMainMeunMSG.mAttris.getAttributeValue("type"),serviceMainMeunMSG.mAttris.getAttributeValue("key"));
						}else if("location_select".equals(type)){
							// Location selection is handed to a separate activity, together with
							// the item's appid, type and key as extras.
							Intent in = new Intent(context,POIAroundSearchActivity.class);
							in.putExtra("appid", appId);
							in.putExtra("type", serviceMainMeunMSG.mAttris.getAttributeValue("type"));
							in.putExtra("key", serviceMainMeunMSG.mAttris.getAttributeValue("key"));
							context.startActivity(in);
						}else if("location_current".equals(type)){
							Object[] objects = new Object[] {appId,serviceMainMeunMSG.mAttris.getAttributeValue("type"),serviceMainMeunMSG.mAttris.getAttributeValue("key")};
							// The event built here is what later comes back as parameter 1 of
							// LOCATIONRESULT.
							Event event = new Event(EventCode.GETLOCATION, objects);
							LocationDialog locationDialog = new LocationDialog(context, R.style.location_dialog_style,event);
							
							Window win = locationDialog.getWindow(); 
							win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							// With bottom gravity, y is measured up from the bottom edge. The
							// dialog therefore sits 55dp above the bottom, undimmed.
							win.setGravity(Gravity.BOTTOM);
							WindowManager.LayoutParams lp = win.getAttributes();
							lp.x = 0; // 新位置X坐标
							lp.y = SystemUtils.dipToPixel(GCApplication.getApp().getApplicationContext(), 55); // 新位置Y坐标
							win.setAttributes(lp); 
							locationDialog.show();
						}
					}
				}
				
			});
			// Same equal-width layout as the XML menu cells.
			layoutParams = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
			meunview.addView(mainItem,layoutParams);
		}
		
	}
	/*
	 *服务号二级菜单 
	 */
	public void service_menu_press(String text,final View meun,final ServiceMainMenu serviceMainMenu,final String appId){
		// Toggles the popup of child items under the tapped cell, and wires each child to the same
		// type-based actions as the top-level cells.
		int xoff = 0;
		int yoff = 3;
		int height;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_chilren_meun, null);
		// The context must be an Activity, or this cast throws.
		Activity activity = (Activity) context;
		height = activity.getWindowManager().getDefaultDisplay().getHeight();
		for(final ServiceChildrenMenu serviceChildrenMenuMsg:serviceMainMenu.getServiceChildrenMeunMsgs()){
			LinearLayout chilrlayout = (LinearLayout)inflater.inflate(R.layout.item_chilren_meun, null);
			TextView textView = (TextView) chilrlayout.findViewById(R.id.chilren_tv);
			textView.setText(serviceChildrenMenuMsg.mAttris.getAttributeValue("name"));
			layout.addView(chilrlayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,1));
			// Each child's type and url are captured when the popup is built.
			final String type = serviceChildrenMenuMsg.mAttris.getAttributeValue("type");
			final String url = serviceChildrenMenuMsg.mAttris.getAttributeValue("url");
			chilrlayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Any child tap first closes this cell's popup and removes it from mainMenu,
					// so the next tap on the cell opens a fresh one.
					if(mainMenu.containsKey(meun)){
						PopupWindow menuWindow = mainMenu.get(meun);
						menuWindow.dismiss();
						mainMenu.remove(meun);
					}
					 if("click".equals(type)){
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_CLICK, serviceChildrenMenuMsg.mAttris.getAttributeValue("type"),serviceChildrenMenuMsg.mAttris.getAttributeValue("key"),appId);
					}else if("url_direct".equals(type) && url != null){
						// Unlike top-level cells, child "url_direct" URLs with placeholders go
						// through the token request. MENU_EVENT_URL is reported with the raw URL
						// in both cases.
						if(url.contains("%token%") || url.contains("%smartid%")){
							AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId,"", url, "");
						}else{
							AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
									serviceChildrenMenuMsg.mAttris.getAttributeValue("name"),url);
						}
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_URL,
								serviceChildrenMenuMsg.mAttris.getAttributeValue("type"),url,appId);
					}else if("view".equals(type) && url != null){
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, 
								serviceChildrenMenuMsg.mAttris.getAttributeValue("name"),url,serviceChildrenMenuMsg.mAttris.getAttributeValue("type"));
					}else if("pic_sysphoto".equals(type) ||"pic_gocom".equals(type)||"pic_sysphoto_or_album".equals(type)){
						AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_PHOTO,appId,serviceChildrenMenuMsg.mAttris.getAttributeValue("type"),serviceChildrenMenuMsg.mAttris.getAttributeValue("key"));
					}else if("location_select".equals(type)){
							Intent in = new Intent(context,POIAroundSearchActivity.class);
							in.putExtra("appid", appId);
							in.putExtra("type", serviceChildrenMenuMsg.mAttris.getAttributeValue("type"));
							in.putExtra("key", serviceChildrenMenuMsg.mAttris.getAttributeValue("key"));
							context.startActivity(in);
					}else if("location_current".equals(type)){
						Object[] objects = new Object[] {appId,serviceChildrenMenuMsg.mAttris.getAttributeValue("type"),serviceChildrenMenuMsg.mAttris.getAttributeValue("key")};
						Event event = new Event(EventCode.GETLOCATION, objects);
						LocationDialog locationDialog = new LocationDialog(context, R.style.location_dialog_style,event);
						
						Window win = locationDialog.getWindow(); 
						win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						win.setGravity(Gravity.BOTTOM);
						WindowManager.LayoutParams lp = win.getAttributes();
						lp.x = 0; // 新位置X坐标
						lp.y = SystemUtils.dipToPixel(GCApplication.getApp().getApplicationContext(), 55); // 新位置Y坐标
						win.setAttributes(lp); 
						locationDialog.show();
					}
				}
			});
		}
		int w = View.MeasureSpec.makeMeasureSpec(0,  
				View.MeasureSpec.UNSPECIFIED);  
		int h = View.MeasureSpec.makeMeasureSpec(0,  
				View.MeasureSpec.UNSPECIFIED);  
		// Measuring with UNSPECIFIED specs gives the popup's natural size before it is attached,
		// which is needed to position it.
		layout.measure(w, h); 
		int width = layout.getMeasuredWidth();
		// Centres the popup under the cell. For example, a 300px cell and a 200px popup give xoff
		// 50, and a popup wider than the cell gives a negative offset.
		xoff = (meun.getWidth() - width)/2;
		// Keying mainMenu by the cell view itself makes a second press on the same cell close its
		// popup instead of opening another. Each cell has its own entry.
		if(mainMenu.containsKey(meun)){
			PopupWindow menuWindow = mainMenu.get(meun);
			menuWindow.dismiss();
			mainMenu.remove(meun);
		}else{
			MenuPopWindow menuWindow = new MenuPopWindow();
			menuWindow.setContentView(layout);
			menuWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
	    	menuWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
			// A non-null background together with outside-touchable lets taps outside the popup
			// dismiss it.
			menuWindow.setOutsideTouchable(true); 
			menuWindow.update();
			menuWindow.setBackgroundDrawable(new BitmapDrawable());
			// From API 24, the drop-down is offset by the popup's measured height instead of 3px.
			if(Build.VERSION.SDK_INT>=24){//7.0以上的系统适配
				yoff = layout.getMeasuredHeight();
		    }
			menuWindow.showAsDropDown(meun, xoff, yoff);
			// Recording the popup lets the next press on this cell, or a child tap, find and close
			// it.
			mainMenu.put(meun, menuWindow);
		}
	}
	
	
	/**
	 * Same toggle as service_menu_press, for XML menus. Children here only open URLs, and tapping
	 * one does not close the popup.
	 */
	public void menu_press(String text,final View meun,final MainMeunMSG mainMeunMSG){
		int xoff = 0;
		int yoff = 3;
		int height;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.layout_chilren_meun, null);
		LinearLayout chilrlayout ;
		TextView textView; 
		Activity activity = (Activity) context;
		height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// Any language other than CN or TW uses en_value, so every child is added whatever the
		// language.
		for(final ChildrenMenuMsg childrenMenuMsg:mainMeunMSG.getChildrenMeunMsgs()){
			if(language.equals("CN")){
				chilrlayout = (LinearLayout)inflater.inflate(R.layout.item_chilren_meun, null);
				textView = (TextView) chilrlayout.findViewById(R.id.chilren_tv);
				textView.setText(childrenMenuMsg.mAttris.getAttributeValue("zh_value"));
				layout.addView(chilrlayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,1));
				chilrlayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								String url = childrenMenuMsg.mAttris.getAttributeValue("url");
								if(url.contains("%token%") || url.contains("%smartid%")){
									// Placeholder URLs go through the token request with an empty
									// title and type, like the main XML cells.
									AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "");
								}else{
									AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
										childrenMenuMsg.mAttris.getAttributeValue("zh_value"),url);
								}
								
							}
						});
			}else if(language.equals("TW")){
				chilrlayout = (LinearLayout)inflater.inflate(R.layout.item_chilren_meun, null);
				textView = (TextView) chilrlayout.findViewById(R.id.chilren_tv);
				textView.setText(childrenMenuMsg.mAttris.getAttributeValue("ct_value"));
				layout.addView(chilrlayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,1));
				chilrlayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								String url = childrenMenuMsg.mAttris.getAttributeValue("url");
								if(url.contains("%token%") || url.contains("%smartid%")){
									AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "");
								}else{
									AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
											childrenMenuMsg.mAttris.getAttributeValue("ct_value"),url);
								}
							}
						});
			}else{
				// Fallback branch for every language not matched above, with en_value as the
				// label.
				chilrlayout = (LinearLayout)inflater.inflate(R.layout.item_chilren_meun, null);
				textView = (TextView) chilrlayout.findViewById(R.id.chilren_tv);
				textView.setText(childrenMenuMsg.mAttris.getAttributeValue("en_value"));
				layout.addView(chilrlayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,1));
				chilrlayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								String url = childrenMenuMsg.mAttris.getAttributeValue("url");
								if(url.contains("%token%") || url.contains("%smartid%")){
									AndroidEventManager.getInstance().pushEvent(EventCode.MENU_EVENT_GETTOKEN, appId, "", url, "");
								}else{
									AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW,
										childrenMenuMsg.mAttris.getAttributeValue("en_value"),url);
								}
								
							}
						});
			}
			
		}
		int w = View.MeasureSpec.makeMeasureSpec(0,  
				View.MeasureSpec.UNSPECIFIED);  
		int h = View.MeasureSpec.makeMeasureSpec(0,  
				View.MeasureSpec.UNSPECIFIED);  
		layout.measure(w, h); 
		int width = layout.getMeasuredWidth();
		// Same centring as in service_menu_press. The vertical offset stays 3px on every API level
		// here.
		xoff = (meun.getWidth() - width)/2;
		
		if(mainMenu.containsKey(meun)){
			PopupWindow menuWindow = mainMenu.get(meun);
			menuWindow.dismiss();
			mainMenu.remove(meun);
		}else{
			// A plain PopupWindow sized to its content, tracked in the same mainMenu map as the
			// service popups.
			PopupWindow menuWindow = new PopupWindow(layout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			menuWindow.setOutsideTouchable(true); 
			menuWindow.update();
			menuWindow.setBackgroundDrawable(new BitmapDrawable());
			menuWindow.showAsDropDown(meun, xoff, yoff);
			mainMenu.put(meun, menuWindow);
		}
	}
	
	/**
     * 解析xml
     */
    private void getMeunSetup(String xml) throws XmlPullParserException, IOException {

    	// A null or empty string leaves meunMsg unchanged, and updataMeunView then has nothing to
    	// add.
    	if(!TextUtils.isEmpty(xml)){
	    	XmlPullParser xmlPullParser = Xml.newPullParser();
			// The bytes come from the platform's default charset and are read back as UTF-8, which
			// is the default charset on Android.
			ByteArrayInputStream  arrayInputStream = new ByteArrayInputStream(xml.getBytes());
			xmlPullParser.setInput(arrayInputStream,"UTF-8");
	        int eventType = xmlPullParser.getEventType();
	        MainMeunMSG mainMeunMSG = null;
	        // Only start and end tags are acted on. mainMeunMSG holds the main item currently
	        // open, so children can attach to it.
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            switch (eventType) {
	                case XmlPullParser.START_TAG:
	                    // Only the strip's bizId is kept, and only when it is non-empty.
	                    if (xmlPullParser.getName().equals("menustrip")) {
	                    	if (!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "bizId"))) {
	                    		meunMsg.mAttris.addAttribute("bizId", xmlPullParser.getAttributeValue(null, "bizId"));
	                    	}
	                    }
	                    // Each attribute is stored only when present and non-empty, so a missing
	                    // attribute is simply absent from mAttris.
	                    if (xmlPullParser.getName().equals("main_menu_button")) {
	                    	mainMeunMSG = new MainMeunMSG();
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "name"))){
	                    		mainMeunMSG.mAttris.addAttribute("name", xmlPullParser.getAttributeValue(null, "name"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "zh_value"))){
	                    		mainMeunMSG.mAttris.addAttribute("zh_value", xmlPullParser.getAttributeValue(null, "zh_value"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "en_value"))){
	                    		mainMeunMSG.mAttris.addAttribute("en_value", xmlPullParser.getAttributeValue(null, "en_value"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "ct_value"))){
	                    		mainMeunMSG.mAttris.addAttribute("ct_value", xmlPullParser.getAttributeValue(null, "ct_value"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "children_num"))){
	                    		mainMeunMSG.mAttris.addAttribute("children_num", xmlPullParser.getAttributeValue(null, "children_num"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "url"))){
	                    		mainMeunMSG.mAttris.addAttribute("url", xmlPullParser.getAttributeValue(null, "url"));
	                    	}
	                    }
	                    
	                    // A child is attached to the most recent main item. Children that appear
	                    // before any main item are dropped.
	                    if (xmlPullParser.getName().equals("children_menu_button")) {
	                    	ChildrenMenuMsg childrenMenuMsg = new ChildrenMenuMsg();
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "name"))){
	                    		childrenMenuMsg.mAttris.addAttribute("name", xmlPullParser.getAttributeValue(null, "name"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "zh_value"))){
	                    		childrenMenuMsg.mAttris.addAttribute("zh_value", xmlPullParser.getAttributeValue(null, "zh_value"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "en_value"))){
	                    		childrenMenuMsg.mAttris.addAttribute("en_value", xmlPullParser.getAttributeValue(null, "en_value"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "ct_value"))){
	                    		childrenMenuMsg.mAttris.addAttribute("ct_value", xmlPullParser.getAttributeValue(null, "ct_value"));
	                    	}
	                    	if(!TextUtils.isEmpty(xmlPullParser.getAttributeValue(null, "url"))){
	                    		childrenMenuMsg.mAttris.addAttribute("url", xmlPullParser.getAttributeValue(null, "url"));
	                    	}
	                    	if(mainMeunMSG != null){
	                    		mainMeunMSG.getChildrenMeunMsgs().add(childrenMenuMsg);
	                    	}
	                    } 
	                    break;
	                case XmlPullParser.END_TAG:
	                    // A main item joins meunMsg only at its end tag, after all of its children
	                    // have been attached.
	                    if (xmlPullParser.getName().equals("main_menu_button") && mainMeunMSG != null) {
	                    	meunMsg.getMainMeunMsgs().add(mainMeunMSG);
	                	}
	                    break;
	                default:
	                    break;
	            }
	            eventType = xmlPullParser.next();

	        }
    	}
    }
}
