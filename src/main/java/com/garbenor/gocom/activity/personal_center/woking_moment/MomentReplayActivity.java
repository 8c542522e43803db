package com.garbenor.gocom.activity.personal_center.woking_moment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.adapter.MomentReplayAdapter;
import com.garbenor.gocom.im.GComment;
import com.garbenor.gocom.im.MomentsManager;

import java.util.ArrayList;

/**
 * The new comments and praises on the user's moments, in the layout of NewCommentsActivity. They
 * are marked read as the screen opens, which clears the new-comment tip. A row opens its moment.
 */
public class MomentReplayActivity extends GCBaseActivity {

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, MomentReplayActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newcomments);
		final MomentReplayAdapter adapter = new MomentReplayAdapter(this);
		ListView lv = (ListView) findViewById(R.id.lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MomentDetailActivity.launch(MomentReplayActivity.this, String.valueOf(((GComment) adapter.getItem(position)).getM_id()));
			}
		});
		// Copied first: clearing the dot empties the manager's list.
		adapter.replaceAll(new ArrayList<GComment>(MomentsManager.getInstance().getUnreadComments()));
		MomentsManager.getInstance().clearUnreadCommentDot();
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute attribute) {
		attribute.mTitleText = "新消息";
		attribute.mAddBackButton = true;
		super.onInitAttribute(attribute);
	}
}
