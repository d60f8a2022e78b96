/*
 * Replacement for the maker's trading tools library, which can't be had.
 */
package com.welritia.tools.trading;

import com.welritia.constants.trading.OrderStatus;
import com.welritia.constants.trading.PositionState;
import com.welritia.trading.model.platform.IPlatformPosition;
import com.welritia.trading.model.portfolio.Portfolio;

import java.util.Objects;

/**
 * OPEN while the net quantity is not 0; PENDING when it is 0 and an OPEN or TRIGGER_PENDING order
 * waits on the same exchange and symbol; CLOSED otherwise.
 */
public class PositionStateCalculator implements IPositionStateCalculator {

    @Override
    public PositionState calculate(final IPlatformPosition position, final Portfolio portfolio) {
        if (position.getNetQuantity() != 0) {
            return PositionState.OPEN;
        }
        final boolean pending = portfolio.getOrders() != null && portfolio.getOrders().stream()
                .anyMatch(o -> (o.getStatus() == OrderStatus.OPEN || o.getStatus() == OrderStatus.TRIGGER_PENDING)
                        && Objects.equals(o.getExchange(), position.getExchange())
                        && Objects.equals(o.getSymbol(), position.getSymbol()));
        return pending ? PositionState.PENDING : PositionState.CLOSED;
    }
}
