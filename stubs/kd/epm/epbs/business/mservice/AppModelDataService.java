// Host-internal (no vendor counterpart): the work behind the other apps' AppBizService stand-ins (kd.fi.bcm, kd.epm.eb,
// kd.epm.emr, kd.epm.bgmd), done on the stand-in's model store (epbs_model, epbs_dimension, epbs_member, emr_bizmodel)
// and the models' cube tables (RdOlapStore).
package kd.epm.epbs.business.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.olap.api.QueryOlapScopeParma;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.business.relation.RdOlapStore;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AppModelDataService implements IAppBizService {

    @Override
    public EpbsOperationResult<Object> queryOlapDatas(String modelNum, QueryOlapDataParam params) {
        Long modelId = modelId(modelNum);
        if (modelId == null) {
            return EpbsOperationResult.fail("004", "model not found: " + modelNum);
        }
        Long bizModelId = params == null ? null : bizModelId(params.getBizModelNumber());
        Map<String, Collection<?>> include = new HashMap<>();
        if (params != null && params.getFilters() != null) {
            for (QueryOlapScopeParma scope : params.getFilters()) {
                Object v = scope.getVal();
                include.put(scope.getDim(), v instanceof Collection ? (Collection<?>) v : java.util.Collections.singletonList(v));
            }
        }
        List<Map<String, Object>> rows = RdOlapStore.query(modelId, bizModelId, null, include, null);
        List<String> dims = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (!rows.isEmpty()) {
            for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
                (e.getValue() instanceof BigDecimal || RdOlapStore.MONEY.equalsIgnoreCase(e.getKey()) ? values : dims).add(e.getKey());
            }
        }
        List<List<Object>> datas = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            List<Object> r = new ArrayList<>();
            dims.forEach(d -> r.add(row.get(d) == null ? null : row.get(d).toString()));
            values.forEach(v -> r.add(row.get(v)));
            datas.add(r);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("dimension", dims);
        result.put("datas", datas);
        return EpbsOperationResult.success(result);
    }

    @Override
    public EpbsOperationResult<Object> queryDims(DimQueryParamApi param) {
        Long modelId = modelId(param.getModelShowNumber());
        if (modelId == null) {
            return EpbsOperationResult.fail("004", "model not found: " + param.getModelShowNumber());
        }
        List<Map<String, Object>> dims = new ArrayList<>();
        BizModelBean bizModel = RdOlapStore.bizModel(modelId, bizModelId(param.getBizModelNumber()));
        if (bizModel != null) {
            for (IBizModelDim f : bizModel.getBizModelDimCollection()) {
                dims.add(dim(f.getId(), f.getNumber(), f.getNameString(), f.getMdDimType() == null ? "1" : f.getMdDimType().getType()));
            }
        } else {
            for (DynamicObject d : QueryServiceHelper.query("epbs_dimension", "id,number,name",
                    new QFilter[]{new QFilter("model", "=", modelId)})) {
                dims.add(dim(d.getLong("id"), d.getString("number"), d.getString("name"), MDDimTypeEnum.NORMAL.getType()));
            }
        }
        return EpbsOperationResult.success(dims);
    }

    private static Map<String, Object> dim(Long id, String number, String name, String mdDimType) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("number", number);
        m.put("name", name);
        m.put("mdDimType", mdDimType);
        return m;
    }

    @Override
    public EpbsOperationResult<Map<Long, Map<String, Object>>> getAllDimenNumberByModel(Long modelId, Long bizModelId) {
        BizModelBean bizModel = RdOlapStore.bizModel(modelId, bizModelId);
        Set<Long> used = bizModel == null ? null : bizModel.getDimensions();
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject d : QueryServiceHelper.query("epbs_dimension", "id,number,name,dimtype",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            if (used != null && !used.isEmpty() && !used.contains(d.getLong("id"))) {
                continue;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", d.getLong("id"));
            m.put("number", d.getString("number"));
            m.put("name", d.getString("name"));
            m.put("dimtype", d.getString("dimtype"));
            result.put(d.getLong("id"), m);
        }
        return EpbsOperationResult.success(result);
    }

    @Override
    public EpbsOperationResult<Map<String, Object>> getExtModelInfoById(Long bizModelId) {
        DynamicObject row = QueryServiceHelper.queryOne("emr_bizmodel", "id,number,name,cubenumber",
                new QFilter[]{new QFilter("id", "=", bizModelId)});
        if (row == null) {
            return EpbsOperationResult.fail("004", "business model not found: " + bizModelId);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("id", row.getLong("id"));
        m.put("number", row.getString("number"));
        m.put("name", row.getString("name"));
        m.put("cube", row.getString("cubenumber"));
        return EpbsOperationResult.success(m);
    }

    @Override
    public EpbsOperationResult<Map<String, Object>> getDataSetInfoById(Long bizModelId) {
        return getExtModelInfoById(bizModelId);
    }

    @Override
    public EpbsOperationResult<Map<String, Object>> findMemberByNumber(Long modelId, Long bizModelId, String dimNumber, String memberNumber) {
        EpbsMemberCache members = EpbsMemberCacheHelper.get(modelId, dimNumber);
        MemberBean member = members == null ? null : members.getMember(memberNumber);
        if (member == null) {
            return EpbsOperationResult.success(null);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("id", member.getId());
        m.put("number", member.getNumber());
        m.put("name", member.getNameString());
        return EpbsOperationResult.success(m);
    }

    @Override
    public EpbsOperationResult<Map<String, Map<String, Object>>> getAllDimenExByExModel(Long modelId, Long bizModelId) {
        BizModelBean bizModel = RdOlapStore.bizModel(modelId, bizModelId);
        if (bizModel == null) {
            return EpbsOperationResult.fail("004", "business model not found: " + bizModelId);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (IBizModelDim f : bizModel.getBizModelDimCollection()) {
            Map<String, Object> m = new HashMap<>();
            m.put("id", f.getId());
            m.put("number", f.getNumber());
            m.put("name", f.getNameString());
            m.put("mdDimType", f.getMdDimType());
            m.put("dataType", f.getDataType());
            m.put("mustInput", f.getMustInput());
            m.put("isUnique", f instanceof BizModelFieldBean ? ((BizModelFieldBean) f).isUnique() : f.getMdDimType() == MDDimTypeEnum.NORMAL);
            if (f.getMdDimType() == MDDimTypeEnum.EXDEND && f instanceof BizModelFieldBean
                    && ((BizModelFieldBean) f).getRelationType() != RelationTypeEnum.BASICDATA) {
                m.put("extButNotBase", true);
            }
            result.put(f.getNumber(), m);
        }
        return EpbsOperationResult.success(result);
    }

    @Override
    public EpbsOperationResult<Map<String, Map<String, Object>>> getDimFieldMap(Long modelId, Set<String> properties) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (DynamicObject d : BusinessDataServiceHelper.load("epbs_dimension", "id,number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            Map<String, Object> m = new HashMap<>();
            for (String p : properties) {
                m.put(p, d.getDataEntityType().getProperties().containsKey(p) ? d.get(p) : null);
            }
            result.put(d.getString("number"), m);
        }
        return EpbsOperationResult.success(result);
    }

    @Override
    public EpbsOperationResult<Map<String, Set<String>>> getNumOrDataExtMembers(Long modelId, Long bizModelId) {
        Map<String, Set<String>> result = new HashMap<>();
        result.put("number", new LinkedHashSet<>());
        result.put("date", new LinkedHashSet<>());
        BizModelBean bizModel = RdOlapStore.bizModel(modelId, bizModelId);
        if (bizModel != null) {
            for (IBizModelDim f : bizModel.getBizModelDimCollection()) {
                if (f.getMdDimType() != MDDimTypeEnum.EXDEND || f.getDataType() == null) {
                    continue;
                }
                String type = f.getDataType().name().toUpperCase(Locale.ROOT);
                if (f.getDataType() == BizModelErDataTypeEnum.NUMBER || type.contains("INT") || type.contains("LONG")) {
                    result.get("number").add(f.getNumber());
                } else if (type.contains("DATE")) {
                    result.get("date").add(f.getNumber());
                }
            }
        }
        return EpbsOperationResult.success(result);
    }

    @Override
    public EpbsOperationResult<Map<String, String>> clearModelData(CleanDataContext context) {
        Map<String, String> errors = new LinkedHashMap<>();
        Map<String, Collection<?>> include = new LinkedHashMap<>();
        context.getDimMemScopes().forEach((dim, scopes) -> {
            if (context.getIgnoreDimFields().contains(dim) || scopes == null || scopes.isEmpty()) {
                return;
            }
            Set<String> numbers = new LinkedHashSet<>();
            EpbsMemberCache members = EpbsMemberCacheHelper.get(context.getModelId(), dim);
            for (MemberScope scope : scopes) {
                MemberBean m = members == null || !scope.isMember() ? null : members.getMember(scope.getNumber());
                RangeEnum range = m == null ? null : RangeEnum.getRangeByVal(scope.getScope());
                if (range == null) {
                    numbers.add(scope.getNumber());
                } else {
                    members.getMembers(m.getId(), range).forEach(x -> numbers.add(x.getNumber()));
                }
            }
            include.put(dim, numbers);
        });
        String table = RdOlapStore.table(context.getModelId(), context.getBizModelId());
        Set<String> columns = RdOlapStore.columns(table);
        if (columns == null) {
            return EpbsOperationResult.success(errors);
        }
        include.keySet().stream().filter(d -> !columns.contains(d.toLowerCase(Locale.ROOT)))
                .forEach(d -> errors.put(d, "no such dimension in the model's data"));
        if (context.getQFilter() == null) {
            RdOlapStore.delete(table, include);
        } else {
            List<Object> params = new ArrayList<>();
            StringBuilder where = new StringBuilder(" where (").append(context.getQFilter()).append(')');
            include.forEach((dim, values) -> {
                if (!values.isEmpty() && columns.contains(dim.toLowerCase(Locale.ROOT))) {
                    where.append(" and ").append(RdOlapStore.quote(dim)).append(" in (");
                    int i = 0;
                    for (Object v : values) {
                        where.append(i++ == 0 ? "?" : ",?");
                        params.add(v);
                    }
                    where.append(')');
                }
            });
            DB.execute(RdOlapStore.route(), "delete from " + table + where, params.toArray());
        }
        return EpbsOperationResult.success(errors);
    }

    @Override
    public EpbsOperationResult<Object> publishDIMessage(String message) {
        return EpbsOperationResult.success(MQCommonPublisher.publishDIDataIntegrationBat(message));
    }

    private static Long modelId(String number) {
        if (number == null) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("epbs_model", "id,number,shownumber", new QFilter[0]);
        for (DynamicObject r : rows) {
            if (number.equals(r.getString("number")) || number.equals(r.getString("shownumber"))) {
                return r.getLong("id");
            }
        }
        return null;
    }

    private static Long bizModelId(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("emr_bizmodel", "id", new QFilter[]{new QFilter("number", "=", number)});
        return row == null ? null : row.getLong("id");
    }
}
