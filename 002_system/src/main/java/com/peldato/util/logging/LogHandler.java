package com.peldato.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging facade of the peldato utilities, writing through java.util.logging.
 */
public final class LogHandler {
	
	/** logger all peldato utilities write to. */
	private final static Logger logger = Logger.getLogger("com.peldato.util");
	
	private LogHandler() {
	}
	
	/**
	 * Logs a warning.
	 * 
	 * @param message
	 * 			the message.
	 */
	public static void warn(String message) {
		logger.log(Level.WARNING, message);
	}
	
	/**
	 * Logs an information with one parameter.
	 * 
	 * @param message
	 * 			the message, {0} stands for the parameter.
	 * @param param
	 * 			the parameter.
	 */
	public static void info(String message, Object param) {
		logger.log(Level.INFO, message, param);
	}
	
	/**
	 * Logs an error.
	 * 
	 * @param message
	 * 			the message.
	 */
	public static void error(String message) {
		logger.log(Level.SEVERE, message);
	}
	
	/**
	 * Logs an error with its cause.
	 * 
	 * @param message
	 * 			the message.
	 * @param cause
	 * 			the cause.
	 */
	public static void error(String message, Throwable cause) {
		logger.log(Level.SEVERE, message, cause);
	}
}
