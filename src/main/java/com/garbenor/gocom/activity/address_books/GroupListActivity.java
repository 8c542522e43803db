/*
 * Group list screen built on GroupListBaseActivity. It sets the title and back button, adds an
 * image button on the right of the title bar that launches RecentUserActivity with no preset
 * values, and opens GroupDetailActivity for a tapped Group.
 */
package com.garbenor.gocom.activity.address_books;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.utils.SystemUtils;

public class GroupListActivity extends GroupListBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addImageButtonInTitleRight(R.drawable.selector_creategrp);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
        super.onInitAttribute(ba);
        ba.mTitleTextStringId = R.string.group;
        ba.mAddBackButton = true;
    }

    @Override
    protected void onTitleRightButtonClicked(View v) {
        RecentUserActivity.launch(this, null, null, null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The base class handles the tap first, and this override only adds the move to a Group's
        // detail screen.
        super.onItemClick(parent, view, position, id);
        Object obj = parent.getItemAtPosition(position);
        // Rows that are null or not a Group are left to the base handling alone.
        if (obj == null || !(obj instanceof Group)) {
            return;
        }
        // Cleared before leaving for the detail screen; isRefresh is a field of the base class.
        isRefresh = false;
        Group mGroup = (Group) obj;
        GroupDetailActivity.launch(this, mGroup.getId(), mGroup.getName());
    }

    @Override
    protected View addImageButtonInTitleRight(int resId) {
        ImageButton ib = new ImageButton(this);
        // A background colour of 0 is fully transparent, so only the image shows.
        ib.setBackgroundColor(0);
        ib.setImageResource(resId);
        // 60 pixels of left padding, not scaled by density, put space on the icon's left.
        ib.setPadding(60, 0, 0, 0);
        // -2 equals the value of ViewGroup.LayoutParams.WRAP_CONTENT; the last two values, 14 and
        // 2 dip, are converted to pixels by SystemUtils.dipToPixel before they are passed.
        addViewInTitleRight(ib, -2, -2,
                SystemUtils.dipToPixel(this, 14),
                SystemUtils.dipToPixel(this, 2));
        return ib;
    }
}
