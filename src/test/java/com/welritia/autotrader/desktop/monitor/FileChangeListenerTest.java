/*
 * Checks which commands FileChangeListener runs at the same time. Two lines are fed in, and the
 * mocked service holds each call until released, so the number of calls inside the service at once
 * shows how many commands ran together. Only PLACE_ORDER with the parallel setting on gives two;
 * with the setting off, or for another command, only one is inside at a time. Dependencies are put
 * into private fields by reflection, with no Spring context.
 */
package com.welritia.autotrader.desktop.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.trading.PortfolioSync;
import com.welritia.autotrader.desktop.ui.LogsTable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.test.util.ReflectionTestUtils;

class FileChangeListenerTest {

    /**
     * Each command waits in the service until released, so only commands in the parallel pool are
     * at the service together.
     */
    @ParameterizedTest
    @CsvSource({ "true, PLACE_ORDER, 2", "false, PLACE_ORDER, 1", "true, CANCEL_ORDER, 1" })
    void placeOrderGoesToTheParallelPoolOnlyWhenTheSettingIsOn(final boolean parallel, final String command,
            final int atServiceTogether) throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Counts down once for each call that reaches the service, up to two.
        final CountDownLatch entered = new CountDownLatch(2);
        final IAutoTrader autotrader = mock(IAutoTrader.class);
        when(autotrader.execute(anyString())).thenAnswer(i -> {
            entered.countDown();
            // Holds the calling thread, so a second call can be inside only if it runs on another
            // thread; the 5 s cap frees the thread if release never comes.
            release.await(5, TimeUnit.SECONDS);
            // Throwing ends each command without a result once it is released.
            throw new IllegalStateException("released");
        });
        final PropertiesCache props = mock(PropertiesCache.class);
        when(props.isOrdersParallelExec()).thenReturn(parallel);
        final FileChangeListener listener = new FileChangeListener();
        ReflectionTestUtils.setField(listener, "autotrader", autotrader);
        ReflectionTestUtils.setField(listener, "logs", new LogsTable());
        ReflectionTestUtils.setField(listener, "sync", mock(PortfolioSync.class));
        ReflectionTestUtils.setField(listener, "props", props);

        listener.onNewLine(command + ",PA1,NSE,SBIN,BUY,MARKET,INTRADAY,1,100");
        listener.onNewLine(command + ",PA1,NSE,INFY,BUY,MARKET,INTRADAY,1,100");

        // Waits up to 1 s for both calls; when the commands run one at a time only one arrives,
        // and this wait runs out.
        entered.await(1, TimeUnit.SECONDS);
        // Calls that arrived are 2 minus the remaining count: a count of 1 left means 1 call.
        final long together = 2 - entered.getCount();
        // Released before the assertion, so held threads finish even when the assertion fails.
        release.countDown();
        assertEquals(atServiceTogether, together);
    }
}
