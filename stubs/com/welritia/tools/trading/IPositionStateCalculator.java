/*
 * Replacement for the maker's trading tools library, which can't be had.
 */
package com.welritia.tools.trading;

import com.welritia.constants.trading.PositionState;
import com.welritia.trading.model.platform.IPlatformPosition;
import com.welritia.trading.model.portfolio.Portfolio;

public interface IPositionStateCalculator {

    /**
     * @return the state of the position within the portfolio, never null
     */
    PositionState calculate(IPlatformPosition position, Portfolio portfolio);
}
