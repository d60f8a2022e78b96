/*
 * Drives InputFileMonitor through real files under a temporary IPC folder. The first test appends
 * three lines once monitoring has started, then reads the logs to confirm three things: the full
 * line is sent and answered under one command id, the short line is rejected, and the blank line
 * is never sent. The second test blocks the input file's path with a folder and expects an error
 * row, the monitor thread gone, and no start message.
 */
package com.welritia.autotrader.desktop.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;

import com.welritia.ContextTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class InputFileMonitorTest extends ContextTest {

    @Autowired
    private InputFileMonitor monitor;

    @Test
    void linesAppendedToCommandsCsvAreSentAndAnsweredInTheLogs(@TempDir final Path ipc) throws Exception {
        props.saveIpcPath(ipc.toString());
        // The path is saved first, so the monitor watches this test's folder.
        monitor.start();
        try {
            // APPEND without CREATE throws on a missing file, so the test waits until monitoring
            // reports it has started before writing.
            await(() -> logged(Level.INFO, "Started file monitoring on file: "));
            Files.writeString(ipc.resolve("input/commands.csv"),
                    "PLACE_ORDER,MON1,NSE,SBIN,BUY,MARKET,INTRADAY,10,500\n\nPLACE_ORDER,MON1,NSE\n",
                    StandardOpenOption.APPEND);

            // The second line is blank and the third has only three of the nine fields PLACE_ORDER
            // needs.
            await(() -> logged(Level.INFO, "Result: ") && logged(Level.ERROR, "PLACE_ORDER needs 9 fields"));
        } finally {
            // Stopping in finally keeps the monitor from running into later tests when an await
            // fails.
            monitor.stop();
        }
        final Vector<Object> success = rows().stream()
                .filter(r -> "Successfully sent the command to server.".equals(r.get(4))).findFirst().get();
        final Vector<Object> result = rows().stream().filter(r -> r.get(4).toString().startsWith("Result: "))
                .findFirst().get();
        assertNotNull(success.get(1));
        // The result row carries the same command id as the send row, which ties the answer to its
        // command.
        assertEquals(success.get(1), result.get(1));
        // The result is "Result: " followed only by digits.
        assertTrue(result.get(4).toString().matches("Result: \\d+"));
        assertFalse(logged(Level.ERROR, "Unsupported command"), "the blank line is not sent");
    }

    @Test
    void anInputFileThatCannotBeRecreatedEndsTheMonitor(@TempDir final Path ipc) throws Exception {
        // A folder with content sits where the input file should be, so no file can be created at
        // that path.
        Files.createDirectories(ipc.resolve("input/commands.csv/in-the-way"));
        props.saveIpcPath(ipc.toString());
        monitor.start();
        try {
            await(() -> logged(Level.ERROR, "File create error: "));
            // Waits until no thread named "Input File" is left, showing that the failure ends
            // monitoring.
            await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "Input File".equals(t.getName())));
        } finally {
            monitor.stop();
        }
        assertFalse(logged(Level.INFO, "Started file monitoring on file: "));
    }
}
