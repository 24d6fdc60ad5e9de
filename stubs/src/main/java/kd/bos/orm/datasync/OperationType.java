// Stand-in for the platform's data operation types of a captured change.
package kd.bos.orm.datasync;

public enum OperationType {
    INSERT("insert"), UPDATE("update"), DELETE("delete");

    private final String name;

    OperationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of the given name (case-insensitive); null when unknown or null. */
    public static OperationType getType(String name) {
        if (name == null) {
            return null;
        }
        for (OperationType t : values()) {
            if (t.name.equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return null;
    }
}
