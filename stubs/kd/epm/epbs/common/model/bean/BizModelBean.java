// Stand-in for the EPM base module's BizModelBean: a business model (emr_bizmodel) of a model, with its cube and fields.
package kd.epm.epbs.common.model.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public class BizModelBean implements IBean {

    private final Long id;
    private final String number;
    private final String name;
    private final String cube;
    private final String type;
    private final boolean extMulti;
    private final boolean mddx;
    private final Long dataModelId;
    private final Map<String, IBizModelDim> dims = new LinkedHashMap<>();

    public BizModelBean(DynamicObject row, Collection<? extends IBizModelDim> fields) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.cube = row.getString("cubenumber");
        this.type = row.getString("type");
        this.extMulti = row.getBoolean("isextmulti");
        this.mddx = row.getBoolean("ismddx");
        this.dataModelId = row.getLong("datamodel");
        fields.forEach(f -> dims.put(f.getNumber(), f));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getNameString() {
        return name;
    }

    /** The cube (table) the business model keeps its data in. */
    public String getCube() {
        return cube;
    }

    /** The data model (epdm) built for this business model. */
    public Long getDataModelId() {
        return dataModelId;
    }

    public boolean isExtMultiModel() {
        return BizModelTypeEnum.MUITL.getValue().equals(type) && extMulti;
    }

    public boolean isMultiAndNotExtModel() {
        return BizModelTypeEnum.MUITL.getValue().equals(type) && !extMulti;
    }

    public boolean isUnion() {
        return BizModelTypeEnum.UNION.getValue().equals(type);
    }

    /** Whether the model is queried through MDX (a cube rather than a table). */
    public boolean isMddx() {
        return mddx;
    }

    /** The fields by number, in order. */
    public Map<String, IBizModelDim> getBizModelDimMap() {
        return dims;
    }

    public Collection<IBizModelDim> getBizModelDimCollection() {
        return new ArrayList<>(dims.values());
    }

    public IBizModelDim getBizModelDim(String number) {
        return number == null ? null : dims.get(number);
    }

    public IBizModelDim getBizModelDim(long fieldId) {
        return dims.values().stream().filter(d -> d.getId() == fieldId).findFirst().orElse(null);
    }

    /** The measure fields. */
    public List<BizModelFieldBean> getMetricFields() {
        List<BizModelFieldBean> metrics = new ArrayList<>();
        dims.values().stream().filter(d -> d instanceof BizModelFieldBean && ((BizModelFieldBean) d).isMetric())
                .forEach(d -> metrics.add((BizModelFieldBean) d));
        return metrics;
    }

    /** The ids of the model dimensions the business model's dimension fields use. */
    public Set<Long> getDimensions() {
        Set<Long> ids = new LinkedHashSet<>();
        dims.values().stream()
                .filter(d -> d.getMdDimType() == MDDimTypeEnum.NORMAL && d.getDimensionId() != null && d.getDimensionId() != 0L)
                .forEach(d -> ids.add(d.getDimensionId()));
        return ids;
    }
}
