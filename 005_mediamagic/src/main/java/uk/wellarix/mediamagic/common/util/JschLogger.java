/*
 * Adapts JSch's Logger interface to an SLF4J logger by mapping each JSch level onto the matching
 * SLF4J level.
 */
package uk.wellarix.mediamagic.common.util;

import com.jcraft.jsch.Logger;

public class JschLogger implements Logger {
	private final org.slf4j.Logger logger;

	public JschLogger(org.slf4j.Logger logger) {
		this.logger = logger;
	}

	@Override
	public boolean isEnabled(final int level) {
		if (level == Logger.DEBUG) {
			return logger.isDebugEnabled();
		} else if (level == Logger.INFO) {
			return logger.isInfoEnabled();
		} else if (level == Logger.WARN) {
			return logger.isWarnEnabled();
		} else if (level == Logger.ERROR) {
			return logger.isErrorEnabled();
		} else if (level == Logger.FATAL) {
			return logger.isErrorEnabled();
		} else {
			return true;
		}
	}

	@Override
	public void log(final int level, final String message) {
		if (level == Logger.DEBUG) {
			logger.debug(message);
		}
		if (level == Logger.INFO) {
			logger.info(message);
		}
		if (level == Logger.WARN) {
			logger.warn(message);
		}
		if (level == Logger.ERROR) {
			logger.error(message);
		}
		if (level == Logger.FATAL) {
			logger.error(message);
		}
	}

}
