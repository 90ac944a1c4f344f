/*
 * Abstract base for the objects sent in an integration data-flow request, written to JSON by
 * Jackson. It carries id, number, name, remark, source app and catalog. The catalogType passed to
 * the constructor is fixed for the object's lifetime, and getCatalog derives the catalog from it
 * unless one was set explicitly. step and catalogType are kept out of the JSON.
 */
package kd.epm.epdm.business.etl.vo.iscx;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import kd.epm.epdm.business.etl.vo.iscx.flow.CatalogEnum;

/**
 * 集成数据流请求中各对象的公共属性：标识、编码、名称、所属分类与来源应用
 */
public abstract class Base implements IBase {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String remark;
    /**
     * Written to JSON under the key source_app.
     */
    @JsonProperty("source_app")
    private String sourceApp;
    private String catalog;
    // 节点在数据流中的执行顺序
    @JsonIgnore
    private int step;
    /**
     * Final and set only by the constructor; it may be null, in which case getCatalog returns
     * whatever setCatalog stored.
     */
    @JsonIgnore
    private final CatalogEnum catalogType;

    public Base(CatalogEnum catalogType) {
        this.catalogType = catalogType;
    }

    /**
     * The getter is also ignored so that Jackson does not emit catalogType through it.
     */
    @JsonIgnore
    public CatalogEnum getCatalogType() {
        return catalogType;
    }

    /**
     * 集成分类id，取自分类编码
     */
    public String getCatalog() {
        // An explicitly set catalog wins; otherwise the value from catalogType is cached on the
        // first call. setCatalog(null) therefore makes the next call derive it again.
        if (catalog == null && catalogType != null) {
            catalog = catalogType.getCatalog();
        }
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    @JsonIgnore
    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
