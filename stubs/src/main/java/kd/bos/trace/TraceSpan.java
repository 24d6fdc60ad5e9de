// Stand-in for the platform's trace span: a named span whose close does nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    private final String name;
    private final String kind;

    TraceSpan(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void close() {
        // nothing is reported by the stand-in
    }

    @Override
    public String toString() {
        return kind + ":" + name;
    }
}
