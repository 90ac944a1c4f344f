/*
 * Message notice for a data flow. It holds a data model, a user expression, a header, content and
 * a map of users. Jackson writes them as data_model, ierp_user_expr, header, content and
 * ierp_users. Every field starts as null and has no validation.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.epm.epdm.business.etl.vo.iscx.Base;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据流执行成功/失败时的消息通知
 */
public class Notice extends Base {

    private static final long serialVersionUID = 1L;

    @JsonProperty("data_model")
    private String dataModel;
    @JsonProperty("ierp_user_expr")
    private String userExpr;
    private String header;
    private String content;
    @JsonProperty("ierp_users")
    private Map<String, String> users;

    public Notice(CatalogEnum catalog) {
        super(catalog);
    }

    public String getDataModel() {
        return dataModel;
    }

    public void setDataModel(String dataModel) {
        this.dataModel = dataModel;
    }

    public String getUserExpr() {
        return userExpr;
    }

    public void setUserExpr(String userExpr) {
        this.userExpr = userExpr;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getUsers() {
        return users;
    }

    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

}
