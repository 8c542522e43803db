/*
 * Binds department members into the search result list of a SearchActivity. User rows get an
 * avatar, a duty title and a selection checkbox, and department rows get a triangle marker. The
 * checkbox state comes from the static NetAppWebViewActivity.selectorJsModel, whose selected,
 * locally selected and banned id lists pick one of the states passed to
 * OrganizationAddressBookActivity.checkBoxSelecorFour. Clicks on a user's checkbox or row must
 * first pass clickableCheckedDeny; they are then reported to the activity's onChildViewClicked and
 * flip the box through checkStatusChange. The static ChooseBaseActivity.mChooseType decides
 * whether the checkbox shows and which view id is reported.
 */
package com.garbenor.gocom.adapter;

import android.text.TextUtils;
import android.view.View;

import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.address_books.OrganizationAddressBookActivity;
import com.garbenor.gocom.activity.address_books.SearchActivity;
import com.garbenor.gocom.activity.message_center.SingleChatActivity;
import com.garbenor.gocom.activity.personal_center.ChooseBaseActivity;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;

import java.util.ArrayList;
import java.util.HashMap;

public class NewDepartmemberAdapter extends OrgListNewAdapter<Departmember>{
	/**
	 * Typed as SearchActivity rather than Context so the click listeners can call its
	 * onChildViewClicked directly; it also serves as context for the avatar loader and the chat
	 * launch.
	 */
	private SearchActivity mContext;
	
	public NewDepartmemberAdapter(SearchActivity context, OnChildViewClickListener listener) {
		super(context, listener);
		mContext = context;
	}

