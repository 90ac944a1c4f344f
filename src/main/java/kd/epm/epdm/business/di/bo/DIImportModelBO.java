/*
 * Mutable bean for the import mode of an integration scheme. It carries the mode code, the
 * other-dimension setting, the model and business model ids, the force-clear flag, the app,
 * creator data and the clearing ranges for other dimensions. It holds values only.
 */
package kd.epm.epdm.business.di.bo;

import java.util.Date;
import java.util.List;

/**
 * 集成导入模式：追加或替换，以及替换时的清数维度配置
 */
public class DIImportModelBO {

    private String number;
    private String name;
    // 导入方式
    private String importmode;
    // 其他维度
    private String otherdim;
    /**
     * model and busmodel are boxed Long ids and stay null until set.
     */
    private Long model;
    private Long busmodel;
    // 强制清数
    private Boolean forceclear;
    private String app;
    private Long creator;
    private Date createdate;
    // 其他维度的清数范围
    private List<DIImportModelOtherBO> otherList;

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

    public String getImportmode() {
        return importmode;
    }

    public void setImportmode(String importmode) {
        this.importmode = importmode;
    }

    public String getOtherdim() {
        return otherdim;
    }

    public void setOtherdim(String otherdim) {
        this.otherdim = otherdim;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getBusmodel() {
        return busmodel;
    }

    public void setBusmodel(Long busmodel) {
        this.busmodel = busmodel;
    }

    /**
     * forceclear is a boxed Boolean, null until set, so callers must handle null before unboxing.
     */
    public Boolean getForceclear() {
        return forceclear;
    }

    public void setForceclear(Boolean forceclear) {
        this.forceclear = forceclear;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    /**
     * otherList has no initial value, so this returns null until setOtherList is called; callers
     * must check before iterating, unlike the list fields of the mapping beans that start empty.
     */
    public List<DIImportModelOtherBO> getOtherList() {
        return otherList;
    }

    public void setOtherList(List<DIImportModelOtherBO> otherList) {
        this.otherList = otherList;
    }

}
