/*
 * Replacement for the maker's trading model library, which can't be had: only the members that
 * the client and the service stand-in call.
 */
package com.welritia.trading.model.platform;

public interface IPlatformPosition {

    String getExchange();

    String getSymbol();

    int getNetQuantity();
}
