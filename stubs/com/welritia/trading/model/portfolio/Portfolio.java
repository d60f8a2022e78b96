/*
 * Replacement for the maker's trading model library, which can't be had: the orders and positions
 * of one pseudo account.
 */
package com.welritia.trading.model.portfolio;

import com.welritia.trading.model.platform.IPlatformOrder;
import com.welritia.trading.model.platform.IPlatformPosition;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Portfolio {

    private final Set<IPlatformOrder> orders;
    private final Set<IPlatformPosition> positions;
}
