/*
 * Data extraction node that carries an input parameter and lists of query, filter and order
 * fields. Jackson writes these under input_param, query_fields, filter_fields and order_fields.
 * Input and output come from DataBase. None of the lists has a default, so each stays null until
 * its setter is called.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.FilterField;
import kd.epm.epdm.business.etl.vo.iscx.field.OrderField;
import kd.epm.epdm.business.etl.vo.iscx.field.QueryField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据抽取节点：按查询字段、过滤条件与排序从源模型取数
 */
public class DataQuery extends DataBase {

    private static final long serialVersionUID = 1L;

    /**
     * An InputParam is itself a Base, so it carries its own catalog apart from this node's
     * catalog.
     */
    @JsonProperty("input_param")
    private InputParam param;
    @JsonProperty("query_fields")
    private List<QueryField> queryFields;
    @JsonProperty("filter_fields")
    private List<FilterField> filterFields;
    @JsonProperty("order_fields")
    private List<OrderField> orderFields;

    public DataQuery(CatalogEnum catalog) {
        super(catalog);
    }

    public InputParam getParam() {
        return param;
    }

    public void setParam(InputParam param) {
        this.param = param;
    }

    public List<QueryField> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<QueryField> queryFields) {
        this.queryFields = queryFields;
    }

    public List<FilterField> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(List<FilterField> filterFields) {
        this.filterFields = filterFields;
    }

    public List<OrderField> getOrderFields() {
        return orderFields;
    }

    public void setOrderFields(List<OrderField> orderFields) {
        this.orderFields = orderFields;
    }

}