	@Override
	protected void onUpdateView(ViewHolder viewHolder, Object obj, int pos) {
		final Object item = obj;
		final Departmember dm = (Departmember) item;
		
		viewHolder.mTextViewName.setText(dm.getName());
		if(TextUtils.isEmpty(dm.getDuty())){
			viewHolder.mTextViewTitle.setVisibility(View.GONE);
		}else{
			viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
			viewHolder.mTextViewTitle.setText(dm.getDuty());
		}
		viewHolder.mViewInfo.setVisibility(View.GONE);
		// Choose types 0 and 1 hide the checkbox; any other value shows it.
		if(ChooseBaseActivity.mChooseType == 1 || ChooseBaseActivity.mChooseType == 0){
			viewHolder.mCheckBox.setVisibility(View.GONE);
		}else{
			viewHolder.mCheckBox.setVisibility(View.VISIBLE);
		}
		
		// Only user rows get an avatar, selection state and click listeners.
		if(dm.isUser()){
			viewHolder.mImageViewAvatar.setVisibility(View.VISIBLE);
			AvatarHttpPresenter mAvatar = new AvatarHttpPresenter();
			mAvatar.displayAvatarWithRefresh(mContext, dm.getId(), dm.getName(), null,viewHolder.mImageViewAvatar,false);
			viewHolder.mViewTriangle.setVisibility(View.GONE);
			
			// 设置选中状态
			String id = dm.getId();
			// Selection state is only applied while a selector model exists.
			if(NetAppWebViewActivity.selectorJsModel != null){
				ArrayList<String> selectedListAll = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
				ArrayList<String> banUsersList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
				// An id already in the selected list gets state 0 when getSelectedChange is true
				// and state 2 when it is false or null; any other id gets state 0 if the local
				// selection map holds it and state 1 if not.
				if(selectedListAll != null && selectedListAll.contains(id)){
					if(NetAppWebViewActivity.selectorJsModel.getSelectedChange() != null &&  NetAppWebViewActivity.selectorJsModel.getSelectedChange()){
						OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,0);
					}else{
						OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,2);
					}
				}else{
					HashMap<String , String> localSelectedUserMap = NetAppWebViewActivity.selectorJsModel.getLocalSelectedUserMap();
					if(localSelectedUserMap.containsKey(id)){
						OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,0);
					}else{
						OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,1);
					}
					
				}
				
				// Applied last so a banned id ends in state 3 even when it is also selected; for
				// example, an id in both lists is first set to 2, then to 3.
				if(banUsersList != null && banUsersList.contains(id)){
					OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,3);
				}
			}
			// The listeners capture this holder and item, so they are set again on every bind to
			// follow the current row.
			setOnClickAction(viewHolder,item);
		}
		else{
			viewHolder.mImageViewAvatar.setVisibility(View.GONE);
			viewHolder.mViewTriangle.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 设置点击事件
	 * @param viewHolder
	 * @param item
	 */
	private void setOnClickAction(ViewHolder viewHolder,Object item){
		// In choose type 2 the box is inverted by hand and reported with the checkbox's id, then
		// checkStatusChange inverts it again and sets the matching state. Other choose types
		// report the row background's id instead.
		viewHolder.mCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Items refused by clickableCheckedDeny ignore the click entirely.
				if (!clickableCheckedDeny((Departmember)item)) {
					if (ChooseBaseActivity.mChooseType == 2) {
						if(viewHolder.mCheckBox.isChecked()){
							viewHolder.mCheckBox.setChecked(false);
						}else{
							viewHolder.mCheckBox.setChecked(true);
						}
						mContext.onChildViewClicked(NewDepartmemberAdapter.this, item, viewHolder.mCheckBox.getId(), viewHolder.mCheckBox);
						checkStatusChange(viewHolder);
					} else {
						mContext.onChildViewClicked(NewDepartmemberAdapter.this, item, viewHolder.mViewBack.getId(), viewHolder.mViewBack);
						checkStatusChange(viewHolder);
					}
				}
			}
		});
		
		// A row click follows the same path as a checkbox click but has no manual inversion, so
		// only checkStatusChange changes the box.
		viewHolder.mViewBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!clickableCheckedDeny((Departmember)item)) {
					if (ChooseBaseActivity.mChooseType == 2) {
						mContext.onChildViewClicked(NewDepartmemberAdapter.this, item, viewHolder.mCheckBox.getId(), viewHolder.mCheckBox);
						checkStatusChange(viewHolder);
					} else {
						mContext.onChildViewClicked(NewDepartmemberAdapter.this, item, viewHolder.mViewBack.getId(), viewHolder.mViewBack);
						checkStatusChange(viewHolder);
					}
				}
			}
		});
	}
	/**
	 * 选择是否可被点
	 * @return
	 */
	public static boolean clickableCheckedDeny(Departmember item){
		// True means the click is refused. With no selector model or a null getSelectedChange,
		// nothing is refused. When it is true only banned ids are refused, and when it is false
		// banned and selected ids both are. Example: an id only in selectedListAll gives true if
		// selectedChange is false and false if it is true.
		boolean isResult = false;
		Departmember dm = item;
		String id = dm.getId();
		if (NetAppWebViewActivity.selectorJsModel == null) {
			return isResult;
		}
		ArrayList<String> banUsersList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
		ArrayList<String> selectedListAll = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
		Boolean selectedChange = NetAppWebViewActivity.selectorJsModel.getSelectedChange();
		
		if (selectedChange != null) {
			if (selectedChange) {
				if (banUsersList != null && banUsersList.contains(id)) {
					isResult = true;
				}
			} else if((banUsersList != null && banUsersList.contains(id)) || (selectedListAll != null && selectedListAll.contains(id))){
				isResult = true;
			}
		}
		return isResult;
	}

	/**
	 * 如果是用户点击进入
	 * @param id
	 * @param name
	 */
	protected void handleUserItemClick(String id, String name) {
		// Opens a one-to-one chat with this user id and name, using the search activity as
		// context.
		SingleChatActivity.launch(mContext, id, name);
	}
	
	/**
	 * 点击切换状态
	 */
	public static void checkStatusChange(ViewHolder viewHolder) {
		// Inverts the checkbox and keeps the drawn state in step: a checked box becomes unchecked
		// with state 1, and an unchecked box becomes checked with state 0.
		if(viewHolder.mCheckBox.isChecked()){
			OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,1);
			viewHolder.mCheckBox.setChecked(false);
		}else {
			OrganizationAddressBookActivity.checkBoxSelecorFour(viewHolder.mCheckBox,0);
			viewHolder.mCheckBox.setChecked(true);
		}
	}
}
