/*
 * Shows a friend list picker used for sharing, forwarding, whitelist additions and group creation
 * or member adding. onCreate registers listeners for organization fetch, group member, group
 * creation and member adding events. GC_GetORG is added again on every resume and removed on
 * pause, so it is only registered while the screen is in front. The launch overloads differ only
 * in which extras they set. The tap handling matches AddFromGroupActivity, except that no
 * superclass onItemClick runs first.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;

import java.util.ArrayList;

public class AddMemberFromAdbActivity extends AddressBooksBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		changeSizeBar();
		addAndManageEventListener(EventCode.GC_GetORG, true);
		addAndManageEventListener(EventCode.IM_GetGroupMember, true);
		addAndManageEventListener(EventCode.IM_GetGroupMembersForDetail, true);
		addAndManageEventListener(EventCode.IM_CreateGroup, true);
		addAndManageEventListener(EventCode.IM_AddGroupMember, true);
	}
	
	@Override
	protected void onResume() {
		// Set before super.onResume() so the base resume logic already runs with the non-local
		// flag.
		isLocalAddress = false;
		super.onResume();
		updateSelectorButton();
		// Needed on each resume because onPause removes this listener; the one added in onCreate
		// does not survive the first pause.
		addAndManageEventListener(EventCode.GC_GetORG, true);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Organization fetch results are not handled while the screen is paused.
		removeEventListener(EventCode.GC_GetORG);
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = getResources().getString(R.string.friend);
		ba.mAddBackButton = true;
	}
	
	public static void launch(Activity source, boolean isFromWebShare, String title, String body,
			String url, String thumbUri, ArrayList<String> photoUriList, String fileUri, int chooseType) {
		Intent intent = new Intent(source, AddMemberFromAdbActivity.class);
		intent.putExtra("isFromWebShare", isFromWebShare);
		intent.putExtra("sourceClass", source.getClass().getName());
		intent.putExtra("title", title);
		intent.putExtra("body", body);
		intent.putExtra("url", url);
		intent.putExtra("thumbUri", thumbUri);
		intent.putExtra("fileUri", fileUri);
		intent.putExtra("chooseType", chooseType);
		intent.putStringArrayListExtra("uriPathList", photoUriList);
		source.startActivity(intent);
	}
	
	/**
	 * Group creation or member adding mode: "id" is only put when orgId is non-null, and the
	 * default user name only goes with a non-null default user id. addOrCreatGrp is always true
	 * here.
	 */
	public static void launch(Activity source,String orgId, String fromUserId, String fromUserName, int chooseType, String filterType) {
		Intent intent = new Intent(source, AddMemberFromAdbActivity.class);
		if (orgId != null) {
			intent.putExtra("id", orgId);
		}
		if (fromUserId != null) {
			intent.putExtra("defaultUserId", fromUserId);
			intent.putExtra("defaultUserName", fromUserName);
		}
		intent.putExtra("chooseType", chooseType);
		intent.putExtra("filterType", filterType);
		intent.putExtra("addOrCreatGrp", true);
		source.startActivity(intent);
	}
	
    /**
     * Same as the previous overload, plus the target user and whether the request came from a
     * one-to-one chat.
     */
    public static void launch(Activity source,String orgId, String fromUserId, String fromUserName, String toUserId, String toUserName, boolean fromSingleChat, int chooseType, String filterType) {
        Intent intent = new Intent(source, AddMemberFromAdbActivity.class);
        if(orgId != null){
            intent.putExtra("id", orgId);
        }
        if (fromUserId != null) {
            intent.putExtra("defaultUserId", fromUserId);
            intent.putExtra("defaultUserName", fromUserName);
        }
        intent.putExtra("userId", toUserId);
        intent.putExtra("userName", toUserName);
        intent.putExtra("chooseType", chooseType);
        intent.putExtra("filterType", filterType);
        intent.putExtra("isFromSingleChat", fromSingleChat);
        intent.putExtra("addOrCreatGrp", true);
        source.startActivity(intent);
    }
	
	/**
	 * Whitelist mode uses the literal "WhiteListActivity" as sourceClass rather than the caller's
	 * class name, so it matches a simple-name comparison such as the one in
	 * AddMemberFromOrgActivity.onInitAttribute.
	 */
	public static void launch(Activity source, int chooseType, String filterType) {
		Intent intent = new Intent(source, AddMemberFromAdbActivity.class);
		intent.putExtra("sourceClass", "WhiteListActivity");
		intent.putExtra("chooseType", chooseType);
		intent.putExtra("filterType", filterType);
		intent.putExtra("addOrCreatGrp", true);
		source.startActivity(intent);
	}
	
	/**
	 * Forward or JS mode; unlike the group-creation overloads it does not set addOrCreatGrp.
	 */
	public static void launch(Activity source,boolean intransit,boolean islargephototointransit,int chooseType, boolean isFromJS, String filterType) {
	    Intent intent = new Intent(source, AddMemberFromAdbActivity.class);
	    intent.putExtra("sourceClass", source.getClass().getName());
	    intent.putExtra("isintransit",intransit);
	    intent.putExtra("islargephototointransit",islargephototointransit);
	    intent.putExtra("chooseType", chooseType);
	    intent.putExtra("isFromJS", isFromJS); //是否来自组织架构的js接口调用
	    intent.putExtra("filterType", filterType);
	    source.startActivity(intent);
	}
	
	/**
	 * Unlike AddFromGroupActivity, this does not call super.onItemClick first; in forward and
	 * share modes the name view is reported, otherwise the checkbox is toggled and then reported.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		    CheckBox cb = (CheckBox)view.findViewById(R.id.cb);
	        final TextView tv = (TextView)view.findViewById(R.id.tvName);
		     if(boolIsintransit||boolIslargephototointransit||isFromWebShare){
		         onChildViewClicked(tv.getTag(), tv.getId(), tv);
		     }else{
		         if (cb != null && cb.isClickable()) {
		                cb.setChecked(!cb.isChecked());
		                onChildViewClicked(cb.getTag(), cb.getId(), cb);
		            }
		     }
	        
	}

}
