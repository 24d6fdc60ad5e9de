// Stand-in for the platform's DtsExcludeSyncContext: marks a thread whose own writes must not be captured for sync until closed.
package kd.bos.orm.datasync;

/** Nothing is captured in this stand-in, so the scope only marks the code it encloses. */
public class DtsExcludeSyncContext implements AutoCloseable {

    public static DtsExcludeSyncContext create() {
        return new DtsExcludeSyncContext();
    }

    @Override
    public void close() {
    }
}
