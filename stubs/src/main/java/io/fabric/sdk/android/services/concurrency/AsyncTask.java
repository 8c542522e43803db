/* Stand-in for Fabric's AsyncTask, which is not served: init() only primes the SDK's executor there, so here it does nothing. */
package io.fabric.sdk.android.services.concurrency;

public class AsyncTask {

	public static void init() {
	}
}
