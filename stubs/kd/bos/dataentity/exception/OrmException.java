// Stand-in for the Cosmic platform's OrmException: an error raised by the ORM.
package kd.bos.dataentity.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class OrmException extends KDException {
    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(new ErrorCode("bos.orm", message));
    }

    public OrmException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
