/*
 * Reports the size of a Roaring64NavigableMap's high-to-bitmap structure as a long.
 */
package org.roaringbitmap.longlong;

public class Roaring64NavigableMapUtil {
    public static long getHighToBitmapSize(Roaring64NavigableMap r) {
        return r.getHighToBitmap().size();
    }
}
