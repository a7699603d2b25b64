/*
 * Keeps the current transaction context per thread behind a singleton. MtxTransactionAspectService
 * sets it around a call and restores the earlier value afterward, and a thread that never set one
 * gets null.
 */
package com.lc.tx.core.concurrent.treadlocal;

import com.lc.tx.common.bean.context.TxTransactionContext;

public final class TxTransactionContextLocal {

    private static final ThreadLocal<TxTransactionContext> CURRENT_LOCAL = new ThreadLocal<>();

    private static final TxTransactionContextLocal INSTANCE = new TxTransactionContextLocal();

    public static TxTransactionContextLocal getInstance() {
        return INSTANCE;
    }

    public TxTransactionContext get() {
        return CURRENT_LOCAL.get();
    }

    public void set(TxTransactionContext context) {
        CURRENT_LOCAL.set(context);
    }
}
