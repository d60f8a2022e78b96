/*
 * Runs Sync.process repeatedly on one daemon thread while the sync setting is on. Between runs it
 * pauses for the configured interval, but never less than a floor that grows with the number of
 * accounts. start and stop create and drop the worker, and requestSync notifies the shared lock to
 * cut the current pause short. After a failed run the loop pauses before retrying. An interrupt
 * from stop ends the loop.
 */
package com.welritia.autotrader.desktop.trading;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.LogsTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PortfolioSync {

	private static final Logger log = LoggerFactory.getLogger(PortfolioSync.class);

	private volatile Thread worker;
	private final Object lock = new Object();
	/**
	 * Set in the finally block after every run, whether it succeeded or failed; sleep uses it to
	 * limit early wakeups.
	 */
	private volatile Long lastSyncTime = System.currentTimeMillis();
	
	@Autowired
	private LogsTable logs;
	
	@Autowired
	private PropertiesCache props;
	
	@Autowired
	private Sync sync;

	/**
	 * Checked at the top of each loop pass; stop also interrupts the worker, so a waiting worker
	 * leaves at once instead of finishing its wait.
	 */
	private volatile boolean stop = false;


	// wakes up the sleeping sync worker so it syncs without waiting for the full interval
	public void requestSync() {
		synchronized (lock) {
			// Has an effect only while the worker is waiting on the lock; a request made during
			// sync.process is lost.
			lock.notify();
		}
	}


	public void start() {

		if (!props.isSync()) {
			String message = "Portfolio sync is turned off.";
			log.debug(message);
			logs.log(Level.DEBUG, message);
			return;
		}

		if (worker != null) {
			String message = "No need to start, the portfolio sync process is already running.";
			log.warn(message);
			logs.log(Level.WARN, message);
			return;
		}

		stop = false;
		worker = new Thread(this::process, "Portfolio Sync");
		worker.setDaemon(true);
		worker.start();

		String message = "Started portfolio sync.";
		log.info(message);
		logs.log(Level.INFO, message);
	}


	public void stop() {

		if (worker == null) {
			if (props.isSync())
				log.warn("No need to stop, the portfolio sync process is not running.");

			return;
		}

		stop = true;
		worker.interrupt();
		// Clearing the reference lets start create a new thread at once, even while the old one is
		// still finishing a run.
		worker = null;

		String message = "Stopped portfolio sync.";
		log.info(message);
		logs.log(Level.INFO, message);
	}

	
	public void process() {
		
		boolean error = false;

		while (!stop) {
			try {
				// Without this pause, a run that keeps failing would be retried with no delay.
				if (error) {
					sleep();
				}
				sync.process();
				String message = "Completed portfolio sync.";
				log.debug(message);
				sleep();
				error = false;

			} catch (InterruptedException ie) {
				String message = "Portfolio sync process interrupted.";
				log.debug(message);
				logs.log(Level.DEBUG, message);
				break;

			} catch (Exception e) {
				error = true;
				log.error("Portfolio sync error: ", e);
				logs.log(Level.ERROR, "Portfolio sync error: " + e.getMessage());

			} finally {
				lastSyncTime = System.currentTimeMillis();
			}
		}
		
		String message = "Portfolio sync process stopped.";
		log.debug(message);
		logs.log(Level.DEBUG, message);
	}


	private void sleep() throws InterruptedException {

		synchronized (lock) {
			long i = getInterval();
			log.debug("Portfolio sync sleeping for {} seconds.", i);
			lock.wait(i * 1000);
		}

		// With an interval of 20, halftime is 10000 ms. If a notify ends the first wait 4 seconds
		// after the last run, 4000 < 10000, so the worker waits another full 10 seconds. If the
		// first wait ran its full 20 seconds, no extra wait happens.
		long halftime = (getInterval() / 2) * 1000;
		if (System.currentTimeMillis() - lastSyncTime < halftime) {
			synchronized (lock) {
				lock.wait(halftime);
			}
		}
	}


	private final long getInterval() {
		// For example, with 4 accounts and an interval setting of 20, the result is max(25, 20) =
		// 25 seconds.
		return Math.max(calculateMinDelay(), props.getSyncInterval());
	}


	private int calculateMinDelay() {

		// 0 to 2 accounts give 15 seconds, 3 to 5 give 25, 6 to 9 give 40, and 10 or more give 60.
		int totalAccounts = sync.getTotalAccounts();

		if (totalAccounts < 3) 
			return 15;

		if (totalAccounts < 6) 
			return 25;

		if (totalAccounts < 10) 
			return 40;

		return 60;
	}
}
