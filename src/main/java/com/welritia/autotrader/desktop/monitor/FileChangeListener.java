/*
 * Turns each command line into a CommandExec and submits it to one of two daemon pools. Lines
 * starting with PLACE_ORDER go to the four-thread pool when parallel order execution is enabled,
 * and may then run concurrently and out of order. Every other line shares the single-thread pool,
 * so those commands run one at a time in submission order.
 */
package com.welritia.autotrader.desktop.monitor;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.trading.PortfolioSync;
import com.welritia.autotrader.desktop.ui.LogsTable;
import com.welritia.tools.string.StringUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileChangeListener implements IFileChangeListener {

    @Autowired
    private IAutoTrader autotrader;

    @Autowired
    private LogsTable logs;

    @Autowired
    private PortfolioSync sync;

    @Autowired
    private PropertiesCache props;

    /**
     * Daemon workers do not keep the JVM alive. Both pools share this factory, so worker numbers
     * in thread names count across both.
     */
    private final ThreadFactory workerFactory = new ThreadFactoryBuilder().setNameFormat("Worker - %d").setDaemon(true)
            .build();
    private final ExecutorService serialPool = Executors.newFixedThreadPool(1, workerFactory);
    private final ExecutorService parallelPool = Executors.newFixedThreadPool(4, workerFactory);

    @Override
    public void onNewLine(final String line) {
        boolean parallel = this.isParallel(line);
        CommandExec exec = CommandExec.builder().autotrader(this.autotrader).logs(this.logs).sync(this.sync)
                .props(this.props).line(line).build();
        ExecutorService pool = parallel ? this.parallelPool : this.serialPool;
        pool.submit(exec);
    }

    private final boolean isParallel(final String line) {
        // Null or empty lines always take the serial pool.
        return !StringUtil.isEmpty(line) && line.startsWith("PLACE_ORDER") && this.props.isOrdersParallelExec();
    }

    @PreDestroy
    private void shutdown() {
        // shutdownNow interrupts running workers, which ends a CommandExec during its pause.
        this.serialPool.shutdownNow();
        this.parallelPool.shutdownNow();
    }
}
