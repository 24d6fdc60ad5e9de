// Stand-in for the platform's sync config cache of the capture side: nothing in this project reads it, so its calls do nothing.
package kd.bos.orm.datasync.agent;

public class DataSyncConfigCache {

    private static final DataSyncConfigCache instance = new DataSyncConfigCache();

    public static DataSyncConfigCache get() {
        return instance;
    }

    public void initConfig() {
    }

    public void removeCache() {
    }

    public void runCheckDtsConfigMetaTask() {
    }
}
