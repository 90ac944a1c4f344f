/*
 * Builds the table requests that read integration staging data for steps step1 to step3, and runs
 * them through DIIntegrationUtil. buildDataSqlBatchBy first fetches only the key column for an
 * execution or batch. buildDataSql then fetches the full column set for a chosen set of ids, and
 * getColumnNames decides that set per step from the scheme found by execute id. A text filter of
 * conditions joined by "and" is turned into QFilter objects by getQFilterByString, with parserList
 * reading the value lists of "in" conditions.
 */
package kd.epm.epdm.business.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epdm.business.di.util.DIIntegrationUtil;

public class DIDataQueryService extends AbstractDIDataQueryService{

    @Override
    public DataSet queryData(BizTableRequest sql) {
        return DIIntegrationUtil.getDataSetByRequest(sql,"queryData");
    }

    @Override
    public BizTableRequest buildDataSqlBatchBy(DBRoute dbRoute, String curStep, String extendsTable, String extendsTableCp, Long executeId,String otherFilter,Map<String,Object> otherParam) {
        String tableName = extendsTableCp;
        if("step1".equals(curStep)){
            tableName = extendsTable;
        }
        String attrStr = DIIntegrationUtil.getPrimaryKeys(dbRoute, tableName).get(0);
        BizTableRequest tableRequest = new BizTableRequest(tableName, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>();
        BizDataModelRequest.SelectField fidnewField = new BizDataModelRequest.SelectField(attrStr.toLowerCase(), attrStr.toLowerCase());
        selects.add(fidnewField);
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fexecuteid", "=", executeId);
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);

        // For step1 the execute-id filter is replaced, not joined, by a batch-number filter, so
        // otherParam must be non-null and carry "batNo" in that step.
        if("step1".equals(curStep)){
            Object batno = otherParam.get("batNo");
            List<QFilter> filtersStep1 = new ArrayList<>();
            QFilter filterStep1 = new QFilter("fbatchno", "=", batno);
            filtersStep1.add(filterStep1);
            tableRequest.setFilters(filtersStep1);
        }
        // Each piece between occurrences of the lowercase text "and" becomes one extra filter
        // appended to the current list. Pieces that fit no known form add 1=1.
        if(StringUtils.isNotEmpty(otherFilter)){
            String[] ands = otherFilter.split("and");
            for(String str :ands){
                QFilter otherQf = getQFilterByString(str);
                tableRequest.getFilters().add(otherQf);
            }
        }
        // The page size is set to Integer.MAX_VALUE so one request returns every matching row.
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return tableRequest;
    }

    /**
     * Parses one condition of the form column operator value, and branch order matters: "not like"
     * is tested before "like" because "like" is its substring. Quoted values lose their first and
     * last character: "fname not like '%ab%'" gives QFilter("fname","not like","%ab%"), "fstatus =
     * 'A'" gives the string "A", and "fid = 5" gives the Long 5. An unquoted non-numeric value
     * makes Long.parseLong throw NumberFormatException.
     */
    protected QFilter getQFilterByString(String str){
        str = str.trim();
        if(StringUtils.isNotEmpty(str)){
            // This column-to-column comparison goes to QFilter.of as text; otherwise the "="
            // branch below would call Long.parseLong("ftraceid") and throw.
            if("fidnew = ftraceid".equals(str)){
                return QFilter.of(str);
            }
            if(str.toLowerCase().contains("not like")){
                String[] not_likes = str.split("(?i)not like");
                not_likes[1] = not_likes[1].trim();
                return new QFilter(not_likes[0].trim(),"not like",not_likes[1].trim().substring(1,not_likes[1].length()-1));
            }
            if(str.toLowerCase().contains("like")){
                String[] likes = str.split("(?i)like");
                likes[1] = likes[1].trim();
                return new QFilter(likes[0].trim(),"like",likes[1].substring(1,likes[1].length()-1));
            }
            if(str.toLowerCase().contains("=")){
                String[] equealStr = str.split("=");
                equealStr[1] = equealStr[1].trim();
                Object value = null;
                if(equealStr[1].startsWith("'")){
                    value = equealStr[1].substring(1,equealStr[1].length()-1);
                } else{
                    value = Long.parseLong(equealStr[1]);
                }
                return new QFilter(equealStr[0].trim(),"=",value);
            }
            if(str.toLowerCase().contains("<>")){
                String[] notequealStr = str.split("<>");
                notequealStr[1] = notequealStr[1].trim();
                Object value = null;
                if(notequealStr[1].startsWith("'")){
                    value = notequealStr[1].substring(1,notequealStr[1].length()-1);
                } else{
                    value = Long.parseLong(notequealStr[1]);
                }
                return new QFilter(notequealStr[0].trim(),"!=",value);
            }
            if(str.toLowerCase().contains("is null")){
                String[] isnullStr = str.split("is null");
                return QFilter.isNull(isnullStr[0].trim());
            }
            if(str.toLowerCase().contains("is not null")){
                String[] isnotnullStr = str.split("is not null");
                return QFilter.isNotNull(isnotnullStr[0].trim());
            }

            // The pattern needs whitespace before "in" and a "(" after it. For "fid in (1,'a')"
            // the split gives "fid" and "(1,'a')", which parserList turns into [1L, "a"]. An empty
            // list becomes 1!=1 so nothing matches.
            if(str.matches("(?s).*\\sin\\s*\\(.*")){
                String[] inStr = str.split("\\s+in\\s*(?=\\()", 2);
                List<Object> valueList = parserList(inStr[1].trim());
                if(valueList.isEmpty()){
                    return QFilter.of("1!=1");
                }
                return new QFilter(inStr[0].trim(),"in",valueList);
            }
        }
        // Blank or unrecognised conditions fall through to 1=1, which leaves the request
        // unrestricted.
        return QFilter.of("1=1");
    }

