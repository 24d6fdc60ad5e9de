package kd.bos.dts.ksql.stmt;

/**
 * Changes of a KSQL alter table statement: the keys are synced again.
 */
public class DtsAlterTableStmtHandler extends DtsStmtHandler {
}
