/*
 * Import-specific business exception with no extra state; each constructor passes a plain message,
 * an error code with format arguments, or a cause with an error code straight to KDBizException.
 */
package kd.epm.epdm.business.importscheme;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * @Description 导入异常
 */
public class EPDMImportException extends KDBizException {
    public EPDMImportException(String message) {
        super(message);
    }

    public EPDMImportException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public EPDMImportException(Throwable t, ErrorCode errorCode, Object... args) {
        super(t, errorCode, args);
    }
}
