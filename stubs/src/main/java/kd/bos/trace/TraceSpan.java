// Stand-in for the platform's trace span: a span whose close does nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    TraceSpan(String name, String kind) {
    }

    @Override
    public void close() {
        // nothing is reported by the stand-in
    }
}
