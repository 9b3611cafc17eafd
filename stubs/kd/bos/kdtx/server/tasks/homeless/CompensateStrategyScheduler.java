// Stand-in for the scheduler that compensates abandoned transactions: it only logs.
package kd.bos.kdtx.server.tasks.homeless;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class CompensateStrategyScheduler {

    private static final Log LOG = LogFactory.getLog(CompensateStrategyScheduler.class);

    public void autoCompensateComplete(String xid) {
        LOG.info("xid " + xid + " needs no more automatic compensation");
    }
}
