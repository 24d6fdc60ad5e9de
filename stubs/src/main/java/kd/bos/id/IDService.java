// Stand-in for the platform's id service: unique increasing ids of (millis << 12) | sequence.
package kd.bos.id;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    private long lastMillis;
    private long seq;

    public static IDService get() {
        return INSTANCE;
    }

    public synchronized long genLongId() {
        long now = System.currentTimeMillis();
        if (now > lastMillis) {
            lastMillis = now;
            seq = 0;
        } else if (++seq > 0xFFF) {
            // sequence used up (or clock went back): borrow the next millisecond
            lastMillis++;
            seq = 0;
        }
        return (lastMillis << 12) | seq;
    }
}
