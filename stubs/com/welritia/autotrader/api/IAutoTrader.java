/*
 * Replacement for the client library of the AutoTrader service, which can't be had: only the
 * members that the desktop client calls.
 */
package com.welritia.autotrader.api;

import com.welritia.data.model.common.IOperationResponse;
import com.welritia.trading.model.platform.PlatformHolding;
import com.welritia.trading.model.platform.PlatformMargin;
import com.welritia.trading.model.platform.PlatformOrder;
import com.welritia.trading.model.platform.PlatformPosition;

import java.util.Set;

public interface IAutoTrader {

    void setApiKey(String apiKey);

    /**
     * Sends one line of commands.csv to the service.
     */
    IOperationResponse<String> execute(String line);

    IOperationResponse<String> autoTraderDesktopVersion();

    IOperationResponse<String> autoTraderDesktopMinVersion();

    IOperationResponse<Set<String>> fetchLivePseudoAccounts();

    IOperationResponse<Set<PlatformOrder>> readPlatformOrders(String pseudoAccount);

    IOperationResponse<Set<PlatformPosition>> readPlatformPositions(String pseudoAccount);

    IOperationResponse<Set<PlatformMargin>> readPlatformMargins(String pseudoAccount);

    IOperationResponse<Set<PlatformHolding>> readPlatformHoldings(String pseudoAccount);
}
