// Stand-in for the platform's DtsThreadContext: marks a thread that runs sync work until closed.
package kd.bos.orm.datasync;

/** Nothing is captured in this stand-in, so the scope only marks the code it encloses. */
public class DtsThreadContext implements AutoCloseable {

    public static DtsThreadContext create() {
        return new DtsThreadContext();
    }

    @Override
    public void close() {
    }
}
