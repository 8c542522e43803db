package com.garbenor.base;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs a request to the IM server off the main thread and hands its results to the main thread,
 * for as long as the screen that asked is alive. Subclasses do the request in
 * dealWithXmppBackGroud and report through the subscriber.
 */
public abstract class SimpleXmppObserable {

	/**
	 * Runs on a background thread once per subscription; report with onNext / onError.
	 */
	public abstract void dealWithXmppBackGroud(Subscriber<? super Object> subscriber);

	/**
	 * The request as an Observable that runs on an I/O thread, delivers on the main thread and
	 * stops delivering when the activity's current lifecycle step ends.
	 */
	public Observable subscribeOnServiceCallback(RxActivity activity) {
		return Observable.create(new Observable.OnSubscribe<Object>() {
			@Override
			public void call(Subscriber<? super Object> subscriber) {
				dealWithXmppBackGroud(subscriber);
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.compose(activity.<Object>bindToLifecycle());
	}
}
