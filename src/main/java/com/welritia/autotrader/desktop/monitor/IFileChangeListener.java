/*
 * Receives command lines read from the monitored input file.
 */
package com.welritia.autotrader.desktop.monitor;

public interface IFileChangeListener {
    void onNewLine(final String line);
}
