/*
 * Shows the new-comments screen. onCreate sets the activity_newcomments layout, and
 * onInitAttribute gives the title bar a fixed title and a back button before passing the
 * attributes to the base class.
 */
package com.garbenor.gocom.activity.personal_center.woking_moment;

import android.os.Bundle;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;

public class NewCommentsActivity extends GCBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newcomments);
	}

    @Override
    protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
    	attribute.mTitleText = "新消息";
        attribute.mAddBackButton=true;
        super.onInitAttribute(attribute);
    }
}
