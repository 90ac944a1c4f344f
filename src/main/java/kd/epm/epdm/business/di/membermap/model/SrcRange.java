/*
 * Serializable node in a member mapping scheme's source range tree: identity, localized name,
 * parent node, owning scheme, label, preset and folder flags, mapping type, version and version
 * group, model, the source model with its fields, a comma-separated field string and display text.
 * The three convenience getters at the end read through srcmodel and fall back to null or 0 when
 * it is absent, so callers need not check it first.
 */
package kd.epm.epdm.business.di.membermap.model;

import java.io.Serializable;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 成员映射的来源范围节点：来源模型与字段，按版本保存
 */
public class SrcRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private LocaleString name;
    /**
     * Parent node id, a Long so it can be null.
     */
    private Long parent;
    private Long membermap;
    private String label;
    private boolean ispreset;
    // 映射类型，见 DimMappTypeEnum
    private String type;
    private boolean isfolder;
    /**
     * Primitive, so it reads 0 until set.
     */
    private int version;
    private Long versionGroup;
    private Long model;
    // 来源模型
    private ModelInfo srcmodel;
    // 来源字段（逗号分隔）
    private String srcFields;
    // 展示文本
    private String text;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Long getMembermap() {
        return membermap;
    }

    public void setMembermap(Long membermap) {
        this.membermap = membermap;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean getIspreset() {
        return ispreset;
    }

    public void setIspreset(boolean ispreset) {
        this.ispreset = ispreset;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getIsfolder() {
        return isfolder;
    }

    public void setIsfolder(boolean isfolder) {
        this.isfolder = isfolder;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Long getVersionGroup() {
        return versionGroup;
    }

    public void setVersionGroup(Long versionGroup) {
        this.versionGroup = versionGroup;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public ModelInfo getSrcmodel() {
        return srcmodel;
    }

    public void setSrcmodel(ModelInfo srcmodel) {
        this.srcmodel = srcmodel;
    }

    public String getSrcFields() {
        return srcFields;
    }

    public void setSrcFields(String srcFields) {
        this.srcFields = srcFields;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSrcmodeltype() {
        // Null when there is no source model.
        return srcmodel == null ? null : srcmodel.getModeltype();
    }

    public long getSrcmodelId() {
        // Returns 0 when there is no source model, so 0 covers both a missing source model and one
        // whose id was never set.
        return srcmodel == null ? 0L : srcmodel.getModelid();
    }

    /**
     * 来源模型中参与映射的字段
     */
    public List<String> getSrcfield() {
        // Reads the list from srcmodel, not from srcFields; the two are separate fields and
        // nothing in this class keeps them in step.
        return srcmodel == null ? null : srcmodel.getFields();
    }

}
