package com.garbenor.im;

import android.view.View;
import android.view.ViewGroup;

import com.garbenor.gocom.improtocol.Btns;

/**
 * Draws one kind of chat message as a row of the message list. IMMessageAdapter asks each provider
 * in turn whether it handles a message (acceptHandle) and gives the row to the first that does;
 * each provider has a row type of its own, so a recycled row only comes back to the provider that
 * made it. Clicks on a row are handed on to the OnViewClickListener, normally the chat screen.
 */
public abstract class IMMessageViewProvider {

	protected OnViewClickListener mOnViewClickListener;

	public void setOnViewClickListener(OnViewClickListener listener) {
		mOnViewClickListener = listener;
	}

	public abstract boolean acceptHandle(XMessage message);

	public abstract View getView(XMessage message, View convertView, ViewGroup parent);

	/**
	 * Told of clicks and long clicks on the views of a row, by the id of the view clicked.
	 */
	public interface OnViewClickListener {

		public void onViewClicked(XMessage message, int nViewId);

		/**
		 * A long click on a view of a row; type is 0 for the views every row has.
		 */
		public boolean onViewLongClicked(XMessage message, int nViewId, View view, int type);

		/**
		 * A long click on a part of a service message; obj is the part (a CompositeMsgItem).
		 */
		public boolean onViewLongClicked(XMessage message, int nViewId, View view, Object obj);

		/**
		 * A button of a status message was clicked.
		 */
		public void onStatusMsgButtonClicked(Btns btn, XMessage message);
	}
}
