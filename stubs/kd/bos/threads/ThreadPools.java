// Stand-in for the platform's thread pools: the task runs at once in the caller's thread and request context.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        // The task runs before this call returns, unlike the platform pool, which runs it on
        // another thread.
        task.run();
    }
}
