/*
 * Passes the caller's transaction context to the remote side of a Dubbo call. The filter is active
 * in the "server" and "consumer" groups. When the invoked interface method carries @Mtx and the
 * current thread holds a TxTransactionContext, the context is serialized to JSON and set as an RPC
 * attachment. The call then proceeds either way.
 */
package com.lc.tx.mtx.dubbo.filter;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcException;
import com.lc.tx.common.bean.context.TxTransactionContext;
import com.lc.tx.common.utils.GsonUtil;
import com.lc.tx.core.concurrent.treadlocal.TxTransactionContextLocal;
import com.lc.tx.mtx.annotation.Mtx;

import java.lang.reflect.Method;
import java.util.Objects;

@Activate(group = {"server", "consumer"})
public class DubboMtxTransactionFilter implements Filter {
    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        String methodName = invocation.getMethodName();
        Class<?> clazz = invoker.getInterface();
        Class<?>[] args = invocation.getParameterTypes();
        // Stays null when the method cannot be resolved, so the call passes through without an
        // attachment.
        Mtx mtx = null;
        try {
            // The lookup uses the invoker's interface, so @Mtx is seen only when it is declared on
            // the interface method.
            Method method = clazz.getMethod(methodName, args);
            mtx = method.getAnnotation(Mtx.class);
        } catch (NoSuchMethodException e) {
        }
        if (Objects.nonNull(mtx)) {
            TxTransactionContext transactionContext = TxTransactionContextLocal.getInstance().get();
            if (Objects.nonNull(transactionContext)) {
                // This key must match the one DubboMtxTransactionInterceptor reads, or the
                // provider falls back to its own thread-local context.
                RpcContext.getContext().setAttachment("X-Lc_mtx_transaction_context", GsonUtil.getInstance().toJson(transactionContext));
            }
        }
        return invoker.invoke(invocation);
    }
}
