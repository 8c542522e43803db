package com.garbenor.gocom.activity.message_center;

/**
 * One entry of the chat's long-press menu, as ContextMenuManager collects it: group, item id,
 * order and the title shown. The chat tells entries apart by item id, and picks the icon by title.
 */
public class ContextMenuModel {

	private int mGroupId;
	private int mItemId;
	private int mOrder;
	private String mTitle;

	public ContextMenuModel(int groupId, int itemId, int order, String title) {
		mGroupId = groupId;
		mItemId = itemId;
		mOrder = order;
		mTitle = title;
	}

	public int getItemId() {
		return mItemId;
	}

	/**
	 * The title text, already resolved from its string resource.
	 */
	public String getTitleRes() {
		return mTitle;
	}
}
