/*
 * Abstract node that adds input and output model strings to Node, passing the catalog straight to
 * the parent constructor.
 */
package kd.epm.epdm.business.etl.vo.iscx.node;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 数据流中读写数据的节点：输入、输出数据模型
 */
public abstract class DataBase extends Node {

    private static final long serialVersionUID = 1L;

    private String input;
    private String output;

    public DataBase(CatalogEnum catalog) {
        super(catalog);
    }

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

}
