// Stand-in for the platform's thread pools: runs a one-off task on a new named thread.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable r) {
        new Thread(r, name).start();
    }
}
