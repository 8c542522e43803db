package com.garbenor.gocom.presenter.interfaces;

/**
 * Start-up steps of the application, run in this order by the main application delegate.
 */
public interface ApplicationPresenterInterface {

	/** Reads the build switches (logging, crash reporting) from the resources. */
	void lauchConfig();

	/** Configures the image loader. */
	void lauchImageEngine();

	void lauchButterKnife();

	void lauchOkHttpEngine();
}
