// Stand-in for the platform's sync destination types: only full-text is known here.
package kd.bos.orm.datasync;

public enum DestinationType {
    fulltext("fulltext");

    private final String name;

    DestinationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of the given name (case-insensitive); null when unknown or null. */
    public static DestinationType getType(String name) {
        if (name == null) {
            return null;
        }
        for (DestinationType t : values()) {
            if (t.name.equalsIgnoreCase(name.trim())) {
                return t;
            }
        }
        return null;
    }
}
