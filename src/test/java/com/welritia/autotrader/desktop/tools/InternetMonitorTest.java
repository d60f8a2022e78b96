/*
 * Checks that InternetMonitor logs an error row when its check address cannot be reached, by
 * sending every https connection through a proxy on a closed local port.
 */
package com.welritia.autotrader.desktop.tools;

import ch.qos.logback.classic.Level;

import com.welritia.ContextTest;

import org.junit.jupiter.api.Test;

class InternetMonitorTest extends ContextTest {

    @Test
    void logsARowWhenTheInternetCannotBeReached() throws Exception {
        // every https connection goes through a closed port on this machine
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Port 1 on loopback is expected to refuse connections.
        System.setProperty("https.proxyPort", "1");
        // Built after the proxy properties are set; destroyBean and clearing the properties in
        // finally keep both from reaching later tests.
        final InternetMonitor monitor = context.getAutowireCapableBeanFactory().createBean(InternetMonitor.class);
        try {
            await(() -> logged(Level.ERROR, "Internet is down, could not connect to [https://www.google.com/]."));
        } finally {
            context.getAutowireCapableBeanFactory().destroyBean(monitor);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}
