package kd.bos.dts.ksql.stmt;

/**
 * Changes of a KSQL update statement: the keys are synced again.
 */
public class DtsUpdateStmtHandler extends DtsStmtHandler {
}
