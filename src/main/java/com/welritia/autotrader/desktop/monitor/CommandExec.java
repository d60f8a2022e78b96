/*
 * Sends one command line to the trading service and reports the result to the logs, the logs table
 * and optional beeps. FileChangeListener builds one instance per line and runs it on a worker
 * pool. A success or server error returns a response, while transport failures throw. Only a
 * failure caused by no HTTP response is retried, once. A portfolio sync is requested after each
 * attempt.
 */
package com.welritia.autotrader.desktop.monitor;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.tools.SoundAlerts;
import com.welritia.autotrader.desktop.trading.PortfolioSync;
import com.welritia.autotrader.desktop.ui.LogsTable;
import com.welritia.data.model.common.IOperationResponse;

import lombok.Builder;

import org.apache.http.NoHttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
public class CommandExec implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(CommandExec.class);

    private final IAutoTrader autotrader;
    private final LogsTable logs;
    private final PortfolioSync sync;
    private final PropertiesCache props;
    private final String line;

    @Override
    public void run() {
        String msg = String.format("Sending to server: %s", line);
        log.debug(msg);
        logs.log(Level.DEBUG, msg);

        IOperationResponse<? extends Object> response;
        // At most two attempts. A response of any kind, an interrupt, or a non-retryable exception
        // ends the loop after the first attempt.
        RETRY_LOOP: for (int i = 0; i < 2; i++) {
            try {
                response = autotrader.execute(line);
                // A server-side rejection arrives as an unsuccessful response, not an exception,
                // so it is never retried.
                if (response.success()) {
                    String message = "Successfully sent the command to server.";
                    log.info(message);
                    logs.log(response.getCommandId(), Level.INFO, message);
                    if (response.getResult() != null) {
                        log.info("Result: " + response.getResult().toString());
                        logs.log(response.getCommandId(), Level.INFO, "Result: " + response.getResult().toString());
                    }
                    if (this.props.isBeep()) {
                        SoundAlerts.beep(false);
                    }
                } else {
                    String message = response.getMessage();
                    log.error("Server error: {}", message);
                    logs.log(response.getCommandId(), Level.ERROR, message);
                    if (this.props.isBeep()) {
                        SoundAlerts.beep(true);
                    }
                }
                // On the single-thread pool this pause spaces consecutive commands at least 110 ms
                // apart. An interrupt here ends the loop and keeps the thread's interrupt flag.
                Thread.sleep(110);
                break RETRY_LOOP;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool's shutdown is still visible to the
                // worker thread.
                Thread.currentThread().interrupt();
                break RETRY_LOOP;
            } catch (Exception e) {
                String message = e.getMessage();
                log.error(message);
                logs.log(Level.ERROR, message);
                if (this.props.isBeep()) {
                    SoundAlerts.beep(true);
                }
                // For example, a NoHttpResponseException nested two causes deep is retried, while
                // one nested three deep is not.
                if (this.shouldRetry(e)) {
                    String retryMessage = String.format("Re-sending to server: %s", line);
                    log.info(retryMessage);
                    logs.log(Level.INFO, retryMessage);
                } else {
                    break RETRY_LOOP;
                }
            } finally {
                // Runs after every attempt, including those left by break, so a retried command
                // requests sync twice.
                this.sync.requestSync();
            }
        }
    }

    /**
     * Inspects the exception, its cause and that cause's cause; deeper levels are ignored.
     */
    private boolean shouldRetry(final Exception e) {
        Throwable cause = e.getCause();
        boolean result = e instanceof NoHttpResponseException;
        if (!result && cause != null) {
            result = cause instanceof NoHttpResponseException;
        }
        if (!result && cause != null && cause.getCause() != null) {
            result = cause.getCause() instanceof NoHttpResponseException;
        }
        return result;
    }
}
