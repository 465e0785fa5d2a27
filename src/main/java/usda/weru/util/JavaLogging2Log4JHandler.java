/*
 * Routes java.util.logging records into log4j: install replaces every handler on the root JUL
 * logger with one instance of this class, so publish receives each record that reaches the root
 * handlers. publish rebuilds the record as a log4j LoggingEvent on the log4j logger with the same
 * name. flush and close do nothing because the class keeps no buffer or stream.
 */
package usda.weru.util;

import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class JavaLogging2Log4JHandler extends Handler {
	
	/**
	 * Removing the existing root handlers first stops records from also being written by them.
	 */
	public static void install() {
		Logger root = Logger.getLogger("");
		Handler[] handlers = root.getHandlers();
		if (handlers != null) {
			for (Handler h : handlers) {
				root.removeHandler(h);
			}
		}
		root.addHandler(new JavaLogging2Log4JHandler());
	}

	@Override
	public void publish(LogRecord record) {
		org.apache.log4j.Logger log4j = getTargetLogger(record.getLoggerName());
		// log4j uses this class name to find the caller's stack frame for location info.
		String fqcn = Logger.class.getName();
		long timestamp = record.getMillis();
		Level level = level(record.getLevel());
		String message = message(record);
		Throwable thrown = record.getThrown();
		LoggingEvent event = new LoggingEvent(fqcn, log4j, timestamp, level, message, thrown);
		// callAppenders hands the event straight to the appenders, skipping the level check done
		// by log4j's logging methods.
		log4j.callAppenders(event);
	}

	private org.apache.log4j.Logger getTargetLogger(String loggerName) {
		return org.apache.log4j.Logger.getLogger(loggerName);
	}

	/**
	 * Formats only when a {0} to {3} placeholder appears, so "Saved {0}" with ["a.txt"] becomes
	 * "Saved a.txt". Any exception, including from a null message, leaves the raw message.
	 */
	private String message(LogRecord record) {
		String message = record.getMessage();
		try {
			Object [] parameters = record.getParameters();
			if (parameters != null && parameters.length != 0) {
				/* Do the formatting */
				if ( (message.indexOf("{0}") >= 0 )
						||(message.indexOf("{1}") >= 0)
						||(message.indexOf("{2}") >= 0)
						||(message.indexOf("{3}") >= 0)
				) {
					// Only bother reformatting if there is a match
					message = MessageFormat.format(message, parameters);
				}
			}
		} catch (Exception anyE) {
			// Do nothing
		}

		return message;
	}

	/**
	 * CONFIG and FINE become DEBUG, and FINER and FINEST become TRACE. OFF, null and custom levels
	 * fall through to OFF.
	 */
	private Level level(java.util.logging.Level level) {
		if (java.util.logging.Level.SEVERE.equals(level)) {
			return Level.ERROR;
		}
		if (java.util.logging.Level.WARNING.equals(level)) {
			return Level.WARN;
		}
		if (java.util.logging.Level.INFO.equals(level)) {
			return Level.INFO;
		}
		if (java.util.logging.Level.CONFIG.equals(level)) {
			return Level.DEBUG;
		}
		if (java.util.logging.Level.FINE.equals(level)) {
			return Level.DEBUG;
		}
		if (java.util.logging.Level.FINER.equals(level)) {
			return Level.TRACE;
		}
		if (java.util.logging.Level.FINEST.equals(level)) {
			return Level.TRACE;
		}
		if (java.util.logging.Level.ALL.equals(level)) {
			return Level.ALL;
		}
		return Level.OFF;
    }

	@Override
	public void flush() {
	}

	@Override
	public void close() throws SecurityException {
	}

}
