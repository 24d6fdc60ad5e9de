/*
 * Fixed English messages for the stages of an initial synchronization task. They run from
 * submission and acceptance, through import, send and write to the target database, to the switch
 * to normal synchronization or deletion. They carry no behavior, and one reports an operation type
 * that changed between the start and the end.
 */
package kd.bos.dts.oplog;

public class Status {
    public static final String submit_sync_task = "Submit initial synchronization task";
    public static final String accept_sync_task = "Accept initial synchronization task";
    public static final String begin_sync_task = "Start initial synchronization task";
    public static final String operate_change_sync_task = "Inconsistency operateType from beginning to end";
    public static final String begin_have_finish_sync_task = "Start synchronization: Initial synchronization is complete, normal synchronization in progress";
    public static final String end_sync_task = "Complete initial synchronization task, normal synchronization in progress";
    public static final String end_delete_sync_task = "Complete synchronization task, the synchronization task has been deleted";
    public static final String have_sync_initdata = "Initial synchronization import completed";
    public static final String have_sync_send_initdata = "Initial synchronization send completed";
    public static final String have_write_initdata = "Written to target database";
    public static final String end_write_task = "Complete writing to target database, normal synchronization in progress";
}
