package com.lc.tx.common.exception;

public class TxRuntimeException extends RuntimeException {

    public TxRuntimeException(Throwable cause) {
        super(cause);
    }
}
