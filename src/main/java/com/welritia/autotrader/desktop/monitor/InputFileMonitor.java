/*
 * Watches the commands file in the IPC input directory and passes each newly appended line to the
 * listener. start launches one background thread. That thread recreates the file, registers a
 * directory watch for modifications and then blocks on it. Each modify event for the file rereads
 * the whole file and skips the lines already counted in readCount. stop closes the watch service,
 * which wakes the thread and ends its loop. inputPath, watcher and the status fields are shared
 * between that thread and callers of start and stop.
 */
package com.welritia.autotrader.desktop.monitor;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.desktop.constants.FilePaths;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.LogsTable;
import com.welritia.tools.file.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Needed for the WatchEvent<Path> cast inside the watch loop.
 */
@SuppressWarnings("unchecked")
@Component
public class InputFileMonitor {

    private static final Logger log = LoggerFactory.getLogger(InputFileMonitor.class);

    @Autowired
    private PropertiesCache props;

    @Autowired
    private IFileChangeListener listener;

    @Autowired
    private LogsTable logs;

    private WatchService watcher;

    /**
     * Stays null until the monitor thread sets it.
     */
    private String inputPath = null;
    /**
     * True while the watch loop is running, false again once the loop exits.
     */
    private volatile boolean status = false;
    /**
     * Number of lines already handed on, blank lines included; only the monitor thread changes it.
     */
    private int readCount = 0;
    /**
     * Non-null once start has launched a thread; stop clears it so a later start can launch
     * another.
     */
    private volatile Thread monitor;

    /**
     * Synchronized so two concurrent calls cannot both see monitor as null and start two threads.
     */
    public synchronized void start() {
        if (this.inputPath != null) {
            log.debug("Starting input file monitoring: {}", this.inputPath);
        }
        logs.log(Level.DEBUG, "Starting input file monitoring...");
        if (monitor != null) {
            this.logFileBeingMonitored();
            return;
        }
        this.monitor = new Thread(this::monitor, "Input File");
        this.monitor.start();
    }

