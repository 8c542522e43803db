package com.garbenor.base;

import rx.Observable;
import rx.Subscriber;

/**
 * Receiver of a SimpleXmppObserable's results; subclasses handle onNext and onError, completion
 * needs nothing.
 */
public abstract class SimpleXmppSubscriber extends Subscriber<Object> {

	@Override
	public void onCompleted() {
	}

	/**
	 * Subscribes this receiver to the observable.
	 */
	public void subscribeCommit(Observable observable) {
		observable.subscribe(this);
	}
}
