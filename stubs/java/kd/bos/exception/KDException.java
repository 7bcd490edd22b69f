/*
 * Stand-in for the host platform's KDException: an error code with its message arguments. A
 * Throwable given as the last argument becomes the cause.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        this(args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getCode() + ": " + MessageFormat.format(errorCode.getMessage(),
                args == null || args.length == 0 ? new Object[]{""} : args), cause);
    }
}
