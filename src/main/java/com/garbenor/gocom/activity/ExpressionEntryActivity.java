package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.adapter.ExpressionPackageAdapter;
import com.garbenor.gocom.improtocol.Emotion;
import com.garbenor.gocom.improtocol.Sys;

import java.util.ArrayList;
import java.util.List;

/**
 * The emotion store: the server's emotion packages (emotionlib), each with a button that
 * subscribes the package (addemotion) or cancels it (deleteemotion).
 */
public class ExpressionEntryActivity extends GCBaseActivity implements
		ExpressionPackageAdapter.OnChildViewClickListener {

	/**
	 * Set when a package was subscribed or cancelled here, so the chat's emotion board changed;
	 * the chat screen clears it when it comes back.
	 */
	public static boolean mChangEditView = false;

	private ExpressionPackageAdapter mAdapter;

	public static void launch(Activity activity) {
		activity.startActivity(new Intent(activity, ExpressionEntryActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = (ListView) findViewById(R.id.lv);
		mAdapter = new ExpressionPackageAdapter(this);
		mAdapter.setOnChildViewClickListener(this);
		listView.setAdapter(mAdapter);

		addAndManageEventListener(EventCode.GET_EMOTIONLIB_LIST, true);
		showXProgressDialog();
		// fromid, direction and count of the emotionlib request.
		mEventManager.pushEvent(EventCode.GET_EMOTIONLIB_LIST, "0", "1", "20");
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.expression_store;
		ba.mAddBackButton = true;
	}

	/**
	 * The row's button: a subscribed package ("true") is cancelled, any other is subscribed. Only
	 * this screen's own request comes back here.
	 */
	@Override
	public void onChildViewClicked(Object o, int viewId, View view) {
		Emotion emotion = (Emotion) o;
		if ("true".equals(emotion.getSubscribed())) {
			List<Emotion> list = new ArrayList<Emotion>();
			list.add(emotion);
			mEventManager.pushEventEx(EventCode.DELETE_EMOTION, this, list);
		} else {
			mEventManager.pushEventEx(EventCode.ADD_EMOTION, this, emotion);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		if (code == EventCode.GET_EMOTIONLIB_LIST) {
			List<Emotion> list = (List<Emotion>) event.getReturnParamAtIndex(0);
			if (list != null) {
				mAdapter.replaceAll(list);
			}
		} else if (code == EventCode.ADD_EMOTION || code == EventCode.DELETE_EMOTION) {
			// A missing reply or result="no" leaves the row as it was.
			Sys result = (Sys) event.getReturnParamAtIndex(0);
			if (result == null || "no".equals(result.mAttris.getAttributeValue("result"))) {
				mToastManager.show(R.string.operation_failed);
				return;
			}
			Emotion emotion = code == EventCode.ADD_EMOTION
					? (Emotion) event.getParamAtIndex(0)
					: ((List<Emotion>) event.getParamAtIndex(0)).get(0);
			emotion.setSubscribed(code == EventCode.ADD_EMOTION ? "true" : "false");
			mAdapter.notifyDataSetChanged();
			mChangEditView = true;
		}
	}
}
