/*
 * Maps each record's level onto a logcat priority and prints it, appending the stack trace of any
 * attached throwable.
 */
package com.elravo.fzmobile.common;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Passes java.util.logging records to logcat, and only while enabled.
 */
public class FixedAndroidHandler extends Handler {
	private final boolean enabled;

	public FixedAndroidHandler(Boolean enabled) {
		// A null flag counts as disabled.
		this.enabled = enabled != null && enabled;
	}

	@Override
	public void publish(LogRecord record) {
		if (!enabled || !isLoggable(record)) {
			return;
		}
		int level = record.getLevel().intValue();
		// SEVERE and above map to ERROR, WARNING to WARN and INFO to INFO; lower levels such as
		// FINE map to DEBUG.
		int priority = level >= Level.SEVERE.intValue() ? Log.ERROR : level >= Level.WARNING.intValue() ? Log.WARN
				: level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
		// Records without a logger name use a fixed tag.
		String tag = record.getLoggerName() != null ? record.getLoggerName() : "Funzay";
		String message = record.getMessage();
		if (record.getThrown() != null) {
			message = message + '\n' + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority, tag, String.valueOf(message));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
