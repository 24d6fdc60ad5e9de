package kd.bos.dts.ksql.stmt;

/**
 * Changes of a KSQL exec statement: the keys are synced again.
 */
public class DtsExecStmtHandler extends DtsStmtHandler {
}
