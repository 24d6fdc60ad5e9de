// Stand-in for the platform's KSQL statement tree: the DELETE statement type.
package kd.bos.ksql.dom.stmt;

public class SqlDeleteStmt extends SqlStmt {

    private static final long serialVersionUID = 1L;
}
