/*
 * Wraps every @Mtx-annotated Spring bean method and picks the TxTransactionContext handed to
 * MtxTransactionAspectService. A context that arrived as a JSON RPC attachment, as written by
 * DubboMtxTransactionFilter, wins over the current thread's context. The service receives that
 * context, possibly null, together with the join point. Its result becomes the method's return
 * value.
 */
package com.lc.tx.mtx.dubbo.interceptor;

import com.alibaba.dubbo.rpc.RpcContext;
import com.lc.tx.common.bean.context.TxTransactionContext;
import com.lc.tx.common.utils.GsonUtil;
import com.lc.tx.core.concurrent.treadlocal.TxTransactionContextLocal;
import com.lc.tx.core.interceptor.TxTransactionInterceptor;
import com.lc.tx.mtx.core.service.MtxTransactionAspectService;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class DubboMtxTransactionInterceptor implements TxTransactionInterceptor {

    /**
     * Constructor-injected delegate that receives the chosen context and the join point.
     */
    private final MtxTransactionAspectService transactionAspectService;

    @Autowired
    public DubboMtxTransactionInterceptor(MtxTransactionAspectService transactionAspectService) {
        this.transactionAspectService = transactionAspectService;
    }

    /**
     * 拦截器.
     *
     * @param pjp 切点
     * @return Object 返回值
     * @throws Throwable 异常
     */
    @Around("@annotation(com.lc.tx.mtx.annotation.Mtx)")
    public Object interceptor(ProceedingJoinPoint pjp) throws Throwable {
        final String context = RpcContext.getContext().getAttachment("X-Lc_mtx_transaction_context");
        TxTransactionContext transactionContext;
        // Non-null, non-empty and non-whitespace means a caller sent a context. For example, a
        // provider invoked from a filtered consumer takes this branch.
        if(StringUtils.isNoneBlank(context)){
            transactionContext = GsonUtil.getInstance().fromJson(context, TxTransactionContext.class);
        }else {
            // This is a local or unattached call, and the context may be null if the thread holds
            // none. It is passed on unchanged.
            transactionContext = TxTransactionContextLocal.getInstance().get();
        }
        return transactionAspectService.invoke(transactionContext, pjp);
    }
}