    private void monitor() {
        // Stops a second thread from watching while an earlier loop has not yet reset status, e.g.
        // after stop then start in quick succession.
        if (this.status) {
            this.logFileBeingMonitored();
            return;
        }
        String directory = this.inputDirectory();
        this.inputPath = directory + File.separator + FilePaths.INPUT_FILE;
        log.debug("Recreating file: {}", this.inputPath);
        try {
            FileSystem.recreateNewFile(this.inputPath);
        } catch (IOException e) {
            log.error("Could not create input file: ", e);
            logs.log(Level.ERROR, "Could not create input file, this is a fatal error.");
            logs.log(Level.ERROR, "File name: " + inputPath);
            logs.log(Level.ERROR, "File create error: " + e.getMessage());
            // A failed create is fatal: the thread ends without ever watching.
            this.stop();
            return;
        }
        try {
            readCount = 0;
            Path dir = Paths.get(directory);
            watcher = dir.getFileSystem().newWatchService();
            // The watch is on the directory, so events for other files also arrive and are
            // filtered by name below.
            dir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY);

            WatchKey watchKey;
            status = true;
            log.debug("Started file monitoring on file: {}", this.inputPath);
            logs.log(Level.INFO, "Started file monitoring on file: " + this.inputPath);
            while (true) {
                try {
                    watchKey = watcher.take();
                } catch (ClosedWatchServiceException e) {
                    log.debug("Input file watch service shutdown.");
                    break;
                } catch (InterruptedException e) {
                    log.error("Interrupted while waiting for next line.");
                    break;
                }
                for (WatchEvent<?> event : watchKey.pollEvents()) {
                    WatchEvent.Kind<?> kind = event.kind();
                    // Overflowed events carry no file; any lines they covered are still read by
                    // the next modify event, because each read starts from readCount.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }
                    WatchEvent<Path> ev = (WatchEvent<Path>) event;
                    Path filename = ev.context();
                    try {
                        Path child = dir.resolve(filename);
                        // Path.endsWith compares whole name elements, so only a file named exactly
                        // commands.csv matches.
                        if (filename.endsWith(FilePaths.INPUT_FILE)) {
                            boolean readResult = this.readLines(child);
                            // Numbering starts at 2 because the first read already happened. With
                            // 100 ms between tries, retries stop after about 9.9 s.
                            int attempt = 2;
                            // if any error occurs, retry up to 99 more times
                            while (!readResult && attempt < 101) {
                                Thread.sleep(100);
                                log.debug("Read attempt: {}", attempt++);
                                readResult = this.readLines(child);
                            }
                        }
                    } catch (Exception x) {
                        log.error("Error while reading lines: ", x);
                    }
                }
                // The key must be reset to receive further events; it becomes invalid when the
                // directory can no longer be watched.
                boolean valid = watchKey.reset();
                if (!valid) {
                    String message = "Input file watch key is invalid, please restart";
                    log.error(message);
                    logs.log(Level.ERROR, message);
                    break;
                }
            }
        } catch (IOException e) {
            log.error("Exception while monitoring input file: ", e);
        }
        log.debug("Stopped file monitoring on file: {}", this.inputPath);
        logs.log(Level.DEBUG, "Stopped file monitoring on file: " + this.inputPath);
        status = false;
    }

    @PreDestroy
    public void stop() {
        // Closing makes the blocked watcher.take throw ClosedWatchServiceException, which ends the
        // monitor loop.
        if (watcher != null) {
            try {
                watcher.close();
            } catch (IOException e) {
                log.error("Error while closing watcher: ", e);
            }
        }
        if (monitor != null) {
            // Clearing the field lets the next start create a new thread.
            monitor = null;
        }
    }

    private boolean readLines(final Path path) {
        log.debug("Change observed in file: {}", FilePaths.INPUT_FILE);
        try {
            List<String> lines = Files.readAllLines(path, Charset.defaultCharset());
            log.debug("Total of {} lines loaded from file: {}", lines.size(), FilePaths.INPUT_FILE);
            log.debug("Skipping {} lines which have already been processed.", this.readCount);
            for (int i = 0; i < lines.size(); i++) {
                if (i >= this.readCount) {
                    int lineNum = i + 1;
                    log.debug("Processing line number [{}]", lineNum);
                    logs.log(Level.DEBUG, "Processing line number: " + lineNum);
                    this.processLine(lines.get(i));
                }
            }
            return true;
        } catch (FileSystemException e) {
            log.error("File System Exception while reading {}: {}", FilePaths.INPUT_FILE, e.getMessage());
            logs.log(Level.ERROR, "Exception while reading input file: " + e.getMessage());
            return false;
        } catch (Exception e) {
            log.error("Exception while reading {}: ", FilePaths.INPUT_FILE);
            log.error("Error details: ", e);
            logs.log(Level.ERROR, "Exception while reading input file: " + e.getMessage());
            return false;
        }
    }

    private void processLine(final String line) {
        log.debug("Processing line: {}", line);
        logs.log(Level.DEBUG, "Processing line: " + line);
        // Counted before the blank check, so blank lines also advance readCount and are never
        // reread.
        this.readCount++;
        if (line == null || line.trim().isEmpty()) {
            return;
        }
        try {
            // A listener failure is only logged, and the line is not resent, since readCount has
            // already moved past it.
            this.listener.onNewLine(line);
        } catch (Exception e) {
            log.error("Error while processing line: {} ", line);
            log.error("Error details: ", e);
        }
    }

    private String inputDirectory() {
        // The same IPC path that the library installer writes into its IPC formula file.
        return this.props.getIpcPath() + File.separator + FilePaths.INPUT_DIR;
    }

    private void logFileBeingMonitored() {
        log.debug("File is already being monitored: {}", this.inputPath);
        // Logged as a warning in the table but only as debug in the file logger.
        logs.log(Level.WARN, "File is already being monitored.");
    }
}
