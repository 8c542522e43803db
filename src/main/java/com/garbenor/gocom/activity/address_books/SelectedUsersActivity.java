/*
 * Shows the current selection as a sectioned, checkable list with a side letter index. The
 * selection is gathered from the base-class user and group maps, and, depending on launch extras,
 * from locally preselected users or AtMemberActivity's at-user map. Groups come first, then users
 * bucketed by first spelling letter. Toggling a checkbox writes the change straight into those
 * maps, or into the at-user map when launched from AtMemberActivity, so the OK title button only
 * navigates back. NetAppWebViewActivity.selectorJsModel supplies ban and preselected id lists,
 * which lock individual rows.
 */
package com.garbenor.gocom.activity.address_books;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garbenor.adapter.SectionIndexerAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.NetAppWebViewActivity;
import com.garbenor.gocom.activity.message_center.AtMemberActivity;
import com.garbenor.gocom.adapter.AdbAdapter;
import com.garbenor.gocom.adapter.AdbGroupAdapter;
import com.garbenor.gocom.adapter.AdbSectionAdapter;
import com.garbenor.gocom.adapter.AdbUserAdapter;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.utils.PinyinUtils;
import com.garbenor.view.SectionIndexerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SelectedUsersActivity extends UserChooseBaseActivity implements SectionIndexerView.OnSectionListener,
        AdapterView.OnItemClickListener, AdbAdapter.OnChildViewClickListener {
    @BindView(R.id.lv)
    ListView mListView;
    @BindView(R.id.si)
    SectionIndexerView mSectionIndexerView;
    @BindView(R.id.tvLetter)
    TextView mTextViewLetter;

    /**
     * Assigned only when at least one user or group exists; otherwise the list has no adapter.
     */
    protected SectionIndexerAdapter mSectionAdapter;
    /**
     * Built once in onCreate; later toggles change the maps but not these lists, so the title
     * count keeps its initial value.
     */
    protected ArrayList<User> users = new ArrayList<User>();
    protected ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * True only when sourceClass is exactly "AtMemberActivity"; it routes user toggles to
     * AtMemberActivity.mMapAtUsers instead of the base selection.
     */
    private boolean isAtMember;
    private String mId, sourceClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        mId = getIntent().getStringExtra("id");
        sourceClass = getIntent().getStringExtra("sourceClass");
        if ("AtMemberActivity".equals(sourceClass)) {
            isAtMember = true;
        }
        // Each map key and its value build one User or Group row, with the info view hidden.
        for (String key : mMapSelectorUsers.keySet()) {
            User user = new User(key, mMapSelectorUsers.get(key));
            user.setHideInfoView(true);
            users.add(user);
        }
        for (String key : mMapSelectorGroups.keySet()) {
            Group group = new Group(key, mMapSelectorGroups.get(key));
            group.setHideInfoView(true);
            group.setShowSize(true);
            groups.add(group);
        }
        // Local preselected users are added only when both sourceClass and id are empty; they are
        // marked noChange, which getSectionAdapter turns into a locked row.
        if (TextUtils.isEmpty(sourceClass) && TextUtils.isEmpty(mId)) {
            if (mMapLocalSelectedUsers.size() > 0) {
                for (String key : mMapLocalSelectedUsers.keySet()) {
                    User user = new User(key, mMapLocalSelectedUsers.get(key));
                    user.setHideInfoView(true);
                    user.setNoChange(true);
                    users.add(user);
                }
            }
        }
        // The at-member map's users are appended after the others, so one id can appear twice if
        // it is also in mMapSelectorUsers.
        if (isAtMember) {
            if (AtMemberActivity.mMapAtUsers.size() > 0) {
                for (String key : AtMemberActivity.mMapAtUsers.keySet()) {
                    User user = new User(key, AtMemberActivity.mMapAtUsers.get(key));
                    user.setHideInfoView(true);
                    users.add(user);
                }
            }
        }

        // Example: 3 users and 1 group give the title text followed by "(4)".
        changeTitleText(users.size() + groups.size());
        mListView.setDivider(null);
        mListView.setOnItemClickListener(this);
        addButtonInTitleRight(R.string.ok);

        mSectionIndexerView.setOnSectionListener(this);
        mSectionIndexerView.setTextViewPrompt(mTextViewLetter);
        // With nothing selected, no adapter is set and setSections is never called.
        if (users.size() <= 0 && groups.size() <= 0) {
            mListView.setAdapter(null);
        } else {
            mSectionAdapter = getSectionAdapter(groups, users);
            mListView.setAdapter(mSectionAdapter);
            // The adapter is also stored as the list's tag.
            mListView.setTag(mSectionAdapter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mAddBackButton = true;
        ba.mTitleTextStringId = R.string.selected_users;
    }

    protected void changeTitleText(int count) {
        mTextViewTitle.setText(getResources().getString(R.string.selected_users) + "(" + count + ")");
    }

    @Override
    public void onChildViewClicked(Object item, int viewId, View v) {
        // Only checkbox clicks act, and unclickable boxes are ignored. onItemClick toggles the box
        // before calling here, so "checked" means the row has just been selected.
        if (viewId == R.id.cb) {
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if (!cb.isClickable())
                    return;
                if (cb.isChecked()) {
                    if (item instanceof Group) {
                        Group g = (Group) item;
                        addSelectorGroup(g);
                    } else if (item instanceof User) {
                        User u = (User) item;
                        if (isAtMember) {
                            if (AtMemberActivity.mMapAtUsers != null)
                                AtMemberActivity.mMapAtUsers.put(u.getId(), u.getName());
                        } else {
                            addSelectorUser(u);
                        }
                    }
                } else {
                    if (item instanceof Group) {
                        Group g = (Group) item;
                        removeSelectorGroup(g);
                    } else if (item instanceof User) {
                        User u = (User) item;
                        if (isAtMember) {
                            if (AtMemberActivity.mMapAtUsers != null)
                                AtMemberActivity.mMapAtUsers.remove(u.getId());
                        } else {
                            removeSelectorUser(u);
                        }
                    }
                }
            }
        }
    }

    private SectionIndexerAdapter getSectionAdapter(List<Group> groups, List<User> users) {
        // Ids in banList get setNoClick. Ids in selectedList get setNoChange only when
        // getSelectedChange() is Boolean false; null or true leaves them editable.
        ArrayList<String> banList = NetAppWebViewActivity.selectorJsModel.getBanUsersList();
        ArrayList<String> selectedList = NetAppWebViewActivity.selectorJsModel.getSelectedListAll();
        SectionIndexerAdapter adapter = new SectionIndexerAdapter();
        // The group header is added first, so it is adapter section 0, ahead of every letter
        // section; each group gets its own single-item section.
        if (groups.size() > 0) {
            adapter.addSection(getString(R.string.group), new AdbSectionAdapter(this,
                    getString(R.string.group)));
            for (Group group : groups) {
                AdbGroupAdapter groupAdapter = new AdbGroupAdapter(this);
                groupAdapter.setOnCheckCallback(this);
                groupAdapter.setOnChildViewClickListener(this);
                groupAdapter.setIsCheck(true);
                if (selectedList != null && selectedList.contains(group.getId())) {
                    if (NetAppWebViewActivity.selectorJsModel.getSelectedChange() == null) {
                    } else if (!NetAppWebViewActivity.selectorJsModel.getSelectedChange()) {
                        groupAdapter.setNoChange(true);
                    }
                }
                if (banList != null && banList.contains(group.getId())) {
                    groupAdapter.setNoClick(true);
                }
                groupAdapter.addItem(group);
                adapter.addSection(groupAdapter);
            }
        }
        if (users.size() > 0) {
            Map<String, List<User>> map = new HashMap<String, List<User>>();
            List<String> sections = new LinkedList<String>();
            for (User user : users) {
                // Bucket key: the first spelling character, or "#" when that is empty or not a
                // letter.
                String strFirstSpell = PinyinUtils.getFirstSpell(user.getName());
                if (strFirstSpell.length() == 0)
                    strFirstSpell = "#";
                else if (!Character.isLetter(strFirstSpell.charAt(0)))
                    strFirstSpell = "#";
                List<User> list = map.get(strFirstSpell);
                // A key is appended to sections only the first time it is seen, so each bucket
                // appears once.
                if (list == null) {
                    list = new LinkedList<User>();
                    map.put(strFirstSpell, list);
                    sections.add(strFirstSpell);
                }
                list.add(user);
            }
            // Natural String order puts "#" before letters, for example ["Z", "#", "A"] becomes
            // ["#", "A", "Z"].
            Collections.sort(sections);
            for (String section : sections) {
                adapter.addSection(section, new AdbSectionAdapter(this, section));
                for (User user : map.get(section)) {
                    AdbUserAdapter userAdapter = new AdbUserAdapter(this);
                    userAdapter.setOnCheckCallback(this);
                    userAdapter.setOnChildViewClickListener(this);
                    userAdapter.setIsCheck(true);
                    userAdapter.addItem(user);
                    // The user's own noChange flag is applied first, so the selected-list check
                    // below can add a lock but never remove one.
                    userAdapter.setNoChange(user.isNoChange());
                    if (selectedList != null && selectedList.contains(user.getId())) {
                        if (NetAppWebViewActivity.selectorJsModel.getSelectedChange() == null) {
                        } else if (!NetAppWebViewActivity.selectorJsModel.getSelectedChange()) {
                            userAdapter.setNoChange(true);
                        }
                    }
                    if (banList != null && banList.contains(user.getId())) {
                        userAdapter.setNoClick(true);
                    }
                    adapter.addSection(userAdapter);
                }
            }
            // The indexer gets the same sorted list; onSectionSelected skips the group header
            // when groups are present, so its section index matches the adapter's sections.
            mSectionIndexerView.setSections(sections);
        }
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows without a checkbox give null here and are skipped in the normal branch.
        CheckBox check = (CheckBox) view.findViewById(R.id.cb);
        TextView tv = (TextView) view.findViewById(R.id.tvName);
        // In forward, large-photo forward and share modes, the name view's tag and id are passed
        // on instead of toggling the box.
        if (boolIsintransit || boolIslargephototointransit || isFromWebShare) {
            onChildViewClicked(tv.getTag(), tv.getId(), tv);
        } else {
            if (check != null && check.isClickable()) {
                // The box is flipped before the callback, so onChildViewClicked reads the new
                // state.
                check.setChecked(!check.isChecked());
                onChildViewClicked(check.getTag(), check.getId(), check);
            }
        }
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        super.onTitleRightButtonClicked(v);
        onBackPressed();
    }

    public static void launch(Activity activity, String sourceClass,
                              boolean isFromJS, String id) {
        Intent intent = new Intent(activity, SelectedUsersActivity.class);
        intent.putExtra("isFromJS", isFromJS);
        intent.putExtra("sourceClass", sourceClass);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    @Override
    public void onSectionSelected(SectionIndexerView view, int section) {
        // Example with groups present: letter index 0 ("#") maps to adapter section 1.
        int pos = mSectionAdapter.getPositionForSection(groups.size() > 0 ? section + 1 : section);
        mListView.setSelection(pos);
    }
}
