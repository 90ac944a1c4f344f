/*
 * Business exception for invalid data-integration parameters; it only passes its message on to
 * KDBizException.
 */
package kd.epm.epdm.business.di.exception;

import kd.bos.exception.KDBizException;

/**
 * 数据集成参数不合法
 */
public class InValidateParamIntegrateException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public InValidateParamIntegrateException(String message) {
        super(message);
    }
}
