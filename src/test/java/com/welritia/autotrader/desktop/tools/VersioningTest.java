/*
 * Checks Versioning's comparisons against a latest version and a minimum version that each test
 * publishes as system properties. The properties are cleared after every test. The client is real
 * and points at a local address, and with nothing published the answer counts as up to date.
 */
package com.welritia.autotrader.desktop.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welritia.autotrader.api.AutoTrader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

class VersioningTest {

    private final Versioning versioning = new Versioning();

    VersioningTest() {
        // A real client, not a mock, set by reflection because no Spring context is used.
        ReflectionTestUtils.setField(versioning, "autotrader", AutoTrader.createInstance("key", "http://localhost:8080"));
    }

    @AfterEach
    void unpublish() {
        // Cleared after each test, so one test's versions never reach the next.
        System.clearProperty("at-service.desktop.version");
        System.clearProperty("at-service.desktop.min-version");
    }

    @Test
    void reportsANewerVersionAndAMinimumAboveThisOne() {
        System.setProperty("at-service.desktop.version", "2.7.0");
        System.setProperty("at-service.desktop.min-version", "3.0.0");

        assertFalse(versioning.isLatestVersion());
        assertTrue(versioning.isLowerThanMin());
    }

    @Test
    void comparesEachPartAsANumber() {
        System.setProperty("at-service.desktop.version", "2.10.0");
        // Each part is compared as a number, so 10 in the middle part ranks above 5, whereas text
        // order would put "2.10.0" below "2.5.10".
        System.setProperty("at-service.desktop.min-version", "2.5.10");

        assertFalse(versioning.isLatestVersion());
        assertFalse(versioning.isLowerThanMin());
    }

    @Test
    void takesAFailedAnswerAsUpToDate() {
        // With nothing published the lookup fails, and the client is taken as current and not
        // below the minimum.
        assertTrue(versioning.isLatestVersion());
        assertFalse(versioning.isLowerThanMin());
    }
}
