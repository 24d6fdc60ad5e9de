// Stand-in for the platform's tracer: spans are created and closed but not reported.
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String name, String kind) {
        return new TraceSpan(name, kind);
    }
}
