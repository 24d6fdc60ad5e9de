// Stand-in for the platform's KSQL statement tree: the IF statement type.
package kd.bos.ksql.dom.stmt;

public class SqlIfStmt extends SqlStmt {

    private static final long serialVersionUID = 1L;
}
