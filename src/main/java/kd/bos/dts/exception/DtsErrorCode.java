/*
 * Holds the DTS error codes; each message's {0} is filled with the argument given to the
 * KDException, as the factories do with "destination " plus the type.
 */
package kd.bos.dts.exception;

import kd.bos.exception.ErrorCode;

/**
 * Error codes raised by the DTS module.
 */
public class DtsErrorCode {

	public static final ErrorCode unsupport = new ErrorCode("bos.dts.unsupport", "unsupported: {0}");

	public static final ErrorCode cannotbenull = new ErrorCode("bos.dts.cannotbenull", "{0} can not be null");

	public static final ErrorCode ioError = new ErrorCode("bos.dts.ioError", "io error: {0}");

	public static final ErrorCode exectueDBError = new ErrorCode("bos.dts.exectueDBError", "execute db error: {0}");
}
