/*
 * Replacement for the maker's data model library, which can't be had: the answer of an AutoTrader
 * service call, with only the members that the client calls.
 */
package com.welritia.data.model.common;

public interface IOperationResponse<T> {

    boolean success();

    T getResult();

    String getMessage();

    String getCommandId();

    /**
     * @return the error behind an unsuccessful answer, or null
     */
    Throwable getError();
}
