// Stand-in for the platform's common error codes used here.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL failed: {0}");

    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltext", "Full-text error: {0}");
}
