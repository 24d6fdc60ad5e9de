// Stand-in for the platform's KSQL statement tree: the INSERT statement type.
package kd.bos.ksql.dom.stmt;

public class SqlInsertStmt extends SqlStmt {

    private static final long serialVersionUID = 1L;
}
