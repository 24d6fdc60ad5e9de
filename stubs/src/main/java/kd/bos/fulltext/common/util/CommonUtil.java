// Stand-in for the platform's full-text helpers: index name prefix per cluster and region.
package kd.bos.fulltext.common.util;

import java.util.Locale;

import kd.bos.instance.Instance;

public class CommonUtil {

    public static String getIndexNamePrefix(String region) {
        return (Instance.getClusterName() + "_" + region).toLowerCase(Locale.ENGLISH);
    }
}
