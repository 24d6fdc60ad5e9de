// Stand-in for the platform's KSQL statement tree: the base statement type.
package kd.bos.ksql.dom.stmt;

import java.io.Serializable;

public class SqlStmt implements Serializable {

    private static final long serialVersionUID = 1L;
}
