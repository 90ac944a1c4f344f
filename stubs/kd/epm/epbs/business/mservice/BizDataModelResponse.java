// Stand-in for the EPBS business model query response: code, message, the result rows, the pager with the total and the stream session.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;

public class BizDataModelResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;
    private transient BizResultDataSet data;
    private BizDataModelRequest.Pager pager;
    private String session;

    public BizDataModelResponse(int code, String message) {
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

    public BizResultDataSet getData() {
        return data;
    }

    public void setData(BizResultDataSet data) {
        this.data = data;
    }

    public BizDataModelRequest.Pager getPager() {
        return pager;
    }

    public void setPager(BizDataModelRequest.Pager pager) {
        this.pager = pager;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
