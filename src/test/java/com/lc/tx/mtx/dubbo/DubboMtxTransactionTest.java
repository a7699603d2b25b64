/*
 * Checks the Dubbo filter loaded as mtxTransactionFilter and the Spring-proxied @Mtx method. As
 * consumer, the filter must put the thread's context as JSON under KEY only for @Mtx methods, and
 * must pass $echo on without a context. On the provider side, an @Mtx method called with that
 * attachment must see the caller's context parsed from it, or a new one when the attachment is
 * blank. In both cases the thread's context must be back to null afterward.
 */
package com.lc.tx.mtx.dubbo;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.lc.tx.common.bean.context.TxTransactionContext;
import com.lc.tx.common.utils.GsonUtil;
import com.lc.tx.core.concurrent.treadlocal.TxTransactionContextLocal;
import com.lc.tx.mtx.annotation.Mtx;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.stereotype.Component;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

public class DubboMtxTransactionTest {

    private static final String KEY = "X-Lc_mtx_transaction_context";

    public interface Base {
        @Mtx
        String transId();
    }

    public interface Account extends Base {
        String plain();
    }

    @Component
    @EnableAspectJAutoProxy
    public static class BaseImpl implements Base {
        @Mtx
        public String transId() {
            return TxTransactionContextLocal.getInstance().get().getTransId();
        }
    }

    private final Invoker<?> invoker = mock(Invoker.class);

    private String call(String methodName) {
        // The interface is Account while @Mtx sits on Base, so the check must find annotations on
        // inherited interface methods.
        doReturn(Account.class).when(invoker).getInterface();
        // RpcContext is per thread, so clearing it keeps one call's attachment from showing up as
        // the next call's result.
        RpcContext.getContext().clearAttachments();
        ExtensionLoader.getExtensionLoader(Filter.class).getExtension("mtxTransactionFilter")
                .invoke(invoker, new RpcInvocation(methodName, new Class<?>[0], new Object[0]));
        return RpcContext.getContext().getAttachment(KEY);
    }

    @Test
    public void consumerSendsContextForMtxMethods() {
        TxTransactionContext context = new TxTransactionContext();
        context.setTransId("t1");
        TxTransactionContextLocal.getInstance().set(context);
        assertNull(call("plain"));
        assertEquals(GsonUtil.getInstance().toJson(context), call("transId"));
        // Reset so that later tests on this thread start with no context.
        TxTransactionContextLocal.getInstance().set(null);
    }

    @Test
    public void consumerPassesEchoOnWithoutContext() {
        assertNull(call("$echo"));
        verify(invoker).invoke(any());
    }

    @Test
    public void providerRunsMtxMethodInCallersContextElseBeginsOne() {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext("com.lc.tx");
        Base base = spring.getBean(Base.class);
        RpcContext.getContext().setAttachment(KEY, "{\"transId\":\"caller\"}");
        assertEquals("caller", base.transId());
        assertNull(TxTransactionContextLocal.getInstance().get());
        // A blank attachment counts as no context, so a fresh random id is used.
        RpcContext.getContext().setAttachment(KEY, " ");
        assertNotEquals("caller", base.transId());
        assertNull(TxTransactionContextLocal.getInstance().get());
        spring.close();
    }
}
