/*
 * Log4j appender that writes each logging event to Android logcat. The main layout formats the
 * message, and a separate category layout formats the logcat tag. append maps each log4j level to
 * the matching android.util.Log call and passes along the event's throwable when one is attached.
 */
package com.chinaums.mposplugin;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class LogcatAppender extends AppenderSkeleton {
	/**
	 * Layout used to format the logcat tag of each event.
	 */
	protected Layout categoryLayout;

	public LogcatAppender(Layout layout, Layout categoryLayout) {
		super();
		this.categoryLayout = categoryLayout;
		setLayout(layout);
	}

	public LogcatAppender(Layout layout) {
		// Default tag pattern %c uses the logger's category name as the logcat tag.
		this(layout, new PatternLayout("%c"));
	}

	public LogcatAppender() {
		// Default message pattern %m%n writes the message followed by a line separator.
		this(new PatternLayout("%m%n"));
	}

	@Override
	protected void append(LoggingEvent event) {
		// A level whose int matches none of the six cases is dropped without output.
		switch (event.getLevel().toInt()) {
			case Level.TRACE_INT:
				if (event.getThrowableInformation() != null) {
					Log.v(getCategoryLayout().format(event), getLayout().format(event), event
							.getThrowableInformation().getThrowable());
				} else {
					Log.v(getCategoryLayout().format(event), getLayout().format(event));
				}
				break;

			case Level.DEBUG_INT:
				if (event.getThrowableInformation() != null) {
					Log.d(getCategoryLayout().format(event), getLayout().format(event), event
							.getThrowableInformation().getThrowable());
				} else {
					Log.d(getCategoryLayout().format(event), getLayout().format(event));
				}
				break;

			case Level.INFO_INT:
				if (event.getThrowableInformation() != null) {
					Log.i(getCategoryLayout().format(event), getLayout().format(event), event
							.getThrowableInformation().getThrowable());
				} else {
					Log.i(getCategoryLayout().format(event), getLayout().format(event));
				}
				break;

			case Level.WARN_INT:
				if (event.getThrowableInformation() != null) {
					Log.w(getCategoryLayout().format(event), getLayout().format(event), event
							.getThrowableInformation().getThrowable());
				} else {
					Log.w(getCategoryLayout().format(event), getLayout().format(event));
				}
				break;

			case Level.ERROR_INT:
				if (event.getThrowableInformation() != null) {
					Log.e(getCategoryLayout().format(event), getLayout().format(event), event
							.getThrowableInformation().getThrowable());
				} else {
					Log.e(getCategoryLayout().format(event), getLayout().format(event));
				}
				break;

			case Level.FATAL_INT:
				// FATAL maps to Log.wtf, Android's highest-severity logging call.
				if (event.getThrowableInformation() != null) {
					Log.wtf(getCategoryLayout().format(event), getLayout().format(event), event
							.getThrowableInformation().getThrowable());
				} else {
					Log.wtf(getCategoryLayout().format(event), getLayout().format(event));
				}
				break;
		}
	}

	public Layout getCategoryLayout() {
		return categoryLayout;
	}

	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// Tells log4j this appender formats through a layout; each constructor supplies one.
		return true;
	}

}
