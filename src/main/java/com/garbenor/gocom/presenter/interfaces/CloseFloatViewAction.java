package com.garbenor.gocom.presenter.interfaces;

/**
 * A floating call window that can be closed when the call is disconnected.
 */
public interface CloseFloatViewAction {

	void closeFloatViewDisconnectting();
}
