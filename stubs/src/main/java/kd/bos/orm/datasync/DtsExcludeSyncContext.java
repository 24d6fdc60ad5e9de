// Stand-in for the platform's DtsExcludeSyncContext: marks a thread whose own writes must not be captured for sync until closed.
package kd.bos.orm.datasync;

public class DtsExcludeSyncContext implements AutoCloseable {

    private static final ThreadLocal<Boolean> active = new ThreadLocal<>();

    private final Boolean previous;

    private DtsExcludeSyncContext() {
        previous = active.get();
        active.set(Boolean.TRUE);
    }

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    public static boolean isActive() {
        return Boolean.TRUE.equals(active.get());
    }

    @Override
    public void close() {
        if (previous == null) {
            active.remove();
        } else {
            active.set(previous);
        }
    }
}
