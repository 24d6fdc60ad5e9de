// Stand-in for the platform's DtsThreadContext: marks a thread that runs sync work until closed.
package kd.bos.orm.datasync;

public class DtsThreadContext implements AutoCloseable {

    private static final ThreadLocal<Boolean> active = new ThreadLocal<>();

    private final Boolean previous;

    private DtsThreadContext() {
        previous = active.get();
        active.set(Boolean.TRUE);
    }

    public static DtsThreadContext create() {
        return new DtsThreadContext();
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
