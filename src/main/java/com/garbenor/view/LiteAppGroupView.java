/*
 * Builds one titled four-column grid of light apps from a LiteAppGroup. Apps with an empty Android
 * value are dropped, the list is padded with blank items to a multiple of four, and the grid is
 * sized to square cells. From construction until detach, the view listens for badge-change events.
 * Each event updates the badge in the group list stored in shared preferences, in a per-user badge
 * key, and in the visible item.
 */
package com.garbenor.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.lightapp_center.SpecialGridView;
import com.garbenor.gocom.adapter.AppCenterGridAdapter;
import com.garbenor.gocom.improtocol.AppItem;
import com.garbenor.gocom.improtocol.LiteApp;
import com.garbenor.gocom.improtocol.LiteAppGroup;
import com.garbenor.utils.StringUitls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LiteAppGroupView extends LinearLayout implements EventManager.OnEventListener{
	
	/**
	 * Both keys include the server domain and IP, so each server keeps its own stored list; writes
	 * use encryptKey, and reads pass both keys.
	 */
	private String key ="lite_app_group_list"+GCApplication.getGoComIMConfig().getDomain()+
			GCApplication.getGoComIMConfig().getIP();
	private String encryptKey ="lite_app_group_list"+GCApplication.getGoComIMConfig().getDomain()+
			GCApplication.getGoComIMConfig().getIP()+"_encrypt";

	private SpecialGridView appGrid;
	private List<AppItem> appList;
	private TextView groupName;
	private AppCenterGridAdapter adapter;
	private Context context;
	private View rootView;
	private LiteAppGroup appGroup;
	/**标识liteAppGroupView个数*/
	private static int count;

	/**
	 * Only the (Context, LiteAppGroup) constructor inflates views and loads data. This one and the
	 * next leave every field null.
	 */
	public LiteAppGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	public LiteAppGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public LiteAppGroupView(Context context,LiteAppGroup appGroup) {
		super(context);
		this.appGroup = appGroup;
		this.context = context;
		initView();
		initData();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		AndroidEventManager.getInstance().removeEventListener(EventCode.LITEAPP_BADGE_CHANGE, this);
	}
	
	private void initView() {
		rootView = LayoutInflater.from(context).inflate(R.layout.lite_app_group_view, null);
		appGrid = (SpecialGridView) rootView.findViewById(R.id.app_grid);
		appGrid.setNumColumns(4);
		// The static counter gives each instance created in the process a distinct number for its
		// adapter.
		++count;
		adapter = new AppCenterGridAdapter(context, count);
		appGrid.setAdapter(adapter);
		appGrid.setTag(adapter);
		groupName = (TextView) rootView.findViewById(R.id.group_name);
		addView(rootView);
	}
	
	private void initData() {
		// Registered here and removed in onDetachedFromWindow.
		AndroidEventManager.getInstance().addEventListener(EventCode.LITEAPP_BADGE_CHANGE, this, false);
		appList = appGroup.getmAppList();
		// Removing through the iterator avoids a ConcurrentModificationException while filtering.
		Iterator<AppItem> appIter = appList.iterator();
		while (appIter.hasNext()) {
			AppItem item = appIter.next();
			if (TextUtils.isEmpty(item.getmAndroid())) {
				appIter.remove();
			}
		}
		groupName.setText(appGroup.getGroupName());
		if (appList.size()>0) {
			adapter.clear();
			// Pads to a full row: 5 apps gives 5 % 4 = 1, so 3 blanks are added, making 8. An
			// empty list skips all of this, and the adapter keeps its old contents.
			int num = appList.size()%4;
			if (num != 0) {
				switch (num) {
				case 1:{
					appList.add(new AppItem());
					appList.add(new AppItem());
					appList.add(new AppItem());
					break;
				}
				case 2:{
					appList.add(new AppItem());
					appList.add(new AppItem());
					break;
				}
				case 3:{
					appList.add(new AppItem());
					break;
				}
				}
			}
			changeGridViewHeight();
			adapter.addAll(appList);
		}
	}
	/**
	 * Cells are square at a quarter of the screen width: at 1080 px wide, 8 items give 270 * 2 =
	 * 540 px.
	 */
	private void changeGridViewHeight() {
		if (appGrid == null || appList == null) {
			return;
		} else {
			int height;
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int screenWidth = wm.getDefaultDisplay().getWidth();
			
			if (appList.size() % 4 == 0) {
				height = screenWidth / 4 * (appList.size() / 4);
			} else {
				height = screenWidth / 4 * (appList.size() / 4 + 1);
			}
			ViewGroup.LayoutParams params = appGrid.getLayoutParams();
			params.height = height;
			appGrid.setLayoutParams(params);
			appGrid.setFocusable(false);
		}
	}

	public void saveLiteAppBadge(String appId,int badge){
		// The badge key combines the local user and the app id.
		SharedPreferenceManager.putSPValue("lite_app_badge"+GCApplication.getLocalUser()+appId, badge);
	}
	@Override
	public void onEventRunEnd(Event event) {
		int code = event.getEventCode();
		if (code == EventCode.LITEAPP_BADGE_CHANGE) {
			LiteApp app = (LiteApp) event.getParamAtIndex(0);
			if (app!=null) {
				changeAppList(app);
				// A badge of -2 is not written to the per-user key, but it is still applied to the
				// stored list and the visible item.
				if (app.getBadge()!=-2) {
					saveLiteAppBadge(app.getAppId(),app.getBadge());
				}
				Iterator<AppItem> iterator = appList.iterator();
				while (iterator.hasNext()) {
					AppItem item = iterator.next();
					// Only the first item whose id matches is updated, after which the adapter is
					// refreshed.
					if (!TextUtils.isEmpty(item.getId())&&item.getId().equals(app.getAppId())) {
						item.setBadge(app.getBadge());
						adapter.addAll(appList);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	/**更新体验应用列表中的角标并保存*/
	private void changeAppList(LiteApp app) {
		// Loads every stored group, updates the first item whose id matches, saves the whole list
		// and stops. If nothing matches, nothing is saved.
		List<LiteAppGroup> list = getAppList();
		for (LiteAppGroup ag:list) {
			List<AppItem> appList = ag.getmAppList();
			for (AppItem item:appList) {
				if (item!=null) {
					if (item.getId()!=null&&item.getId().equals(app.getAppId())) {
						item.setBadge(app.getBadge());
						saveAppList(list);
						return;
					}
				}
			}
		}
	}
	
	/**保存体验应用列表*/
	public void saveAppList(List<LiteAppGroup> appList) {
		// Each group is serialized and followed by ';', so two groups give "A;B;".
		StringBuffer buffer = new StringBuffer();
		for (LiteAppGroup app:appList) {
			buffer.append(StringUitls.getStringFromObject(app)+";");
		}
		buffer.toString();
		SharedPreferenceManager.putSPValue(encryptKey, buffer.toString());
	}
	/**获取体验应用列表*/
	public List<LiteAppGroup> getAppList(){
		// String.split drops trailing empty strings, so the final ';' adds no empty entry. A blank
		// stored value yields an empty list.
		String appListString = (String) SharedPreferenceManager.getSPValue(encryptKey, key, "");
		List<LiteAppGroup> list = new ArrayList<LiteAppGroup>();
		if (!TextUtils.isEmpty(appListString.trim())) {
			String[] array = appListString.split(";");
			for (String encoded:array) {
				list.add((LiteAppGroup) StringUitls.getObjectFromString(encoded));
			}
		}
		return list;
	}
}
