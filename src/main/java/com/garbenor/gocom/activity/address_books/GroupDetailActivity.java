/*
 * Shows a group's detail screen: name and avatar, member count and avatar grid, a button that
 * opens the group chat, and a button that adds the group to the address book or removes it.
 * onCreate binds the views, registers four event listeners, shows a progress dialog and requests
 * the member list; onEventRunEnd fills the grid and updates the save/remove button. Adding first
 * checks membership with IM_IsSelfInGroup and only then pushes GC_AddAddressBooks, while removing
 * pushes GC_DeleteAddressBooks directly. Each add or delete result sets the icon, label and
 * isInAddress together.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.message_center.GroupChatActivity;
import com.garbenor.gocom.adapter.GroupMemberAvatarAdapter;
import com.garbenor.gocom.adapter.OrgListAdapter;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.view.NoScrollGridView;

import java.util.List;

public class GroupDetailActivity extends GCBaseActivity implements View.OnClickListener,
        OrgListAdapter.OnChildViewClickListener, AdapterView.OnItemClickListener {

    /**
     * These view fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.gridview_avatar)
    NoScrollGridView mGridView;
    @BindView(R.id.msg_send)
    RelativeLayout senMsg;
    @BindView(R.id.save_address)
    RelativeLayout saveAddress;

    @BindView(R.id.save_address_icon)
    ImageView saveAddressIcon;
    @BindView(R.id.save_address_text)
    TextView tvSaveAddress;
    @BindView(R.id.group_name)
    TextView tvName;
    @BindView(R.id.member_size)
    TextView groupMemberSize;
    @BindView(R.id.group_avatar)
    ImageView groupAvatar;

    private GroupMemberAvatarAdapter mAdapter;
    /**
     * True when the button offers removal; it starts from GCApplication.isInAddressBooks in
     * onCreate and then follows the add and delete results.
     */
    private boolean isInAddress;
    private String groupId = "", groupName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any use of the bound views below.
        ButterKnife.bind(this);
        groupId = getIntent().getStringExtra("id");
        groupName = getIntent().getStringExtra("name");
        addAndManageEventListener(EventCode.IM_GetGroupMembersForDetail);
        addAndManageEventListener(EventCode.GC_AddAddressBooks);
        addAndManageEventListener(EventCode.GC_DeleteAddressBooks);
        addAndManageEventListener(EventCode.IM_IsSelfInGroup);
        // Dismissed when IM_GetGroupMembersForDetail ends, whether it succeeds or fails.
        showProgressDialog();
        mEventManager.runEvent(EventCode.GC_GetAddressBooks);
        mEventManager.pushEventEx(EventCode.IM_GetGroupMembersForDetail, this,  groupId);
        senMsg.setOnClickListener(this);
        saveAddress.setOnClickListener(this);
        // The group is looked up under the Discussion class name as its kind key, the same key
        // that the add and delete events send.
        if(GCApplication.isInAddressBooks(groupId, Discussion.class.getName())){
            isInAddress = true;
            saveAddressIcon.setImageResource(R.drawable.remove_icon);
            tvSaveAddress.setText(getString(R.string.remove_from_address));
        }else {
            isInAddress = false;
            saveAddressIcon.setImageResource(R.drawable.save_icon);
            tvSaveAddress.setText(getString(R.string.save_to_address));
        }
        mAdapter = new GroupMemberAvatarAdapter(this, this);
        tvName.setText(groupName);
        AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
        avatarHttpPresenter.displayAvatarWithRefreshGroup(this, groupId, groupAvatar,true);
        mGridView.setAdapter(mAdapter);
        mGridView.setVerticalScrollBarEnabled(false);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleText = "群资料";
        ba.mAddBackButton = true;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id picks the action.
        if (v.getId() == R.id.msg_send) {
            GroupChatActivity.launch(this, groupId, groupName);
        } else if (v.getId() == R.id.save_address) {
            if (isInAddress ) {
                mEventManager.pushEvent(EventCode.GC_DeleteAddressBooks, groupId, Discussion.class.getName(), "fromUser");
            }else {
                // Marks that the coming IM_IsSelfInGroup result answers this click, so the add is
                // pushed only after that check.
                isClicked = true;
                mEventManager.pushEvent(EventCode.IM_IsSelfInGroup,groupId);
            }
        }
    }

    /**
     * Gate between onClick and the IM_IsSelfInGroup branch of onEventRunEnd; it is cleared as soon
     * as the matching result is handled, so a repeated result for the same group does not push a
     * second add.
     */
    private boolean isClicked;
    @Override
    public void onChildViewClicked(OrgListAdapter adapter, Object item, int viewId, View v) {
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        int code = event.getEventCode();
        if (code == EventCode.IM_GetGroupMembersForDetail) {
            if (event.isSuccess()) {
                List<User> memberList = (List<User>) event.getReturnParamAtIndex(0);
                // With five members the label reads "(5" followed by the people string and ")".
                groupMemberSize.setText("("+memberList.size()+getString(R.string.people)+")");
                mAdapter.replaceAll(memberList);
            }
            // Runs on failure too, so the dialog shown in onCreate does not stay open.
            dismissProgressDialog();
        } else if (code == EventCode.GC_AddAddressBooks) {
            if (event.isSuccess()) {
                isInAddress = true;
                saveAddressIcon.setImageResource(R.drawable.remove_icon);
                tvSaveAddress.setText(getString(R.string.remove_from_address));
                mToastManager.show(R.string.save_success);
            }else {
                // A failed save puts the button back in its save state, so the label and
                // isInAddress keep matching.
                isInAddress = false;
                saveAddressIcon.setImageResource(R.drawable.save_icon);
                tvSaveAddress.setText(getString(R.string.save_to_address));
                mToastManager.show(R.string.save_fail);
            }

        }else if(code == EventCode.IM_IsSelfInGroup){
            String id = (String) event.getParamAtIndex(0);
            // Only the result for this group that follows a click is acted on; success leads to
            // the add request, and failure shows a fixed toast message.
            if(id.equals(groupId)&&isClicked){
                isClicked = false;
                if(event.isSuccess()){
                    mEventManager.pushEvent(EventCode.GC_AddAddressBooks, groupId, Discussion.class.getName());
                }else {
                    mToastManager.show("请确认群组状态是否正常");
                }

            }

        }else if (code == EventCode.GC_DeleteAddressBooks) {
            if (event.isSuccess()) {
                isInAddress = false;
                saveAddressIcon.setImageResource(R.drawable.save_icon);
                tvSaveAddress.setText(getString(R.string.save_to_address));
                mToastManager.show(R.string.cancelsave_success);
            }else {
                // A failed removal leaves the group saved, so the remove state is restored.
                isInAddress = true;
                saveAddressIcon.setImageResource(R.drawable.remove_icon);
                tvSaveAddress.setText(getString(R.string.remove_from_address));
                mToastManager.show(R.string.cancelsave_fail);
            }

        }
    }

    /**
     * The id and name given here become the groupId and groupName read in onCreate.
     */
    public static void launch(Activity activity, String id, String name) {
        Intent intent = new Intent(activity, GroupDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        // A tapped member avatar passes its id and name to handleUserItemClick.
        if(item != null && item instanceof User){
            final User user = (User) item;
            handleUserItemClick(user.getId(), user.getName());
        }
    }
}
