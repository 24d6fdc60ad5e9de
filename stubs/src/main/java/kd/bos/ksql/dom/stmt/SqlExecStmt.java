// Stand-in for the platform's KSQL statement tree: the EXEC statement type.
package kd.bos.ksql.dom.stmt;

public class SqlExecStmt extends SqlStmt {

    private static final long serialVersionUID = 1L;
}
