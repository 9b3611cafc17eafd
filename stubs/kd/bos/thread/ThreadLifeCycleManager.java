// Stand-in for the host platform's thread life-cycle wrapper: with no life cycle to manage here, it returns the runnable.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable runnable) {
        return runnable;
    }
}
