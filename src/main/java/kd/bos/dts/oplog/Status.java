package kd.bos.dts.oplog;

import java.util.function.Function;

/**
 * Fixed English status texts for the operation log.
 */
public class Status {
    /**
     * Each text goes through an identity function, so every constant equals its literal. They are
     * set once at class initialization.
     */
    public static final String submit_sync_task = getStaticContent("Submit initial synchronization task", (content -> {return content;}));
    public static final String accept_sync_task = getStaticContent("Accept initial synchronization task", (content -> {return content;}));
    public static final String begin_sync_task = getStaticContent("Start initial synchronization task", (content -> {return content;}));
    public static final String operate_change_sync_task = getStaticContent("Inconsistency operateType from beginning to end", (content -> {return content;}));
    public static final String begin_have_finish_sync_task = getStaticContent("Start synchronization: Initial synchronization is complete, normal synchronization in progress", (content -> {return content;}));
    public static final String end_sync_task = getStaticContent("Complete initial synchronization task, normal synchronization in progress", (content -> {return content;}));
    public static final String end_delete_sync_task = getStaticContent("Complete synchronization task, the synchronization task has been deleted", (content -> {return content;}));
    public static final String have_sync_initdata = getStaticContent("Initial synchronization import completed", (content -> {return content;}));
    public static final String have_sync_send_initdata = getStaticContent("Initial synchronization send completed", (content -> {return content;}));
    public static final String have_write_initdata = getStaticContent("Written to target database", (content -> {return content;}));
    public static final String end_write_task = getStaticContent("Complete writing to target database, normal synchronization in progress", (content -> {return content;}));

    /**
     * Returns whatever the function makes of the content.
     */
    private static String getStaticContent(String content, Function<String, String> function){
        return function.apply(content);
    };
}
