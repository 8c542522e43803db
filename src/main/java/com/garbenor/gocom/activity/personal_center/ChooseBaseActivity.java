/*
 * Base for contact-choosing screens. It reads the launch extras, finds the bottom size bar, and
 * keeps counts of chosen users and groups to label the confirm button and the summary text. There
 * are two counting schemes. Per-instance counts are changed by addChooseView and removeChooseView
 * and shown by updateButton. Static counts are shown by updateSelectorButton, whose label format
 * depends on addOrCreatGrp, sourceClass, mId and the web selector model. The size bar appears only
 * when the static mChooseType is 2, and subclasses supply the click and view-removal handling.
 */
package com.garbenor.gocom.activity.personal_center;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.NetAppWebViewActivity;

import java.util.HashMap;

public class ChooseBaseActivity extends GCBaseActivity implements
		View.OnClickListener {
	protected Button mButtonOK;
	protected int mChooseCount;
	protected int mChooseGroup;
	protected TextView mSelectedSize;
	/**
	 * Static, so it must be set before the screen is created: changeSizeBar reads it during
	 * onCreate, and a later change needs another changeSizeBar call to take effect.
	 */
	public static int mChooseType = 0;

	/**
	 * These static counts are shared by every instance of every subclass and outlive any single
	 * screen; subclasses maintain them.
	 */
	protected static int selectorGroupCount; // 已选择的群组的数量
	protected static int selectorUserCount; // 已选择的人员数量
	protected boolean addOrCreatGrp;
	protected  String sourceClass= ""; //启动该界面时的源界面类名
	protected String mId; // 不为null,不为"" 表示是群组成员管理进入的通讯录
	protected String mName;
	protected boolean isFromSingleChat;
	/**
	 * The static map of existing members. Its size counts against the 500-member limit in
	 * updateSelectorButton.
	 */
	protected static HashMap<String,String> mMapLocalSelectedUsers = new HashMap<String,String>(); // 已有的成员
	protected RelativeLayout mSizeBar;//底部显示选择了多少人的布局

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addOrCreatGrp = getIntent().getBooleanExtra("addOrCreatGrp",false);
		// sourceClass becomes null when the extra is missing. updateSelectorButton tests it only
		// with TextUtils.isEmpty and a constant-first equals, so null is handled there.
		sourceClass = getIntent().getStringExtra("sourceClass");
		mId = getIntent().getStringExtra("id");
		mName = getIntent().getStringExtra("name");
		isFromSingleChat = getIntent().getBooleanExtra("isFromSingleChat", false);

		mSelectedSize = (TextView) findViewById(R.id.selectedSize);
		mButtonOK = (Button) findViewById(R.id.btnOK);
		mSizeBar = (RelativeLayout) findViewById(R.id.size_bar);

		changeSizeBar();

	}

	/**
	 * Does nothing if the layout has no size_bar. Button and summary click listeners are attached
	 * only for type 2, so for other types clicks on them never reach onClick.
	 */
	protected void changeSizeBar(){
		if(null != mSizeBar){
			if(mChooseType == 2) {
				mSizeBar.setVisibility(View.VISIBLE);
				mButtonOK.setOnClickListener(this);
				mSelectedSize.setOnClickListener(this);
				mButtonOK.setText(getString(R.string.sure));
			}else {
				mSizeBar.setVisibility(View.GONE);
			}
		}
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	protected void onChooseViewRemoved(Object tag) {

	}

	/**
	 * Types other than "user" and "group" change no count but still refresh the labels. Counts
	 * have no lower bound, so each remove should match an earlier add.
	 */
	protected void addChooseView(String type) {
		if ("user".equals(type)) {
			mChooseCount++;
		} else if ("group".equals(type)) {
			mChooseGroup++;
		}
		updateButton();
	}

	protected void removeChooseView(String type) {
		if ("user".equals(type)) {
			mChooseCount--;
		} else if ("group".equals(type)) {
			mChooseGroup--;
		}
		updateButton();
	}

	protected void updateButton() {
		if ((mButtonOK != null) && mSelectedSize != null) {
			// For example, 3 users and 1 group give the button "sure(4)" and the summary
			// "已选择:3人,1群组".
			int totalCount = mChooseCount + mChooseGroup;
			mButtonOK.setText(getString(R.string.sure) + "(" + totalCount
					+ ")");
			mSelectedSize.setText("已选择:" + mChooseCount + "人,"
					+ mChooseGroup + "群组");

		}
	}

	/**
	 * Unlike updateButton, this reads the static selector counts and also switches colours and
	 * button background between the empty and non-empty states.
	 */
	protected void updateSelectorButton() {

		if ((mButtonOK != null) && (mSelectedSize != null)) {
			int totalCount = selectorUserCount + selectorGroupCount;
			if(totalCount == 0) {
				mSelectedSize.setTextColor(getResources().getColor(R.color.text_999));
				mButtonOK.setBackgroundResource(R.drawable.disable_select);
			}else {
				mSelectedSize.setTextColor(getResources().getColor(R.color.blue_text));
				mButtonOK.setBackgroundResource(R.drawable.select_choose_ok);
			}
			if(! addOrCreatGrp ) {
				// selObjType 区分只显示人员、只显示群组，或两者都显示
				mButtonOK.setText(getString(R.string.sure) + "(" + totalCount
						+ ")");
				// Even when only users are shown, the button total still includes groups: 2 users
				// and 1 group with type "0" gives a summary of 2 people and a button reading (3).
				String selObjType = NetAppWebViewActivity.selectorJsModel.getSelObjType();
				if("0".equals(selObjType)){
					if(totalCount == 0) {
						mSelectedSize.setText("已选择:");
					}else {
						mSelectedSize.setText("已选择:" + selectorUserCount
							+ "人");
					}
				}else if("1".equals(selObjType)){
					if(totalCount == 0) {
						mSelectedSize.setText("已选择:");
					}else {
						mSelectedSize.setText("已选择:" + selectorGroupCount
							+ "群组");
					}
				}else if(totalCount == 0) {
					mSelectedSize.setText("已选择:");
				}else {
					mSelectedSize.setText("已选择:" + selectorUserCount
						+ "人," + selectorGroupCount + "群组");
				}
				// A non-empty limit replaces the plain total, so 3 chosen with a limit of "5"
				// reads sure(3/5).
				String limitCount = NetAppWebViewActivity.selectorJsModel.getSelLimit();
				if(!TextUtils.isEmpty(limitCount)){
					mButtonOK.setText(getString(R.string.sure) + "(" + totalCount
							+ "/"+limitCount+")");
				}
			}else {
				if(TextUtils.isEmpty(sourceClass)){
					if(! TextUtils.isEmpty(mId)){ // 表示是群组成员管理进入的通讯录
						// Remaining capacity is 500 minus existing members, so 480 existing
						// members leave 20, and 520 would give -20 before the clamp below.
						int canSelectCount = 500 - mMapLocalSelectedUsers.size();
						if(0 > canSelectCount){ // 可以选择的人数 不能小于0
							canSelectCount = 0;
						}
						mButtonOK.setText(getString(R.string.sure) + "(" + totalCount
								+ "/"+ canSelectCount +")");
						if(totalCount == 0) {
							mSelectedSize.setText("已选择:");
						}else {
							mSelectedSize.setText("已选择:" + selectorUserCount
									+ "人");
						}


					}else {
						// 上限500，已选人数加上已有成员数
						int selectedSize = totalCount + mMapLocalSelectedUsers.size();
						// For example, 10 chosen plus 5 existing members gives (15/500), and the
						// summary counts all 15 as people, groups included.
						int canSelectCount = 500;
						mButtonOK.setText(getString(R.string.sure)+"("+selectedSize+"/"+canSelectCount+")");
						mSelectedSize.setText("已选择:" + selectedSize + "人");
						mSelectedSize.setTextColor(getResources().getColor(R.color.blue_text));
						if(isFromSingleChat){
							mButtonOK.setBackgroundResource(R.drawable.select_choose_ok);
						}
					}
				}else{
					// Any other non-empty source class changes only the colour and background set
					// above and leaves the texts as they were.
					if("WhiteListActivity".equals(sourceClass)){
						int canSelectCount = 500;
						mButtonOK.setText(getString(R.string.sure)+"("+totalCount+"/"+canSelectCount+")");
						if(totalCount == 0) {
							mSelectedSize.setText("已选择:");
						}else {
							mSelectedSize.setText("已选择:" + selectorUserCount
									+ "人");
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the static counts, so the total reflects selections made on any instance.
	 */
	protected int getSelectorTotalCount(){
		return selectorUserCount + selectorGroupCount;
	}

	protected int getChooseShowCount() {
		return mChooseCount;
	}
}