    /**
     * Returns an empty list unless the text is wrapped in parentheses with something between them,
     * so null and "()" both give []. Quoted items lose their quotes, numeric items become Long,
     * and anything else stays as trimmed text: "( 'x', 7, abc )" gives ["x", 7L, "abc"].
     */
    private List<Object> parserList(String listStr){
        List<Object> list = new ArrayList<>(16);
        if(listStr != null && listStr.length()>2
                && listStr.charAt(0)=='(' && listStr.charAt(listStr.length()-1)==')'){
            String tmp = listStr.substring(1,listStr.length()-1);
            String[] tmpSplit = tmp.split(",");
            for(String column: tmpSplit){
                column = column.trim();
                if(column.length() > 1 && column.startsWith("'") && column.endsWith("'")){
                    list.add(column.substring(1, column.length()-1));
                    continue;
                }
                try{
                    list.add(Long.parseLong(column));
                }catch(Exception e){
                    list.add(column);
                }
            }
        }
        return list;
    }

    @Override
    public BizTableRequest buildDataSql(DBRoute dbRoute, String curStep, String extendsTable, String extendsTableCp, Long executeId, Set<Long> ids,Map<String,Object> otherParam) {
        String tableName = extendsTableCp;
        if("step1".equals(curStep)){
            tableName = extendsTable;
        }
        // Entries of the form "field as alias" are split after lowercasing, so "F_A_S AS F_B_T"
        // selects f_a_s under the name f_b_t. Plain entries use the same name for both.
        List<String> columnNames = getColumnNames(dbRoute,curStep,executeId,tableName,otherParam);
        BizTableRequest tableRequest = new BizTableRequest(tableName, dbRoute.getRouteKey(), null);
        List<BizDataModelRequest.SelectField> selects = new ArrayList<>(16);
        for (String col : columnNames) {
            col = col.toLowerCase();
            String[] split = { col, col };
            if (col.contains(" as ")) {
                split = col.split(" as ");
            }
            BizDataModelRequest.SelectField fidnewField = new BizDataModelRequest.SelectField(split[0].trim(), split[1].trim());
            selects.add(fidnewField);
        }
        List<QFilter> filters = new ArrayList<>();
        QFilter filter = new QFilter("fidnew", "in", ids);
        filters.add(filter);
        tableRequest.setSelects(selects);
        tableRequest.setFilters(filters);

        // In step1 rows are keyed by the table's first primary key, so the fidnew filter is
        // replaced by a filter on that key with the same ids.
        if("step1".equals(curStep)){
            String priKey = DIIntegrationUtil.getPrimaryKeys(dbRoute, tableName).get(0);
            List<QFilter> filtersStep1 = new ArrayList<>();
            QFilter filterStep1 = new QFilter(priKey.toLowerCase(), "in", ids);
            filtersStep1.add(filterStep1);
            tableRequest.setFilters(filtersStep1);
        }
        tableRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return tableRequest;
    }

