// Stand-in for the EPBS base module's EpbsDBException: a database operation of a data model failed.
package kd.epm.epbs.common.database;

import kd.bos.exception.KDBizException;

public class EpbsDBException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public EpbsDBException(String message) {
        super(message);
    }
}
