/*
 * Carries the transaction id that is kept per thread and passed between services as JSON.
 */
package com.lc.tx.common.bean.context;

public class TxTransactionContext {

    private String transId;

    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }
}
