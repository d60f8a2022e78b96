/*
 * Compares the hard-coded client version with the latest and minimum versions returned through
 * IAutoTrader. Each remote value is fetched on an async task with a 3-second timeout and kept in a
 * volatile field once a non-empty value arrives, so later calls skip the server. An empty or
 * failed fetch is tried again on the next call. When a version is missing or cannot be parsed,
 * both checks return the answer that does not flag the client: treated as latest and not below
 * minimum.
 */
package com.welritia.autotrader.desktop.tools;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.data.model.common.IOperationResponse;
import com.welritia.tools.string.StringUtil;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Versioning {

	private static final Logger log = LoggerFactory.getLogger(Versioning.class);

	private static final String VERSION = "2.6.0";

	@Autowired
	private IAutoTrader autotrader;

	/**
	 * Null until a non-empty value is fetched; never cleared after that.
	 */
	private volatile String latest, minimum;


	/**
	 * 
	 * @return true if current version is latest or true, if latest version download failed
	 */
	public boolean isLatestVersion() {

		try {
			int latestNum = versionNumber(getLatestVersion());

		    int currentNum = versionNumber(VERSION);

			// A negative number means no version string was available. With latest "2.7.0",
			// 2007000 is above 2006000, so the result is false.
			if (latestNum < 0 || currentNum < 0)
				return true;

			return currentNum >= latestNum;

		} catch (Exception e) {
			log.error("Error while checking latest version number: {}", e.getMessage());
			return true;
		}
	}

	
	/**
	 * 
	 * @return false if current version is above minimum or false if any exception occurs
	 */
	public boolean isLowerThanMin() {

		try {
			int minimumNum = versionNumber(getMinimumVersion());

		    int currentNum = versionNumber(VERSION);

			// For example, minimum "2.5.3" gives 2005003, which is below 2006000, so the result is
			// false.
			if (minimumNum < 0 || currentNum < 0)
				return false;

			return currentNum < minimumNum;

		} catch (Exception e) {
			log.error("Error while checking minimum version number: {}", e.getMessage());
			return false;
		}
	}

	
	public String getCurrentVersion() {
		return VERSION;
	}

	
	public String getLatestVersion() {

		if (!StringUtil.isEmpty(latest)) 
			return latest;

		try {

			// This local shadows the field. After 3 seconds, get throws TimeoutException, which is
			// caught below, and null is returned; the task itself is not cancelled.
			String latest = CompletableFuture.supplyAsync(() -> {

				IOperationResponse<String> response = autotrader.autoTraderDesktopVersion();
				// An unsuccessful response becomes null, which is returned without being cached.
				return response.success() ? response.getResult() : null;

			}).get(3, TimeUnit.SECONDS);

			if (!StringUtil.isEmpty(latest)) {
				log.info("Latest desktop client version: [{}]", latest);
				this.latest = latest;
			}

			return latest;

		} catch (Exception e) {
			log.error("Could not read latest at-desktop version from the server.");
		}

		return null;
	}

	
	private String getMinimumVersion() {

		if (!StringUtil.isEmpty(minimum)) 
			return minimum;

		try {

			String minimum = CompletableFuture.supplyAsync(() -> {

				IOperationResponse<String> response = autotrader.autoTraderDesktopMinVersion();
				return response.success() ? response.getResult() : null;

			}).get(3, TimeUnit.SECONDS);

			if (!StringUtil.isEmpty(minimum)) {
				log.info("Minimum desktop client version: [{}]", minimum);
				this.minimum = minimum;
			}

			return minimum;

		} catch (Exception e) {
			log.error("Could not read minimum at-desktop version from the server.");
		}

		return null;
	}


	private int versionNumber(final String version) {
		
		// -1 marks the version as unknown for both callers.
		if (StringUtil.isEmpty(version)) 
			return -1;
		
		// Major, minor and patch take three digits each, so "2.6.0" becomes 2006000 and "2.10.0"
		// becomes 2010000. A missing part counts as 0 and parts after the third are not compared.
		// A non-numeric part throws, and the callers catch that.
		String[] parts = version.split("\\.");
		int number = 0;
		for (int i = 0; i < 3; i++)
			number = number * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
		return number;
	}
}
