// Stand-in for the platform's distributed cache: in-JVM string values and hashes with expiry.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    // A value is a String or a Map<String, String> (hash); expireAt is Long.MAX_VALUE when it never expires.
    private static class Entry {
        Object value;
        long expireAt = Long.MAX_VALUE;

        Entry(Object value) {
            this.value = value;
        }
    }

    private final Map<String, Entry> entries = new HashMap<>();

    DistributeSessionlessCache() {
    }

    public synchronized String get(String key) {
        Entry e = live(key);
        return e != null && e.value instanceof String ? (String) e.value : null;
    }

    public synchronized void put(String key, String value) {
        entries.put(key, new Entry(value));
    }

    public void put(String key, String value, int seconds) {
        put(key, value, seconds, TimeUnit.SECONDS);
    }

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        Entry e = new Entry(value);
        long now = System.currentTimeMillis();
        long millis = unit.toMillis(timeout);
        e.expireAt = millis > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + millis;
        entries.put(key, e);
    }

    public synchronized boolean contains(String key) {
        return live(key) != null;
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /** Adds n to the number kept under key (0 when absent), keeps the total as a String and returns it. */
    public synchronized long incrBy(String key, long n) {
        Entry e = live(key);
        long total = (e == null || !(e.value instanceof String) ? 0L : Long.parseLong((String) e.value)) + n;
        if (e == null) {
            entries.put(key, new Entry(String.valueOf(total)));
        } else {
            e.value = String.valueOf(total);
        }
        return total;
    }

    @SuppressWarnings("unchecked")
    public synchronized void put(String key, String field, String value) {
        Entry e = live(key);
        if (e == null || !(e.value instanceof Map)) {
            e = new Entry(new HashMap<String, String>());
            entries.put(key, e);
        }
        ((Map<String, String>) e.value).put(field, value);
    }

    @SuppressWarnings("unchecked")
    public synchronized String get(String key, String field) {
        Entry e = live(key);
        return e != null && e.value instanceof Map ? ((Map<String, String>) e.value).get(field) : null;
    }

    @SuppressWarnings("unchecked")
    public synchronized void remove(String key, String... fields) {
        Entry e = live(key);
        if (e != null && e.value instanceof Map) {
            Map<String, String> hash = (Map<String, String>) e.value;
            for (String f : fields) {
                hash.remove(f);
            }
            if (hash.isEmpty()) {
                entries.remove(key);
            }
        }
    }

    public synchronized List<String> getKeysWithPrefix(String prefix) {
        List<String> keys = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Entry> me = it.next();
            if (me.getValue().expireAt <= now) {
                it.remove();
            } else if (me.getKey().startsWith(prefix)) {
                keys.add(me.getKey());
            }
        }
        return keys;
    }

    // The key's entry, dropped and null when it has expired.
    private Entry live(String key) {
        Entry e = entries.get(key);
        if (e != null && e.expireAt <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return e;
    }
}
