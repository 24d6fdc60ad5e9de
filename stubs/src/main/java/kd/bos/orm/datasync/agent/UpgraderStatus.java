// Stand-in for the platform's sync upgrade status: whether an upgrade is running (prop dts.upgradering).
package kd.bos.orm.datasync.agent;

public class UpgraderStatus {

    public static final UpgraderStatus status = new UpgraderStatus();

    private UpgraderStatus() {
    }

    public boolean isUpgradering() {
        return Boolean.getBoolean("dts.upgradering");
    }
}
