package com.welritia.autotrader.desktop.constants;

/**
 * INPUT_DIR is resolved under the configured IPC path by InputFileMonitor.
 */
public interface FilePaths {

    String INPUT_DIR = "input";
    String INPUT_FILE = "commands.csv";

    String OUTPUT_DIR = "output";
    String ORDERS_FILE = "orders.csv";
    String POSITIONS_FILE = "positions.csv";
    String MARGINS_FILE = "margins.csv";
    String HOLDINGS_FILE = "holdings.csv";
    String PORTFOLIO_FILE = "summary.csv";
}
