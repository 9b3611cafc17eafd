/*
 * Keeps, per thread, a stack of the xids being handled, innermost last, so nested transactions can
 * be pushed and popped; copy gives another thread a separate stack with the same entries.
 */
package kd.bos.context;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 当前线程正在处理的事务，最内层在最后
 */
public class KdtxRequestContext {

    /**
     * withInitial gives each thread its own empty context on first get, so get never returns null.
     */
    private static final ThreadLocal<KdtxRequestContext> CURRENT = ThreadLocal.withInitial(KdtxRequestContext::new);

    private final Deque<String> xids = new ArrayDeque<>();

    public static KdtxRequestContext get() {
        return CURRENT.get();
    }

    public static void set(KdtxRequestContext krc) {
        CURRENT.set(krc);
    }

    public static KdtxRequestContext copy(KdtxRequestContext krc) {
        KdtxRequestContext copy = new KdtxRequestContext();
        copy.xids.addAll(krc.xids);
        return copy;
    }

    public static void popDealedTx(String xid) {
        get().xids.removeLastOccurrence(xid);
    }

    public void pushTx(String xid) {
        xids.addLast(xid);
    }

    public String getXid() {
        return xids.peekLast();
    }

    public int getTxSize() {
        return xids.size();
    }
}
