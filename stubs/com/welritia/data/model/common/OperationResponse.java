/*
 * Replacement for the maker's data model library, which can't be had: the answer that the
 * AutoTrader service stand-in gives.
 */
package com.welritia.data.model.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OperationResponse<T> implements IOperationResponse<T> {

    private final boolean success;
    private final T result;
    private final String message;
    private final String commandId;
    private final Throwable error;

    public static <T> OperationResponse<T> ok(final String commandId, final T result) {
        return new OperationResponse<>(true, result, null, commandId, null);
    }

    public static <T> OperationResponse<T> failed(final String message) {
        return new OperationResponse<>(false, null, message, null, null);
    }

    @Override
    public boolean success() {
        return success;
    }
}
