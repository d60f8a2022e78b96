/*
 * Runs Sync.process against the spied service and checks the five CSV files it writes per account
 * under the output folder of a temporary IPC path. One test places orders through the real client
 * and checks the files that result. The others stub the account list, orders and positions to test
 * the summary counts, failure logging, and how often holdings are written. Each test builds a new
 * Sync through the context, so pass counting starts over.
 */
package com.welritia.autotrader.desktop.trading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;

import ch.qos.logback.classic.Level;

import com.welritia.ContextTest;
import com.welritia.constants.trading.OrderStatus;
import com.welritia.data.model.common.OperationResponse;
import com.welritia.trading.model.platform.PlatformOrder;
import com.welritia.trading.model.platform.PlatformPosition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.http.MalformedChunkCodingException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyncTest extends ContextTest {

    @TempDir
    Path ipc;

    private Sync sync;

    @BeforeEach
    void freshSync() {
        // The path is saved before the Sync is built, so its files go to this test's folder.
        props.saveIpcPath(ipc.toString());
        sync = context.getAutowireCapableBeanFactory().createBean(Sync.class);
    }

    /**
     * Files are named account, dash, file, so SYNC1 and summary.csv give SYNC1-summary.csv.
     */
    private Path output(final String account, final String file) {
        return ipc.resolve("output").resolve(account + "-" + file);
    }

    private void onlyAccount(final String account) {
        // doReturn stubs the spy without running the real method, and leaves this one account as
        // the only live account.
        doReturn(OperationResponse.ok(null, Set.of(account))).when(autotrader).fetchLivePseudoAccounts();
    }

    @Test
    void writesTheFiveFilesOfAnAccountFromItsOrders() throws Exception {
        // Calls that are not stubbed run the real client, so these orders go to the service and
        // the files are built from its answers.
        autotrader.execute("PLACE_ORDER,SYNC1,NSE,SBIN,BUY,MARKET,INTRADAY,10,100");
        autotrader.execute("PLACE_ORDER,SYNC1,NSE,SBIN,SELL,MARKET,INTRADAY,4,110");
        autotrader.execute("PLACE_ORDER,SYNC1,NSE,INFY,BUY,LIMIT,CNC,5,200");

        sync.process();

        assertEquals(List.of("SYNC1,100.0,100.0,1,1,0,0,6,3,0,3,0,0,0,0.0,0.0,1,1,0,0,5"),
                Files.readAllLines(output("SYNC1", "summary.csv")));
        assertEquals(4, Files.readAllLines(output("SYNC1", "orders.csv")).size());
        assertEquals(3, Files.readAllLines(output("SYNC1", "positions.csv")).size());
        assertEquals("\"EQUITY\",\"1660.0\"", Files.readAllLines(output("SYNC1", "margins.csv")).get(1));
        // Only the CNC order shows up in holdings; the two INTRADAY orders add nothing there.
        assertEquals(List.of("\"EXCHANGE\",\"QUANTITY\",\"SYMBOL\"", "\"NSE\",\"5\",\"INFY\""),
                Files.readAllLines(output("SYNC1", "holdings.csv")));
    }

    @Test
    void summaryCountsDayAgainstNetByStateSideAndOrderStatus() throws Exception {
        onlyAccount("RULES");
        doReturn(OperationResponse.ok(null, Set.of(order("1", "A", OrderStatus.OPEN),
                order("2", "B", OrderStatus.TRIGGER_PENDING), order("3", "X", OrderStatus.CANCELLED),
                order("4", "X", OrderStatus.REJECTED), order("5", "C", OrderStatus.COMPLETE),
                order("6", "D", OrderStatus.COMPLETE)))).when(autotrader).readPlatformOrders("RULES");
        // The decimals in the expected row match sums that skip nulls: day mtm 5 - 2 + 1 = 4.0,
        // day pnl 5 + 1 = 6.0, net mtm 3.0 and net pnl 10 + 3 = 13.0.
        doReturn(OperationResponse.ok(null, Set.of(position("DAY", "A", 0, 5.0, 5.0), // pending
                position("DAY", "C", -3, -2.0, null), // open short
                position("DAY", "D", 0, 1.0, 1.0), // closed
                position("DAY", "G", 4, null, null), // open long
                position("NET", "E", 7, null, 10.0), // open long
                position("NET", "B", 0, 3.0, 3.0), // pending
                position("NET", "F", -2, null, null)))) // open short
                .when(autotrader).readPlatformPositions("RULES");

        sync.process();

        assertEquals(List.of("RULES,4.0,6.0,4,2,1,3,4,6,1,2,1,1,1,3.0,13.0,3,2,0,2,7"),
                Files.readAllLines(output("RULES", "summary.csv")));
    }

    @Test
    void failedReadIsLoggedUnlessAChunkWasMalformed() throws Exception {
        onlyAccount("FAILS");
        doReturn(OperationResponse.failed("orders down")).when(autotrader).readPlatformOrders("FAILS");
        // Built directly, so the failure carries a cause chain ending in
        // MalformedChunkCodingException, the case kept out of the logs.
        doReturn(new OperationResponse<>(false, null, "positions down", null,
                new IllegalStateException(new MalformedChunkCodingException("bad chunk"))))
                .when(autotrader).readPlatformPositions("FAILS");

        sync.process();
        // The empty task is queued behind the row additions, so once it returns they are in the
        // model.
        SwingUtilities.invokeAndWait(() -> { }); // rows from this thread are added on the event thread

        assertTrue(logged(Level.ERROR, "FAILS: Error while syncing portfolio: orders down"));
        // Searches every message, at any level, so no row about the positions failure may exist at
        // all.
        assertFalse(rows().stream().anyMatch(r -> r.get(4).toString().contains("positions down")));
    }

    @Test
    void holdingsAreWrittenOnTheFirstPassAndEveryTenthAfter() throws Exception {
        onlyAccount("HOLD");
        final Path holdings = output("HOLD", "holdings.csv");

        // The first pass writes holdings; deleting the file shows whether later passes write it
        // again.
        sync.process();
        assertTrue(Files.deleteIfExists(holdings));
        // Passes two to ten leave holdings alone and pass eleven writes it, ten passes after the
        // first.
        for (int pass = 2; pass <= 10; pass++) {
            sync.process();
        }
        assertFalse(Files.exists(holdings));
        sync.process();
        assertTrue(Files.exists(holdings));
    }

    private static PlatformOrder order(final String id, final String symbol, final OrderStatus status) {
        return PlatformOrder.builder().id(id).exchange("NSE").symbol(symbol).status(status).build();
    }

    /**
     * Every position is NSE with type MIS; null mtm or pnl shows how missing values enter the
     * sums.
     */
    private static PlatformPosition position(final String category, final String symbol, final int net,
            final Double mtm, final Double pnl) {
        return PlatformPosition.builder().category(category).exchange("NSE").symbol(symbol).type("MIS")
                .netQuantity(net).mtm(mtm).pnl(pnl).build();
    }
}
