package com.welritia.autotrader.desktop.ui;

import ch.qos.logback.classic.Level;

import java.time.LocalDateTime;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.springframework.stereotype.Component;

/**
 * Holds the table model that GUI supplies. Messages logged before setModel are dropped.
 */
@Component
public class LogsTable {

    private DefaultTableModel model;

    public void setModel(final DefaultTableModel model) {
        this.model = model;
    }

    public void log(final Level category, final String message) {
        log(null, category, message);
    }

    public void log(final String commandId, final Level category, final String message) {
        if (model == null) return;
        // The field order must match the columns of GUI's logsModel. Worker records the calling
        // thread's name. A row from another thread is added on the event dispatch thread.
        final DefaultTableModel target = model;
        final Object[] row = {LocalDateTime.now(), commandId, category, Thread.currentThread().getName(), message};
        if (SwingUtilities.isEventDispatchThread()) target.addRow(row);
        else SwingUtilities.invokeLater(() -> target.addRow(row));
    }

}