    @Override
    public List<String> getColumnNames(DBRoute dbRoute, String curStep, Long executeId, String tableName,Map<String,Object> otherParam) {
        if("step1".equals(curStep)){
            return getColumnNamesStep1(dbRoute,executeId,tableName,otherParam);
        }
        else if("step2".equals(curStep)){
            return getColumnNamesStep2(dbRoute,executeId,tableName);
        }
        else if("step3".equals(curStep)){
            return getColumnNamesStep3(dbRoute,executeId,tableName);
        }
        return null;
    }

    /**
     *
     * @param dbRoute 数据库路由
     * @param executeId executeid
     * @param tableName 表名
     * @param otherParam 其他额外的参数
     */
    private List<String> getColumnNamesStep1(DBRoute dbRoute, Long executeId, String tableName, Map<String, Object> otherParam) {
        // Step1 columns are the first list from getFieldListByDimMapping, then the scheme's single
        // metric and text field when set, then the names in the Set under "metric" in otherParam,
        // then the first primary key. distinct keeps the first occurrence of each name and
        // preserves order.
        List<String> columnNames = getColumnNames(dbRoute, tableName);
        DynamicObject scheme = getScheme(executeId);

        List<String> fieldList = (List)getFieldListByDimMapping(columnNames, scheme.getLong("id")).p1;
        String singlemetric = scheme.getString("singlemetric");
        if (!StringUtils.isEmpty(singlemetric)) {
            fieldList.add(singlemetric);
        }
        String textfield = scheme.getString("textfield");
        if (!StringUtils.isEmpty(textfield)) {
            fieldList.add(textfield);
        }
        if(otherParam != null && otherParam.get("metric")!= null){
            for(String str: (Set<String>) otherParam.get("metric")){
                fieldList.add(str);
            }
        }
        List<String> primaryKeys = DIIntegrationUtil.getPrimaryKeys(dbRoute, tableName);
        fieldList.add(primaryKeys.get(0));
        return fieldList.stream().distinct().collect(Collectors.toList());
    }

    /**
     *
     * @param dbRoute 数据库路由
     * @param executeId executeid
     * @param tableName 表名
     */
    protected List<String> getColumnNamesStep3(DBRoute dbRoute, Long executeId, String tableName) {
        // Step3 columns are fidnew, the second mapping list, then summed columns built as "f" +
        // name + "_sum_s", and finally fmsg and folapstatus. For example, single metric "amt"
        // gives "famt_sum_s".
        List<String> columnNames = getColumnNames(dbRoute, tableName);
        DynamicObject scheme = getScheme(executeId);
        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
        List<String> resList = new ArrayList<>();
        resList.add("fidnew");
        resList.addAll((Collection) fieldList.p2);
        String singlemetric = scheme.getString("singlemetric");
        if (!StringUtils.isEmpty(singlemetric)) {
            resList.add("f" + singlemetric + "_sum_s");
        }
        String textfield = scheme.getString("textfield");
        if (!StringUtils.isEmpty(textfield)) {
            resList.add("f" + textfield + "_sum_s");
        }
        resList.add("fmsg");
        resList.add("folapstatus");
        return resList;
    }

    /**
     *
     * @param dbRoute 数据库路由
     * @param executeId executeid
     * @param tableName 表名
     */
    protected List<String> getColumnNamesStep2(DBRoute dbRoute, Long executeId, String tableName) {
        // Step2 columns are fmatchingstatus, the columns "f" + name + "_s" for the single metric
        // and text field, both mapping lists, then fmsg and fidnew.
        List<String> columnNames = getColumnNames(dbRoute, tableName);
        DynamicObject scheme = getScheme(executeId);
        Pair<List<String>, List<String>> fieldList = getFieldListByDimMapping(columnNames, scheme.getLong("id"));
        List<String> resList = new ArrayList<>();
        resList.add("fmatchingstatus");
        String singlemetric = scheme.getString("singlemetric");
        if (!StringUtils.isEmpty(singlemetric)) {
            resList.add("f" + singlemetric + "_s");
        }
        String textfield = scheme.getString("textfield");
        if (!StringUtils.isEmpty(textfield)) {
            resList.add("f" + textfield + "_s");
        }
        resList.addAll((Collection) fieldList.p1);
        resList.addAll((Collection) fieldList.p2);
        resList.add("fmsg");
        resList.add("fidnew");
        return resList;
    }
}
