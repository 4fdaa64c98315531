/*
 * Runs a background loop that calls the static ServiceManager.removeEndedService once per period.
 * An exception is logged and the loop goes on.
 */
package com.ralbefen.sw.tms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeriodicChecker extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(PeriodicChecker.class);

	/**
	 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
	 */
	private long m_lPeriod = 1 * 60 * 60 * 1000L;
	private ServiceManager serviceManager = null;

	public PeriodicChecker(ServiceManager sm) {
		serviceManager = sm;
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Sleeps before the first call, so the first removal happens one period after
				// start.
				Thread.sleep(m_lPeriod);
				System.out.println("PeriodicChecker========================================================================>");
				ServiceManager.removeEndedService();
			} catch (Exception e) {
				logger.error("Exception occurred while removing Service", e);
			}
		}
	}

}
