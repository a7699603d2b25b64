/*
 * Runs an intercepted call with a transaction context bound to the current thread, creating one
 * with a random UUID id when none is given. It then restores whatever context the thread held
 * before, even if the call throws.
 */
package com.lc.tx.mtx.core.service;

import com.lc.tx.common.bean.context.TxTransactionContext;
import com.lc.tx.core.concurrent.treadlocal.TxTransactionContextLocal;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.stereotype.Service;

import java.util.Objects;
import java.util.UUID;

@Service
public class MtxTransactionAspectService {

    public Object invoke(TxTransactionContext transactionContext, ProceedingJoinPoint pjp) throws Throwable {
        // Captured first so that nested calls put back the outer context rather than clearing it.
        final TxTransactionContext previous = TxTransactionContextLocal.getInstance().get();
        if (Objects.isNull(transactionContext)) {
            transactionContext = new TxTransactionContext();
            transactionContext.setTransId(UUID.randomUUID().toString());
        }
        TxTransactionContextLocal.getInstance().set(transactionContext);
        try {
            return pjp.proceed();
        } finally {
            TxTransactionContextLocal.getInstance().set(previous);
        }
    }
}
