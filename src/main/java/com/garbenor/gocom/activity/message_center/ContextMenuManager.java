/*
 * Collects ContextMenuModel entries into the flat list mList. Each add and addSubMenu overload
 * builds the same model from group, item, order and title, and appends it to that list. The int
 * overloads first resolve the title through mContext, so they need a non-null context.
 */
package com.garbenor.gocom.activity.message_center;

import android.content.Context;

import java.util.ArrayList;

public class ContextMenuManager {
	
	public Context mContext;
	
	public ArrayList<ContextMenuModel> getmList() {
		return mList;
	}



	public void setmList(ArrayList<ContextMenuModel> mList) {
		this.mList = mList;
	}



	/**
	 * Public and replaceable via setmList; later add calls append to whichever list is current.
	 */
	public ArrayList<ContextMenuModel> mList = new ArrayList<ContextMenuModel>();

	
	public void addSubMenu(int groupId, int itemId, int order, String title){
		ContextMenuModel menuModel=new ContextMenuModel(groupId, itemId, order, title);
		mList.add(menuModel);
	}

	public  void add(int groupId, int itemId, int order, String title){

		ContextMenuModel menuModel=new ContextMenuModel(groupId, itemId, order, title);
		mList.add(menuModel);

	}

	public ContextMenuManager(Context context){
		this.mContext = context;
	}
	
	public void addSubMenu(int groupId, int itemId, int order, int titleResId){
		// getString throws Resources.NotFoundException for an id that is not a string resource.
		String title = mContext.getResources().getString(titleResId);
		ContextMenuModel menuModel=new ContextMenuModel(groupId, itemId, order, title);
		
		mList.add(menuModel);
	}
	
	public  void add (int groupId, int itemId, int order, int titleResId){
		String title = mContext.getResources().getString(titleResId);
		ContextMenuModel menuModel=new ContextMenuModel(groupId, itemId, order, title);
		
		mList.add(menuModel);

	}
	
}
