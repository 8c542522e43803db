package com.garbenor.base;

import android.app.Activity;
import android.os.Bundle;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

/**
 * An Activity that can tie an Observable to its lifecycle: bindToLifecycle lets the items through
 * until the lifecycle step that ends the one it was bound in (created until destroyed, started
 * until stopped, resumed until paused), so no result reaches a screen that is gone.
 */
public abstract class RxActivity extends Activity {

	private static final int CREATE = 0;
	private static final int START = 1;
	private static final int RESUME = 2;
	private static final int PAUSE = 3;
	private static final int STOP = 4;
	private static final int DESTROY = 5;

	private final BehaviorSubject<Integer> lifecycleSubject = BehaviorSubject.create();

	/**
	 * Completes the observable at the end step of the step the activity is in when the
	 * subscription is made: onCreate ends at onDestroy, onStart at onStop, onResume at onPause,
	 * onPause at onStop, onStop at onDestroy. Before onCreate it ends at onDestroy.
	 */
	public final <T> Observable.Transformer<T, T> bindToLifecycle() {
		return new Observable.Transformer<T, T>() {
			@Override
			public Observable<T> call(Observable<T> source) {
				Integer current = lifecycleSubject.getValue();
				final int end = endOf(current == null ? CREATE : current);
				return source.takeUntil(lifecycleSubject.filter(new Func1<Integer, Boolean>() {
					@Override
					public Boolean call(Integer event) {
						return event == end;
					}
				}));
			}
		};
	}

	private static int endOf(int event) {
		switch (event) {
		case START:
			return STOP;
		case RESUME:
			return PAUSE;
		case PAUSE:
			return STOP;
		default:
			return DESTROY;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycleSubject.onNext(CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		lifecycleSubject.onNext(START);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleSubject.onNext(RESUME);
	}

	@Override
	protected void onPause() {
		lifecycleSubject.onNext(PAUSE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		lifecycleSubject.onNext(STOP);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		lifecycleSubject.onNext(DESTROY);
		super.onDestroy();
	}
}
