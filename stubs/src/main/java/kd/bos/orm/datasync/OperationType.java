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
}
