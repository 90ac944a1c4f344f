/*
 * Data load node that holds a data action, a batch size and result fields, written as data_action,
 * batch_size and result_fields.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.epm.epdm.business.etl.vo.iscx.field.ResultField;
import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据加载节点：按动作(保存/更新/清空)批量写入目标表
 */
public class TableAction extends DataLoad {

    private static final long serialVersionUID = 1L;

    @JsonProperty("data_action")
    private String dataAction;
    /**
     * A primitive int, so it is 0 until set; no range is enforced here.
     */
    @JsonProperty("batch_size")
    private int batchSize;
    @JsonProperty("result_fields")
    private List<ResultField> resultFields;

    public TableAction(CatalogEnum catalog) {
        super(catalog);
    }

    public String getDataAction() {
        return dataAction;
    }

    public void setDataAction(String dataAction) {
        this.dataAction = dataAction;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public List<ResultField> getResultFields() {
        return resultFields;
    }

    public void setResultFields(List<ResultField> resultFields) {
        this.resultFields = resultFields;
    }

}
