// Stand-in for the EPBS save response of a business model's data: code, message and the number of rows written.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class BizDataModelCUDResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int code;
    private final String message;
    private int count;

    public BizDataModelCUDResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
