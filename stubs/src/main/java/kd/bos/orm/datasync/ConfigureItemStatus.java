// Stand-in for the platform's sync config status values (t_dts_datasyncconfig.fstatus).
package kd.bos.orm.datasync;

public enum ConfigureItemStatus {
    prepare, prepareError, working, suspend, stopped;

    public String getName() {
        return name();
    }

    /** The status of the given name; null when unknown or null. */
    public static ConfigureItemStatus getStatus(String name) {
        if (name == null) {
            return null;
        }
        for (ConfigureItemStatus s : values()) {
            if (s.name().equals(name.trim())) {
                return s;
            }
        }
        return null;
    }
}
