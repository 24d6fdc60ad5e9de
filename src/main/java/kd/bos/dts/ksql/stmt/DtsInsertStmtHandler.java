package kd.bos.dts.ksql.stmt;

/**
 * Changes of a KSQL insert statement: the keys are synced again.
 */
public class DtsInsertStmtHandler extends DtsStmtHandler {
}
