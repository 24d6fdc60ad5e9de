package kd.bos.dts.ksql.stmt;

/**
 * Changes of a KSQL if statement: the keys are synced again.
 */
public class DtsIfStmtHandler extends DtsStmtHandler {
}
