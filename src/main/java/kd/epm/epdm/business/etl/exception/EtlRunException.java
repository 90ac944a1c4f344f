/*
 * Exception type for ETL run failures; it passes the given message unchanged to KDBizException.
 */
package kd.epm.epdm.business.etl.exception;

import kd.bos.exception.KDBizException;

/**
 * ETL执行相关异常
 */
public class EtlRunException extends KDBizException {

    public EtlRunException(String message) {
        super(message);
    }

}
