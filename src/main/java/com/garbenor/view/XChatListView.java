package com.garbenor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

/**
 * The chat message list. A touch on it closes the input bar's keyboard and panels, and a listener
 * can be told, after the next layout, that the adapter's data changed.
 */
public class XChatListView extends PulldownableListView {

	public interface DataChangedListener {
		public void onSuccess();
	}

	private XChatEditView mEditView;
	private DataChangedListener mDataChangedListener;
	private ListAdapter mAdapter;

	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			post(mRunnableDataChanged);
		}
	};

	private Runnable mRunnableDataChanged = new Runnable() {
		@Override
		public void run() {
			if (mDataChangedListener != null) {
				mDataChangedListener.onSuccess();
			}
		}
	};

	public XChatListView(Context context) {
		super(context);
	}

	public XChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEditView(XChatEditView editView) {
		mEditView = editView;
	}

	public void registerDataChangedListener(DataChangedListener listener) {
		mDataChangedListener = listener;
	}

	public void unRegisterDataChangedListener() {
		mDataChangedListener = null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
		super.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mEditView != null) {
			mEditView.hideAllPullUpView(true);
			mEditView.isShowMoreSet = false;
			mEditView.isHide = true;
			mEditView.hideInputMethod();
		}
		return super.dispatchTouchEvent(ev);
	}
}
