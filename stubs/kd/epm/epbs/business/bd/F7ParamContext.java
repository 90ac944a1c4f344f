// Stand-in for the EPBS base data F7 (picker) context: the app asking and the model entity whose records the picker offers.
package kd.epm.epbs.business.bd;

import java.io.Serializable;

public class F7ParamContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private String srcAppNum;
    private String modelEntityNumber;

    public String getSrcAppNum() {
        return srcAppNum;
    }

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    public String getModelEntityNumber() {
        return modelEntityNumber;
    }

    public void setModelEntityNumber(String modelEntityNumber) {
        this.modelEntityNumber = modelEntityNumber;
    }
}
