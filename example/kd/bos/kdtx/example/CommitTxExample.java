/*
 * Runs one transaction through the commit path from the command line. It gives the thread a trace
 * id, pushes a fresh random xid and sets a COMMIT context. It then saves a PREPARING transaction
 * whose operations print their name and thread, and calls the commit action. With "async" as the
 * first argument the context asks for an asynchronous commit. Either way, main polls every 10 ms
 * until the status leaves COMMITTING, then prints the final status and forward log status.
 */
package kd.bos.kdtx.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.constant.GlobalTxStatus;
import kd.bos.kdtx.server.action.tx.impl.CommitTxAction;
import kd.bos.kdtx.server.async.AsyncServiceImpl.AsyncHandler;
import kd.bos.kdtx.server.context.TcContext;
import kd.bos.kdtx.server.service.impl.TxCommonService;

/**
 * Does the host platform's part: prepares one transaction whose operations print their names, then commits it.
 * Usage: CommitTxExample [async] op...
 */
public class CommitTxExample {

    public static void main(String[] args) throws Exception {
        boolean async = args.length > 0 && "async".equals(args[0]);
        String xid = UUID.randomUUID().toString();
        RequestContext.get().setTraceId("trace-" + xid);
        KdtxRequestContext.get().pushTx(xid);
        TcContext.set(new TcContext(xid, ActionType.COMMIT, false, false, async));
        List<AsyncHandler> operations = new ArrayList<>();
        // The "async" flag is not an operation, so the names start after it; with no names the
        // transaction has no operations.
        for (String name : Arrays.asList(args).subList(async ? 1 : 0, args.length)) {
            operations.add(() -> System.out.println(name + " on " + Thread.currentThread().getName()));
        }
        TxCommonService.saveTx(xid, operations, (first, second) -> System.out.println("callback " + first + ", " + second));

        new CommitTxAction().handle();
        while (TxCommonService.getStatus(xid) == GlobalTxStatus.COMMITTING) {
            Thread.sleep(10);
        }
        System.out.println("status " + TxCommonService.getStatus(xid) + ", forward logs " + TxCommonService.getForwardLogStatus(xid));
        // Exits explicitly so that pool threads started by an asynchronous commit do not keep the
        // process open.
        System.exit(0);
    }
}
