/*
 * Saves SDK state when a thread dies with an uncaught exception, then passes the exception on to
 * the default handler that was installed when this handler was created.
 */
package com.ixredor.sdk.core;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	static {
		CrashHandler.class.getSimpleName();
	}

	private Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler() {
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {

		SdkCore.getInstance().saveState();

		previousHandler.uncaughtException(thread, exception);
	}

}
