// Stand-in for the platform's KSQL statement tree: the UPDATE statement type.
package kd.bos.ksql.dom.stmt;

public class SqlUpdateStmt extends SqlStmt {

    private static final long serialVersionUID = 1L;
}
