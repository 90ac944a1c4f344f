/*
 * Builds a by-table query request for the check module on top of BizTableRequest and keeps its own
 * list of select fields. buildSelectField takes explicit field names. When none are given and
 * allIfEmpty is set, it instead reads every column of the table through the stored database route,
 * and each name becomes a select field aliased to itself. addSelectField appends to the local list
 * and pushes a fresh copy of the whole list to the parent with setSelects.
 */
package kd.epm.epdm.business.check.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

/**
 * 核对模块按表查询的请求：维护查询字段列表，未指定字段时可取表的全部字段
 */
public class EpmlCheckBizTableRequest extends BizTableRequest {

    private static final long serialVersionUID = 1L;

    /**
     * Kept here as well as passed to super, because buildSelectField needs the table name and
     * route key to read column metadata.
     */
    private final String tableName;
    private final String dbRouteKey;
    private final List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(16);

    public EpmlCheckBizTableRequest(String tableName, String dbRoute, String link) {
        super(tableName, dbRoute, link);
        this.tableName = tableName;
        this.dbRouteKey = dbRoute;
    }

    /**
     * 按字段名构建查询字段
     *
     * @param fields   字段名，为空时按 allIfEmpty 决定是否取全部字段
     * @param allIfEmpty 未指定字段时取表的全部字段
     */
    public void buildSelectField(Collection<String> fields, boolean allIfEmpty) {
        List<String> names = new ArrayList<>(16);
        if (fields != null && !fields.isEmpty()) {
            names.addAll(fields);
        } else if (allIfEmpty) {
            // Column names read from the table are lowercased; explicitly passed names are used
            // exactly as given.
            for (FieldInfo fieldInfo : DIIntegrationUtil.getFieldInfo(DBRoute.of(dbRouteKey), tableName)) {
                names.add(fieldInfo.getFieldName().toLowerCase());
            }
        }
        // With no fields and allIfEmpty false, names stays empty and the request's selects are
        // left untouched.
        for (String name : names) {
            addSelectField(new BizDataModelRequest.SelectField(name, name));
        }
    }

    public void addSelectField(BizDataModelRequest.SelectField selectField) {
        selectFields.add(selectField);
        // A copy is handed over, so later additions to selectFields do not alter a list the parent
        // already holds. Each call resends the full list.
        setSelects(new ArrayList<>(selectFields));
    }
}
