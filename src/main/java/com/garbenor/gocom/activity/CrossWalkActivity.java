/*
 * Activity that loads a URL, passed as the string extra "mUrl", into a Crosswalk XWalkView bound
 * by ButterKnife from the activity_crosswalk layout.
 */
package com.garbenor.gocom.activity;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garbenor.base.BaseActivityRevision;
import com.garbenor.gocom.R;

import org.xwalk.core.XWalkView;

public class CrossWalkActivity extends BaseActivityRevision {
    @BindView(R.id.crosswalk_view)
    XWalkView crosswalkView;
    private String mUrl;

    @Override
    public void setContentAndFindViews() {
        setContentView(R.layout.activity_crosswalk);
        // Must follow setContentView, since binding looks up crosswalk_view in the inflated
        // layout.
        ButterKnife.bind(this);
        receiveIntent();
    }


    private void receiveIntent() {
        mUrl = getIntent().getStringExtra("mUrl");
    }

    @Override
    public void setScene() {
        // A missing extra leaves mUrl null, and that null is passed to load unchanged.
        crosswalkView.load(mUrl, null);
    }

    @Override
    public void setLogicProcess() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.ab_back)
    public void onClick() {
    }
}
