/*
 * Replacement for the maker's trading constants library, which can't be had.
 */
package com.welritia.constants.trading;

public enum OrderStatus {
    OPEN, COMPLETE, CANCELLED, REJECTED, TRIGGER_PENDING
}
