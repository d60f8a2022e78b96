/*
 * Checks when CommandExec sends a command again. The mocked service throws a chosen error on every
 * call, and each test counts the sends and the sync requests. A NoHttpResponseException, thrown
 * directly or nested one or two causes deep, leads to exactly two attempts; any other error leads
 * to one. Each attempt is matched by one sync request.
 */
package com.welritia.autotrader.desktop.monitor;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.trading.PortfolioSync;
import com.welritia.autotrader.desktop.ui.LogsTable;

import org.apache.http.NoHttpResponseException;
import org.junit.jupiter.api.Test;

class CommandExecTest {

    private final IAutoTrader autotrader = mock(IAutoTrader.class);
    private final PortfolioSync sync = mock(PortfolioSync.class);

    private void run(final Throwable error, final int expectedCalls) {
        // thenAnswer can throw a checked exception such as NoHttpResponseException, which
        // thenThrow rejects for a method that does not declare it.
        when(autotrader.execute(anyString())).thenAnswer(i -> {
            throw error;
        });
        // run is called directly, so every attempt happens on the test thread and the verifies can
        // follow at once.
        CommandExec.builder().autotrader(autotrader).logs(new LogsTable()).sync(sync)
                .props(mock(PropertiesCache.class)).line("PLACE_ORDER").build().run();
        verify(autotrader, times(expectedCalls)).execute("PLACE_ORDER");
        // The sync is requested once per attempt, even though every attempt fails.
        verify(sync, times(expectedCalls)).requestSync();
    }

    @Test
    void retriesOnceWhenNoHttpResponseCame() {
        run(new NoHttpResponseException("no response"), 2);
    }

    @Test
    void retriesWhenTheCauseHadNoHttpResponse() {
        run(new IllegalStateException(new NoHttpResponseException("no response")), 2);
    }

    @Test
    void retriesWhenTheCauseOfTheCauseHadNoHttpResponse() {
        run(new IllegalStateException(new RuntimeException(new NoHttpResponseException("no response"))), 2);
    }

    @Test
    void doesNotRetryOtherErrors() {
        run(new IllegalStateException("refused"), 1);
    }
}
