// Stand-in for the platform's runtime exception: carries an error code; message is "code: formatted message".
package kd.bos.exception;

import java.text.MessageFormat;
import java.util.Arrays;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return Arrays.toString(args);
        }
        String msg = errorCode.getMessage();
        if (msg != null && args != null && args.length > 0) {
            try {
                msg = MessageFormat.format(msg, args);
            } catch (IllegalArgumentException e) {
                msg = msg + " " + Arrays.toString(args);
            }
        }
        return errorCode.getCode() + ": " + msg;
    }
}
