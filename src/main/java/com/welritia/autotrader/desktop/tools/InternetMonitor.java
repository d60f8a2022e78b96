/*
 * Runs a daemon thread from bean creation until destruction that repeatedly opens a connection to
 * a fixed HTTPS address to see whether the internet is reachable. After a successful check it
 * waits 3 seconds, after a failed one 30 seconds. Each failure is written to the logger and the
 * LogsTable, and sounds a beep when the beep setting is on.
 */
package com.welritia.autotrader.desktop.tools;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.LogsTable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InternetMonitor {

	private static final Logger log = LoggerFactory.getLogger(InternetMonitor.class);

	private static final String URL = "https://www.google.com/";
	
	private final Thread monitor = new Thread(this::target, "Internet Monitor");
	/**
	 * Volatile so the worker thread sees the false written by destroy.
	 */
	private volatile boolean state = true;
	
	@Autowired
	private LogsTable logs;
	
	@Autowired
	private PropertiesCache props;
	
	
	@PostConstruct
	public void init() {
		monitor.setDaemon(true);
		monitor.start();
		log.debug("Started internet connection monitoring worker...");
	}
	
	
	@PreDestroy
	public void destroy() {
		log.debug("Stopping internet connection monitoring worker...");
		state = false;
		// Interrupting ends a pending sleep at once; without it, shutdown could wait up to 30
		// seconds.
		monitor.interrupt();
	}
	
	
	private void target() {
		
		try {
			while (state) {
				if (isConnected()) {
					Thread.sleep(3000);
				} else
					Thread.sleep(30000);
			}
		} catch (InterruptedException e) {
			log.warn("Internet connection monitoring worker was interrupted.");
		}
		log.debug("Stopped internet connection monitoring worker.");
	}
	
	
	private boolean isConnected() {
		
		try {
			URL url = new URL(URL);
			URLConnection connection = url.openConnection();
			// Only opening the connection is tested; no status code is read.
			connection.connect();
			if (connection instanceof HttpURLConnection)
				((HttpURLConnection) connection).disconnect();
			return true;
			
		} catch (Exception e) {
			String message = String.format("Internet is down, could not connect to [%s]. %s: %s", 
						URL, e.getClass().getSimpleName(), e.getMessage());
			log.error(message);
			logs.log(Level.ERROR, message);
			
			// The setting is read on every failure, so a change applies from the next check.
			if (props.isBeep()) 
				SoundAlerts.beep(true);
			
			return false;
		}
	}
}
