/*
 * Lets a group manager approve or reject either a request to join a group or an invitation that
 * adds members. Intent extras give the requester, the group and the server message id. initData
 * runs before super.onCreate, using those values to look up a stored member list, and sets
 * isInvite from whether one is found. For invitations the invited members appear in a centered
 * grid of at most five columns. Agree or Disagree first pushes a group-info request tagged
 * "approve" or "reject". When the local user manages the group, that request is followed by
 * REQUEST_APPROVED or REQUEST_REJECTED, and a result other than "no" notifies the message (1 for
 * approved, 2 for rejected) and closes the screen. Group dismissal, being kicked, or a close
 * notification also closes it.
 */
package com.garbenor.gocom.activity.message_center;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.CheckGroupAvatarAdapter;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.GroupMember;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;
import com.garbenor.view.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class CheckRequestGroupActivity extends GCBaseActivity implements AdapterView.OnItemClickListener {

    @BindView(R.id.avatar)
    ImageView applyAvatar;
    @BindView(R.id.tvName)
    TextView applyName;
    @BindView(R.id.apply_detail)
    TextView applyDetail;
    @BindView(R.id.group_name)
    TextView grpName;
    @BindView(R.id.btnAgree)
    Button btnApproved;
    @BindView(R.id.btnDisagree)
    Button btnReject;
    private String userId;
    private String userName;
    private String groupName;
    private String groupId;
    /**
     * Server id of the request message; it is part of the stored-data lookup and is sent back in
     * CHECK_NOTIFY.
     */
    private String msgIdOfSever;
    /**
     * True only when initData finds stored invited-member data; this selects the title, the grid
     * and the detail text.
     */
    private boolean isInvite;
    /**
     * Starts true, so the buttons work until an IM_IsSelfInGroup result for this group reports
     * otherwise.
     */
    private boolean isIngroup = true;
    /**
     * For invitations this is replaced by the deserialized stored list; otherwise it stays empty.
     */
    private List<GroupMember> requestUsers = new ArrayList<GroupMember>();
    private CheckGroupAvatarAdapter avatarAdapter = null;
    private NoScrollGridView gridView;
    private LinearLayout AvatarGridLayout;
    private int displayWidth;
    private int maginWidth;
    private int nameHeight;
    private int totalWidth;
    private LinearLayout.LayoutParams layoutParams = null;
    /**
     * Number of invited members; it sets the grid columns and the detail text, and stays 0 for
     * plain join requests.
     */
    private int listSize;
    private boolean isManager = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        userId = getIntent().getStringExtra("userid");
        userName = getIntent().getStringExtra("username");
        groupId = getIntent().getStringExtra("groupid");
        groupName = getIntent().getStringExtra("groupname");
        msgIdOfSever = getIntent().getStringExtra("msgid");
        // When the name extra equals the id, a display name is loaded for that user instead.
        if (userId.equals(userName)) {
            userName = GCUserBaseInfoProvider.getInstance().loadUserName(userId);
        }
        // 根据群组ID取出邀请人员信息
        initData(groupId, msgIdOfSever);
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        addAndManageEventListener(EventCode.REQUEST_APPROVED);
        addAndManageEventListener(EventCode.REQUEST_REJECTED);
        addAndManageEventListener(EventCode.IM_DismissGroup);
        addAndManageEventListener(EventCode.IM_ExitToDismissGroup);
        addAndManageEventListener(EventCode.IM_SelfKickedDiscussion);
        addAndManageEventListener(EventCode.IM_GetGroupInfo);
        addAndManageEventListener(EventCode.IM_IsSelfInGroup);
        addAndManageEventListener(EventCode.NOTIFY_CLOSE_CHECK_PAGE);
        initView();
        initApplyView();
        mEventManager.pushEvent(EventCode.IM_IsSelfInGroup, groupId);
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mAddBackButton = true;
        if (isInvite) {
            ba.mTitleTextStringId = R.string.request_detail;
        } else {
            ba.mTitleTextStringId = R.string.apply_detail;
        }
    }

    private void initView() {
        AvatarGridLayout = (LinearLayout) findViewById(R.id.avatar_grid_layout);
        if (isInvite) {
            AvatarGridLayout.setVisibility(View.VISIBLE);
            // 获取屏幕宽度，算出显示头像的GridView的宽度
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            displayWidth = wm.getDefaultDisplay().getWidth();
            maginWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            nameHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            // Available grid width is the screen width minus a 60dp margin. For example, on a
            // 1080px screen at density 3 the margin is 180px, giving 900px.
            totalWidth = displayWidth - maginWidth;

            avatarAdapter = new CheckGroupAvatarAdapter(this);
            gridView = new NoScrollGridView(this);
            gridView.setVerticalSpacing(nameHeight / 2);
            gridView.setGravity(Gravity.CENTER);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setAdapter(avatarAdapter);
            gridView.setOnItemClickListener(this);
            listSize = requestUsers.size();
            // Each column gets totalWidth / 5 pixels, using integer division before the multiply.
            // With 900px, 3 members give 3 columns in 180 * 3 = 540px, centered, while 7 members
            // give 5 columns in 900px with the rest wrapping to a second row.
            if (listSize < 5) {
                gridView.setNumColumns(listSize); // 设置列数量
                layoutParams = new LinearLayout.LayoutParams(totalWidth / 5 * listSize, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else {
                gridView.setNumColumns(5);
                layoutParams = new LinearLayout.LayoutParams(totalWidth / 5 * 5, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            // 动态改变布局，Gravity.CENTER_HORIZONTAL方式

            if (AvatarGridLayout != null) {
                AvatarGridLayout.removeAllViews();
                AvatarGridLayout.addView(gridView, layoutParams);
            }
            // Members are added to the adapter in list order, so grid positions match requestUsers
            // indexes in onItemClick.
            avatarAdapter.addAll(requestUsers);
        } else {
            AvatarGridLayout.setVisibility(View.GONE);
        }
    }

    private void initApplyView() {
        AvatarHttpPresenter avatar = new AvatarHttpPresenter();
        avatar.displayAvatarWithRefresh(this, userId, userName, null, applyAvatar, true);
        applyName.setText(userName);
        // Shows the intent's group name in quotes until an IM_GetGroupInfo result for this group
        // replaces it with the fetched name.
        grpName.setText("\"" + groupName + "\"");
        if (isInvite) {
            // The invitation text combines the inviter's name with the member count listSize.
            applyDetail.setText(userName + "邀请" + listSize + "人加入本群");
        } else {
            applyDetail.setText(R.string.request_to_join);
        }
    }

    private void initData(String groupId, String msgIdOfSever) {
        // 读取保存的邀请成员数据
        String groupKey = groupId + GCApplication.getLocalUser() + msgIdOfSever + "add_member_check";
        String groupData = (String) SharedPreferenceManager.getSPValue(groupId + GCApplication.getLocalUser() + msgIdOfSever
                + "add_member_check_encrypt", groupKey, "");
        if (!TextUtils.isEmpty(groupData)) {
            isInvite = true;
            requestUsers = (List<GroupMember>) StringUitls.getObjectFromString(groupData);
        } else {
            isInvite = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes requestUsers directly, which relies on the adapter holding the same
        // list in the same order.
        GroupMember groupMember = requestUsers.get(position);
        DetailUserActivity.launch(this, groupMember.getId(), groupMember.getName());

    }

    @OnClick({
            R.id.btnAgree,
            R.id.btnDisagree,
            R.id.avatar})
    protected void click(View v) {
        // Without a network, every click, including the avatar, only shows a toast.
        if (SystemUtils.isNetworkAvailable(CheckRequestGroupActivity.this)) {
            if (v.getId() == R.id.btnAgree) {
                if (isIngroup) {
                    showProgressDialog();
                    // Approval is not sent directly: group info is fetched with the action tag,
                    // and the decision continues in the IM_GetGroupInfo branch of onEventRunEnd.
                    mEventManager.pushEvent(EventCode.IM_GetGroupInfo, groupId, "approve");
                } else {
                    mToastManager.show("请确认群组状态是否正常");
                }
            } else if (v.getId() == R.id.btnDisagree) {
                if (isIngroup) {
                    showProgressDialog();
                    mEventManager.pushEvent(EventCode.IM_GetGroupInfo, groupId, "reject");
                } else {
                    mToastManager.show("请确认群组状态是否正常");
                }
            } else if (v.getId() == R.id.avatar) {
                DetailUserActivity.launch(this, userId, userName);
            }
        } else {
            mToastManager.show("网络中断");
        }
    }

    @Override
    public void onEventRunEnd(Event event) {
        super.onEventRunEnd(event);
        int eventCode = event.getEventCode();
        if (eventCode == EventCode.REQUEST_APPROVED) {
            dismissProgressDialog();
            String result = (String) event.getReturnParamAtIndex(0);
            // Only an exact "no" counts as failure. A null, empty or any other result is treated
            // as success, which notifies the message with 1 and closes the screen.
            if (!TextUtils.isEmpty(result) && "no".equals(result)) {
                mToastManager.show(R.string.operate_fail);
            } else {
                mEventManager.pushEvent(EventCode.CHECK_NOTIFY, msgIdOfSever, 1);
                finish();
            }
        } else if (eventCode == EventCode.REQUEST_REJECTED) {
            dismissProgressDialog();
            String result = (String) event.getReturnParamAtIndex(0);
            if (!TextUtils.isEmpty(result) && "no".equals(result)) {
                mToastManager.show(R.string.operate_fail);
            } else {
                mEventManager.pushEvent(EventCode.CHECK_NOTIFY, msgIdOfSever, 2);
                finish();
            }
        } else if (eventCode == EventCode.IM_DismissGroup || eventCode == EventCode.IM_ExitToDismissGroup
                || eventCode == EventCode.IM_SelfKickedDiscussion) {
            finish();
        } else if (eventCode == EventCode.IM_IsSelfInGroup) {
            // Only a result for this screen's group updates isIngroup.
            String id = (String) event.getParamAtIndex(0);
            if (id.equals(groupId)) {
                if (event.isSuccess()) {
                    isIngroup = true;
                } else {
                    isIngroup = false;
                }
            }
        } else if (eventCode == EventCode.IM_GetGroupInfo) {
            if (event.isSuccess()) {
                final Group group = (Group) event.getReturnParamAtIndex(0);
                String id = (String) event.getParamAtIndex(0);
                String result = (String) event.getParamAtIndex(1);
                // The displayed name is refreshed whenever the ids match, even for a group-info
                // result without an action tag.
                if (groupId.equals(id)) {
                    grpName.setText("\"" + group.getName() + "\"");
                }
                // A non-empty action tag limits the rest to requests started by click; the
                // progress dialog stays up until the REQUEST_* result arrives.
                if (groupId.equals(id) && !TextUtils.isEmpty(result)) {
                    if (group.isManager()) {
                        if ("approve".equals(result)) {
                            if (isInvite) {
                                // For invitations "true" and the member list are sent; for join
                                // requests "false" is sent without a list.
                                mEventManager.pushEvent(EventCode.REQUEST_APPROVED, "true", userId, groupName, groupId,
                                        msgIdOfSever, requestUsers);
                            } else {
                                mEventManager.pushEvent(EventCode.REQUEST_APPROVED, "false", userId, groupName, groupId, msgIdOfSever);
                            }
                        } else if ("reject".equals(result)) {
                            if (isInvite) {
                                mEventManager.pushEvent(EventCode.REQUEST_REJECTED, "true", userId, groupName, groupId,
                                        msgIdOfSever, requestUsers);
                            } else {
                                mEventManager.pushEvent(EventCode.REQUEST_REJECTED, "false", userId, groupName, groupId, msgIdOfSever);
                            }
                        }
                    } else {
                        // If the user is not a manager of the group, the flow ends here with a
                        // toast and no request is sent.
                        dismissProgressDialog();
                        mToastManager.show("请确认是否具备管理员权限！");
                    }
                }
            } else {
                String id = (String) event.getParamAtIndex(0);
                String result = (String) event.getParamAtIndex(1);
                // A failed group-info request is reported only when it was for this group and
                // carried an action tag.
                if (groupId.equals(id) && !TextUtils.isEmpty(result)) {
                    dismissProgressDialog();
                    mToastManager.show(R.string.operate_fail);
                }
            }
        } else if (eventCode == EventCode.NOTIFY_CLOSE_CHECK_PAGE) {
            finish();
        }
    }

    /**
     * The extra keys must match the ones read in onCreate; no name defaulting is done here, unlike
     * BusinessChatActivity.launch.
     */
    public static void launch(Activity activity, String userId, String userName, String groupId, String groupName, String msgIdOfSever) {
        Intent itt = new Intent(activity, CheckRequestGroupActivity.class);
        itt.putExtra("userid", userId);
        itt.putExtra("username", userName);
        itt.putExtra("groupid", groupId);
        itt.putExtra("groupname", groupName);
        itt.putExtra("msgid", msgIdOfSever);
        activity.startActivity(itt);
    }
}
