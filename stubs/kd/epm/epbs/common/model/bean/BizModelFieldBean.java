// Stand-in for the EPM base module's BizModelFieldBean: a field of a business model (an entry of emr_bizmodel.fields).
package kd.epm.epbs.common.model.bean;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class BizModelFieldBean implements IBizModelDim {

    private final EpbsModelCache modelCache;
    private final Long id;
    private final String number;
    private final String name;
    private final String dbFieldName;
    private final Long dimensionId;
    private final MDDimTypeEnum mdDimType;
    private final BizModelErDataTypeEnum dataType;
    private final boolean mustInput;
    private final boolean unique;
    private final boolean fromDomain;
    private final RelationTypeEnum relationType;
    private final String relationEntity;
    private final boolean enable;

    /** A field read from a row of emr_bizmodel.fields, within its model. */
    public BizModelFieldBean(EpbsModelCache modelCache, DynamicObject row) {
        this.modelCache = modelCache;
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        String dbField = row.getString("dbfield");
        this.dbFieldName = (dbField.isEmpty() ? "f" + number : dbField).toLowerCase();
        this.dimensionId = row.getLong("dimension");
        this.mdDimType = MDDimTypeEnum.getByType(row.getString("mddimtype"));
        this.dataType = BizModelErDataTypeEnum.getByNumber(row.getString("datatype"));
        this.mustInput = row.getBoolean("mustinput");
        // part of a row's key: the dimensions, and extended fields stored as unique
        this.unique = mdDimType == MDDimTypeEnum.NORMAL || row.getBoolean("isunique");
        this.fromDomain = row.getBoolean("isfromdomain");
        this.relationType = RelationTypeEnum.getByCode(row.getString("relationtype"));
        this.relationEntity = row.getString("relationentity");
        this.enable = row.get("enable") == null || row.getBoolean("enable");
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

    @Override
    public String getDbFieldName() {
        return dbFieldName;
    }

    @Override
    public MDDimTypeEnum getMdDimType() {
        return mdDimType;
    }

    @Override
    public BizModelErDataTypeEnum getDataType() {
        return dataType;
    }

    @Override
    public boolean getMustInput() {
        return mustInput;
    }

    /** Whether the field is part of the key of the model's rows. */
    public boolean isUnique() {
        return unique;
    }

    @Override
    public boolean isFromDomain() {
        return fromDomain;
    }

    @Override
    public Long getDimensionId() {
        return dimensionId;
    }

    @Override
    public DimTypeEnum getDimType() {
        DimensionBean dim = modelCache.getDimensionById(dimensionId);
        return dim == null ? null : dim.getDimType().getDimTypeEnum();
    }

    @Override
    public MemberBean getMember(String memberNumber) {
        DimensionBean dim = modelCache.getDimensionById(dimensionId);
        return dim == null ? null : EpbsMemberCache.load(modelCache.getModel().getId(), dim).getMember(memberNumber);
    }

    /** Whether the field is in use (fields are enabled unless stored otherwise). */
    public boolean getEnable() {
        return enable;
    }

    public boolean isMetric() {
        return mdDimType == MDDimTypeEnum.MEASURE;
    }

    /** Whether the values are decimals (numbers, amounts, ratios). */
    public boolean isDecimal() {
        return dataType == BizModelErDataTypeEnum.NUMBER || dataType == BizModelErDataTypeEnum.CURRENCY
                || dataType == BizModelErDataTypeEnum.RATIO;
    }

    public RelationTypeEnum getRelationType() {
        return relationType;
    }

    /** The numbers of the base data an extended field refers to. */
    public Set<String> getBaseDataMembersSet() {
        Set<String> numbers = new LinkedHashSet<>();
        if (relationType == RelationTypeEnum.BASICDATA && !relationEntity.isEmpty()) {
            QueryServiceHelper.query(relationEntity, "number", new QFilter[0])
                    .forEach(row -> numbers.add(row.getString("number")));
        }
        return numbers;
    }
}
