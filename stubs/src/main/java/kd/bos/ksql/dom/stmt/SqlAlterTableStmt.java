// Stand-in for the platform's KSQL statement tree: the ALTER TABLE statement type.
package kd.bos.ksql.dom.stmt;

public class SqlAlterTableStmt extends SqlStmt {

    private static final long serialVersionUID = 1L;
}
