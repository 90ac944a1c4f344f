/*
 * Builds, orders and captions the list grid columns of check reports, and rewrites the grid's
 * column filters for head-level and detail-level queries. createColumns appends the columns
 * described by a CheckCreateColumnParam to those already in the BeforeCreateListColumnsArgs, using
 * createListColumn and setCommonColumn to fill each one. dealColumnOrder and dealFieldsOrder sort
 * columns or plain keys against a head list and a tail list such as the static lists below, and
 * dealColumnMutLangue swaps captions for those in presetColumns. delDetailColumnQFilter keeps the
 * filters that do not touch detail fields, while the getDetailColumnQFilter overloads keep only
 * filters on detail fields and strip their prefix. All shared state is static lists and maps
 * filled once when the class loads.
 */
package kd.epm.epdm.business.check.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListColumnConfig;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.check.model.column.CheckCreateColumnParam;
import kd.epm.epdm.business.check.model.column.Column;
import kd.epm.epdm.business.check.model.column.DecimalColumn;
import kd.epm.epdm.common.check.enums.BaseDataFieldEnum;
import kd.epm.epdm.common.check.util.CheckCommonUtil;

public class CheckCreateColumnHelper {

    /**
     * Fixed-size list from Arrays.asList; only contains and indexOf style lookups suit it, since
     * add or remove would throw UnsupportedOperationException.
     */
    public static final List<String> excludeDimKeys = Arrays.asList("faccount", "fentity", "fperiod", "fcurrency",
            "fbasecurrency", "flcp", "fcashflowitem");
    /**
     * Head-level keys of the detail report, kept in the order written here.
     */
    public static final List<String> detailReportHeadKeys = Arrays.asList("billno", "checktmpl.number",
            "checktmpl.name", "checkstatus", "confirmtype",
            "diffamount");

    /**
     * Captions keyed by detail entry field names without the "d_" prefix, e.g. "dseq" here versus
     * "d_dseq" in DETAIL_FIRST_COLUMNS; filled by the static block right below.
     */
    public static final Map<String, MultiLangEnumBridge> detailReportEntryKeys = new HashMap<>(16);

    /**
     * Immutable one-element list; any attempt to add to it throws.
     */
    public static final List<String> balanceReportITKeys = Collections.singletonList("srcperiod");

    static {
        detailReportEntryKeys.put("dseq", new MultiLangEnumBridge("序号", "CheckCreateColumnHelper_1", "epm-epml-business"));
        detailReportEntryKeys.put("checkstatus", new MultiLangEnumBridge("对账状态", "CheckCreateColumnHelper_2", "epm-epml-business"));
        detailReportEntryKeys.put("diff", new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_3", "epm-epml-business"));
        detailReportEntryKeys.put("diffetc", new MultiLangEnumBridge("差异备注", "CheckCreateColumnHelper_4", "epm-epml-business"));
        detailReportEntryKeys.put("confirmtype", new MultiLangEnumBridge("确认方式", "CheckCreateColumnHelper_5", "epm-epml-business"));
        detailReportEntryKeys.put("chknumber", new MultiLangEnumBridge("对账标识", "CheckCreateColumnHelper_6", "epm-epml-business"));
    }

    // 汇总报告-系统字段
    public static final List<String> SUMREPORT_FIRST_COLUMNS = Arrays.asList("billno", "checktmpl", "checktmpl.number",
            "checktmpl.name", "checkstatus", "confirmtype", "fentity", "flcp");
    /**
     * Tail list for the summary report: when passed as lastcolumns, these keys sort after every
     * other column in the order written, so "checkmodifytime" ends up last.
     */
    public static final List<String> SUMREPORT_LAST_COLUMNS = Arrays.asList("myconfamount", "myunconfamount", "myamount",
            "opconfamount",
            "opunconfamount", "opamount", "diffamount", "checkmodifier.name", "checkmodifytime");

    // 明细报告-系统字段
    public static final List<String> DETAIL_FIRST_COLUMNS = Arrays.asList("billno", "checktmpl", "checkstatus",
            "confirmtype",
            "d_dseq", "d_chknumber", "d_checkstatus", "d_confirmtype", "d_diff", "d_fnumber", "d_fentity", "d_flcp",
            "d_fperiodtype", "d_fperiod", "d_fbizdate",
            "d_fbookeddate", "d_fmdescription", "d_fbillstatus", "d_frownum", "d_faccount", "d_fcurrency");
    /**
     * Tail list for the detail report; its keys carry the same "d_" prefix that
     * getDetailColumnQFilter strips from "detail.d_" filter properties.
     */
    public static final List<String> DETAIL_LAST_COLUMNS = Arrays.asList("d_fdebitlocal", "d_fcreditlocal",
            "d_fsummarylocal",
            "d_diffetc", "d_srcperiod", "d_checkmodifier", "d_checkmodifytime");

    // 期间余额-系统字段
    public static final List<String> BALANCE_FIRST_COLUMNS = Arrays.asList("checktmpl.name",
            BaseDataFieldEnum.SYSTEM_FIELD_FGROUPKEY.getField(),
            "fentity", "flcp", "faccount");
    /**
     * Built in a static block instead of Arrays.asList because it splices in
     * CheckBalanceHelper.balanceAmountFields, which is read when this class initializes.
     */
    public static final List<String> BALANCE_LAST_COLUMNS;

    static {
        // A LinkedList keeps insertion order, so the final order is both currencies, then the
        // balance amount fields, then diff, source period, batch and modify fields.
        BALANCE_LAST_COLUMNS = new LinkedList<>();
        BALANCE_LAST_COLUMNS.add("fcurrency");
        BALANCE_LAST_COLUMNS.add("fbasecurrency");
        // The amount fields land between "fbasecurrency" and "diff"; changing their order in
        // CheckBalanceHelper changes the column order of the balance report.
        BALANCE_LAST_COLUMNS.addAll(CheckBalanceHelper.balanceAmountFields);
        BALANCE_LAST_COLUMNS.addAll(Arrays.asList("diff", "diff.number", "diff.name", "srcperiod", "fbatchno",
                "fmodifytime",
                "fmodifierid"));
    }

    /**
     * Maps list field keys and group column keys to multilingual captions used by
     * dealColumnMutLangue; several keys share one resource id, such as "dseq" and "fseq", or
     * "checktmpl" and "checktmpl.name", so they show the same caption.
     */
    public static final Map<String, MultiLangEnumBridge> presetColumns = new HashMap<>(16);

    static {
        // Each entry pairs a default caption with a resource id and a resource project; a key not
        // present here keeps whatever caption the column already has.
        presetColumns.put("dseq", new MultiLangEnumBridge("序号", "CheckCreateColumnHelper_1", "epm-epml-business"));
        presetColumns.put("fseq", new MultiLangEnumBridge("序号", "CheckCreateColumnHelper_1", "epm-epml-business"));
        presetColumns.put("checkstatus",
                new MultiLangEnumBridge("对账状态", "CheckCreateColumnHelper_2", "epm-epml-business"));
        presetColumns.put("billno", new MultiLangEnumBridge("编码", "CheckCreateColumnHelper_7", "epm-epml-business"));
        presetColumns.put("checktmpl.name",
                new MultiLangEnumBridge("对账方案", "CheckCreateColumnHelper_8", "epm-epml-business"));
        presetColumns.put("confirmtype",
                new MultiLangEnumBridge("确认方式", "CheckCreateColumnHelper_5", "epm-epml-business"));
        presetColumns.put("mygroup",
                new MultiLangEnumBridge("我方组织", "CheckCreateColumnHelper_9", "epm-epml-business"));
        presetColumns.put("myconfamount",
                new MultiLangEnumBridge("已确认金额", "CheckCreateColumnHelper_10", "epm-epml-business"));
        presetColumns.put("myunconfamount",
                new MultiLangEnumBridge("未确认金额", "CheckCreateColumnHelper_11", "epm-epml-business"));
        presetColumns.put("myamount",
                new MultiLangEnumBridge("合计金额", "CheckCreateColumnHelper_12", "epm-epml-business"));
        presetColumns.put("opgroup",
                new MultiLangEnumBridge("对方组织", "CheckCreateColumnHelper_13", "epm-epml-business"));
        presetColumns.put("opconfamount",
                new MultiLangEnumBridge("已确认金额", "CheckCreateColumnHelper_10", "epm-epml-business"));
        presetColumns.put("opunconfamount",
                new MultiLangEnumBridge("未确认金额", "CheckCreateColumnHelper_11", "epm-epml-business"));
        presetColumns.put("opamount",
                new MultiLangEnumBridge("合计金额", "CheckCreateColumnHelper_12", "epm-epml-business"));
        presetColumns.put("diffamount", new MultiLangEnumBridge("差额", "CheckCreateColumnHelper_14", "epm-epml-business"));
        presetColumns.put("checkmodifier.name",
                new MultiLangEnumBridge("修改人", "CheckCreateColumnHelper_15", "epm-epml-business"));
        presetColumns.put("checkmodifier",
                new MultiLangEnumBridge("修改人", "CheckCreateColumnHelper_15", "epm-epml-business"));
        presetColumns.put("checkmodifytime",
                new MultiLangEnumBridge("修改时间", "CheckCreateColumnHelper_16", "epm-epml-business"));

        presetColumns.put("bpgroup",
                new MultiLangEnumBridge("期初余额", "CheckCreateColumnHelper_17", "epm-epml-business"));
        presetColumns.put("sbpg",
                new MultiLangEnumBridge("原币", "CheckCreateColumnHelper_18", "epm-epml-business"));
        presetColumns.put("tbpg",
                new MultiLangEnumBridge("目标币", "CheckCreateColumnHelper_19", "epm-epml-business"));
        presetColumns.put("cpgroup",
                new MultiLangEnumBridge("本期发生额", "CheckCreateColumnHelper_20", "epm-epml-business"));
        presetColumns.put("scpg", new MultiLangEnumBridge("原币", "CheckCreateColumnHelper_18", "epm-epml-business"));
        presetColumns.put("tcpg",
                new MultiLangEnumBridge("目标币", "CheckCreateColumnHelper_19", "epm-epml-business"));
        presetColumns.put("epgroup",
                new MultiLangEnumBridge("期末余额", "CheckCreateColumnHelper_21", "epm-epml-business"));
        presetColumns.put("sepg", new MultiLangEnumBridge("原币", "CheckCreateColumnHelper_18", "epm-epml-business"));
        presetColumns.put("tepg", new MultiLangEnumBridge("目标币", "CheckCreateColumnHelper_19", "epm-epml-business"));
        presetColumns.put("number", new MultiLangEnumBridge("编码", "CheckCreateColumnHelper_7", "epm-epml-business"));
        presetColumns.put("belongorg",
                new MultiLangEnumBridge("所属组织", "CheckCreateColumnHelper_22", "epm-epml-business"));
        presetColumns.put("orgstructplan.name",
                new MultiLangEnumBridge("组织架构方案", "CheckCreateColumnHelper_23", "epm-epml-business"));
        presetColumns.put("elimtmpl.name",
                new MultiLangEnumBridge("抵销方案", "CheckCreateColumnHelper_24", "epm-epml-business"));
        presetColumns.put("pushstatus",
                new MultiLangEnumBridge("推送状态", "CheckCreateColumnHelper_25", "epm-epml-business"));
        presetColumns.put("elttask.name",
                new MultiLangEnumBridge("关联采集任务", "CheckCreateColumnHelper_26", "epm-epml-business"));
        presetColumns.put("process",
                new MultiLangEnumBridge("推送过程", "CheckCreateColumnHelper_27", "epm-epml-business"));

        presetColumns.put("checktmpl",
                new MultiLangEnumBridge("对账方案", "CheckCreateColumnHelper_8", "epm-epml-business"));
        presetColumns.put("chknumber",
                new MultiLangEnumBridge("对账凭证", "CheckCreateColumnHelper_28", "epm-epml-business"));
        presetColumns.put("diff", new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_3", "epm-epml-business"));
        presetColumns.put("diff.name", new MultiLangEnumBridge("差异类型", "CheckCreateColumnHelper_3", "epm-epml-business"));
        presetColumns.put("createtime",
                new MultiLangEnumBridge("创建时间", "CheckCreateColumnHelper_29", "epm-epml-business"));
        presetColumns.put("creator", new MultiLangEnumBridge("创建人", "CheckCreateColumnHelper_30", "epm-epml-business"));
        presetColumns.put("creator.name", new MultiLangEnumBridge("创建人", "CheckCreateColumnHelper_30", "epm-epml-business"));

        presetColumns.put("debit", new MultiLangEnumBridge("借方", "CheckCreateColumnHelper_31", "epm-epml-business"));
        presetColumns.put("credit", new MultiLangEnumBridge("贷方", "CheckCreateColumnHelper_32", "epm-epml-business"));
    }


    /**
     * 添加字段
     */
    public static List<IListColumn> createColumns(BeforeCreateListColumnsArgs args, CheckCreateColumnParam param) {
        // When creation is disabled the result is an immutable empty list, not the existing
        // columns, so callers must treat empty as "leave the columns alone".
        if (!param.isEnableCreate()) {
            return Collections.emptyList();
        }
        // Group columns indexed by key so a new column can find its parent; Collectors.toMap
        // throws IllegalStateException if two groups share a key.
        Map<String, ListColumnGroup> groupColmunMap = args.getListGroupColumns()
                .stream()
                .collect(Collectors.toMap(Control::getKey, p -> p));
        // Keys of the columns already in the grid; a param column mapping to one of these keys is
        // skipped rather than added twice.
        Set<String> exitsField = args.getListColumns()
                .stream()
                .map(IListColumnConfig::getListFieldKey)
                .collect(Collectors.toSet());
        // Copy of the existing columns, so the result starts with them in their current order and
        // new columns are appended after.
        List<IListColumn> columnList = new ArrayList<>(args.getListColumns());
        for (Column col : param.getColumns().values()) {
            // Detail columns get their key converted through
            // CheckDDLServiceHelper.convertEntryFormName before the column is built, so the
            // duplicate check below compares the converted key.
            String fieldKey = col.isDetail() ? CheckDDLServiceHelper.convertEntryFormName(col.getFieldKey()) : col.getFieldKey();
            IListColumn listColumn = createListColumn(fieldKey, col.getCaption(), col.isFilter(), col.isOrder(),
                    col.isHyperlink(), col.isVisible());
            // The check runs after the column is built, so a skipped column is simply discarded;
            // keys added in this loop are not put into exitsField.
            if (exitsField.contains(listColumn.getListFieldKey())) {
                continue;
            }
            ListColumnGroup groupColmun;
            // A column whose group key matches a group is linked both ways, parent set on the
            // column and the column added to the group's items; with no match it stays top-level.
            if ((groupColmun = groupColmunMap.get(col.getGroupKey())) != null) {
                listColumn.setParent(groupColmun);
                listColumn.setParentViewKey(groupColmun.getKey());
                groupColmun.getItems().add((Control) listColumn);
            }
            // Grouped columns are added here too, so they appear in both the flat list and their
            // group's items.
            columnList.add(listColumn);
        }
        return columnList;
    }


    /**
     * Sorts in place with three bands: keys found in firstcolumns come first in that list's order,
     * keys in neither list come next in String order, and keys in lastcolumns come last in that
     * list's order. Example with firstcolumns [billno, checkstatus] and lastcolumns [diffamount]:
     * keys [diffamount, zeta, checkstatus, alpha, billno] become [billno, checkstatus, alpha,
     * zeta, diffamount].
     */
    public static void dealColumnOrder(List<IListColumn> columnList, List<String> firstcolumns, List<String> lastcolumns) {
        columnList.sort((u1, u2) -> {
            // 检查u1和u2是否在第一个列表中
            int index1 = firstcolumns.indexOf(u1.getListFieldKey());
            // indexOf gives -1 for a key absent from the list, which is what the membership flags
            // below test.
            int index2 = firstcolumns.indexOf(u2.getListFieldKey());

            // 使用排除法来优化逻辑
            boolean u1InFirst = index1 != -1;
            boolean u2InFirst = index2 != -1;

            // A key found in firstcolumns is placed by that list even if it is also in
            // lastcolumns, because the first list is checked before the second.
            if (u1InFirst && u2InFirst) {
                // 如果u1和u2都在第一个列表中，根据在第一个列表中的位置进行排序
                return Integer.compare(index1, index2);
            }
            if (u1InFirst) {
                // 如果只有u1在第一个列表中，u1应该排在最前面
                return -1;
            }
            if (u2InFirst) {
                // 如果只有u2在第一个列表中，u2应该排在最前面
                return 1;
            }

            // 如果u1和u2都不在第一个列表中，检查u1和u2是否在第二个列表中
            int lastIndex1 = lastcolumns.indexOf(u1.getListFieldKey());
            int lastIndex2 = lastcolumns.indexOf(u2.getListFieldKey());

            boolean u1InLast = lastIndex1 != -1;
            boolean u2InLast = lastIndex2 != -1;

            if (u1InLast && u2InLast) {
                // 如果u1和u2都在第二个列表中，根据在第二个列表中的位置进行排序
                return Integer.compare(lastIndex1, lastIndex2);
            }
            if (u1InLast) {
                // 如果只有u1在第二个列表中，u1应该排在后面
                return 1;
            }
            if (u2InLast) {
                // 如果只有u2在第二个列表中，u2应该排在后面
                return -1;
            }

            // 如果u1和u2都不在第二个列表中，按字典顺序比较
            return u1.getListFieldKey().compareTo(u2.getListFieldKey());
        });
    }

    /**
     * 删除明细表的查询参数
     */
    public static List<QFilter> delDetailColumnQFilter(CheckCreateColumnParam createColumnParam,
                                                        List<QFilter> columnFilterList) {
        // A null input yields an immutable empty list; otherwise a new list is returned and the
        // input list is left in place.
        if (columnFilterList == null) {
            return Collections.emptyList();
        }
        // Sized to the input, though one input filter can expand into several recombined parts or
        // into none.
        List<QFilter> columnFilterListCopy = new ArrayList<>(columnFilterList.size());
        columnFilterList.forEach(p -> {
            String property = p.getProperty();
            // The column is looked up by the outer filter's property and applied to every
            // recombined part of that filter, not by each part's own property.
            Column adjustColumn = createColumnParam.getColumn(property);
            // recombine splits one filter into separate parts, each judged on its own, so dropping
            // a detail part keeps its head-level siblings.
            for (QFilter qf : p.recombine()) {
                // 不支持查询明细表里的数据
                if (qf.getProperty().contains("detail.") || qf.getProperty().contains("detail_")) {
                    continue;
                }
                // 防止过滤字段后嵌套仍有明细表字段
                if (qf.getNests(true)
                        .stream()
                        .anyMatch(q1 -> q1.getFilter().getProperty().contains("detail.")
                                || q1.getFilter().getProperty().contains("detail_"))) {
                    continue;
                }
                // Filters with no matching column pass through unchanged.
                if (adjustColumn != null) {
                    // For base data the one condition is duplicated onto the number and name
                    // properties so the user's text can match either.
                    if (adjustColumn.isBaseData()) {
                        QFilter numberFilter = qf.copy();
                        QFilter nameFilter = qf.copy();
                        // Only the number copy is renamed, by turning ".name" into ".number" in
                        // the property; the name copy keeps the original property, e.g.
                        // "checktmpl.name" gives "checktmpl.number" and "checktmpl.name".
                        numberFilter.__setProperty(property.replace(".name", ".number"));
                        // Negative operators join the two copies with AND, so a row is excluded if
                        // either field matches; other operators join with OR, so a match on either
                        // field is enough. Example: "like abc" becomes number like abc OR name
                        // like abc.
                        if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP())
                                || "<>".equalsIgnoreCase(qf.getCP())) {
                            qf = numberFilter.and(nameFilter);
                        } else {
                            qf = numberFilter.or(nameFilter);
                        }
                    } else if (adjustColumn instanceof DecimalColumn && qf.getValue() instanceof String) {
                        // Decimal columns get a String filter value converted by
                        // CheckCommonUtil.convertToBigDecimal; the filter object is changed in
                        // place.
                        qf.__setValue(CheckCommonUtil.convertToBigDecimal(qf.getValue()));
                    }
                }
                // Parts that reach here are kept, in the order they were produced.
                columnFilterListCopy.add(qf);
            }
        });
        return columnFilterListCopy;
    }

    public static List<QFilter> getDetailColumnQFilter(BillList billList, Function<String, Column> consumer) {
        // The column filters come from the entry grid's state, where they are stored as a Base64
        // string.
        AbstractGrid.GridState state = billList.getEntryState();
        if (state.getColumnQFilter() == null) {
            return Collections.emptyList();
        }
        // The decoded object is cast to a list of QFilter; a null stored value has already
        // returned an immutable empty list above.
        return getDetailColumnQFilter((List<QFilter>) SerializationUtils.deSerializeFromBase64(state.getColumnQFilter()), consumer);
    }

    public static List<QFilter> getDetailColumnQFilter(List<QFilter> columnQFilterList,
                                                        Function<String, Column> consumer) {
        // Filters whose property does not start with "detail.d_" after normalizing are not added,
        // so the result holds only detail-level filters.
        List<QFilter> entryColumnQFilterList = new ArrayList<>();
        if (columnQFilterList != null)
            for (QFilter childQf : columnQFilterList) {
                for (QFilter qf : childQf.recombine()) {
                    String property = qf.getProperty();
                    // The prefix is built per part; "detail_d_" properties reach the same prefix
                    // once "detail_" is replaced below.
                    String pre = "detail." + "d_";
                    if (!StringUtils.isEmpty(property)) {
                        // Normalizes both spellings to one form, e.g. "detail_d_fentity" becomes
                        // "detail.d_fentity"; replaceAll treats its first argument as a regular
                        // expression.
                        property = property.replaceAll("detail_", "detail.");
                        // 获取参数转换为FormKey
                        if (property.startsWith(pre)) {
                            // Stripping the prefix leaves the entry field key, e.g.
                            // "detail.d_fentity" gives "fentity"; an empty remainder drops the
                            // part.
                            String fieldKey = property.replaceAll(pre, "");
                            if (!StringUtils.isEmpty(fieldKey)) {
                                // A null consumer or a null result makes the field be treated as
                                // plain, non-base data.
                                Column adjustColumn = consumer == null ? null : consumer.apply(fieldKey);
                                // 基础资料需要对number和name都进行查询
                                if (adjustColumn != null && adjustColumn.isBaseData()) {
                                    // Unlike delDetailColumnQFilter, both copies are renamed here,
                                    // to fieldKey + ".number" and fieldKey + ".name".
                                    QFilter numberFilter = qf.copy();
                                    QFilter nameFilter = qf.copy();
                                    numberFilter.__setProperty(fieldKey + ".number");
                                    nameFilter.__setProperty(fieldKey + ".name");
                                    // Same rule as for head filters: AND for negative operators,
                                    // OR for the rest.
                                    if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP())
                                            || "<>".equalsIgnoreCase(qf.getCP())) {
                                        qf = numberFilter.and(nameFilter);
                                    } else {
                                        qf = numberFilter.or(nameFilter);
                                    }
                                    // Nested conditions still naming a detail property are turned
                                    // into a comparison of 1 with 1, "=" for AND-joined nests and
                                    // "!=" for OR-joined ones, so they no longer point at a detail
                                    // field.
                                    qf.getNests(true).forEach((cq) -> {
                                        QFilter qFilter = cq.getFilter();
                                        if (qFilter.getProperty().contains("detail")) {
                                            qFilter.__setProperty("1");
                                            qFilter.__setCP(cq.isAnd() ? "=" : "!=");
                                            qFilter.__setValue(1);
                                        }
                                    });
                                } else {
                                    // Plain fields are queried under the bare entry key, and
                                    // nested detail conditions are moved to that same key.
                                    qf.__setProperty(fieldKey);
                                    // Nests are changed in place on the filter that is added to
                                    // the result.
                                    qf.getNests(true).forEach((cq) -> {
                                        QFilter qFilter = cq.getFilter();
                                        if (qFilter.getProperty().contains("detail")) {
                                            qFilter.__setProperty(fieldKey);
                                        }
                                    });
                                }
                                // One entry per kept part; for base data it is the combined
                                // number-and-name filter.
                                entryColumnQFilterList.add(qf);
                            }
                        }
                    }
                }
            }
        return entryColumnQFilterList;
    }

    public static ListColumn createListColumn(String fieldKey, ILocaleString caption, boolean filter, boolean order,
                                               boolean hyperlink, boolean isVisible) {
        // Each call makes a new ListColumn, so a column is never shared between grids.
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, filter, order, hyperlink, isVisible);
        // Blank-field ordering and filtering follow the filter flag, not the order flag.
        column.setBlankFieldCanOrderAndFilter(filter);
        return column;
    }

    private static void setCommonColumn(AbstractListColumn column, String fieldKey, ILocaleString caption,
                                        boolean filter, boolean order,
                                        boolean hyperlink, boolean isVisible) {
        // The same key serves as control key, field name and list field key; createColumns and
        // dealColumnOrder both match columns on the list field key.
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnFilter(filter);
        column.setColumnOrder(order);
        column.setHyperlink(hyperlink);
        // The caption is rebuilt from the given caption's current-locale value, so later changes
        // to the passed caption do not reach the column.
        LocaleString localeString = new LocaleString(caption.getLocaleValue());
        column.setCaption(localeString);
        // Every created column gets the same fixed width of 120px.
        column.setWidth(new LocaleString("120px"));
        // Visibility is stored as an int: 11 when visible and 0 when hidden.
        column.setVisible(isVisible ? 11 : 0);
    }

    /**
     * 提前处理好多专语言,如果是代码写死的字段
     */
    public static void dealColumnMutLangue(BeforeCreateListColumnsArgs args) {
        // With no columns the method returns before touching group columns, so groups keep their
        // names in that case.
        if (args.getListColumns() == null || args.getListColumns().isEmpty()) {
            return;
        }
        // Only columns whose list field key is in presetColumns get a new caption; the others keep
        // theirs.
        args.getListColumns().forEach(column -> {
            if (presetColumns.containsKey(column.getListFieldKey())) {
                column.setCaption(presetColumns.get(column.getListFieldKey()).getLocaleString());
            }
        });
        // Group names are handled only after columns, and only when both lists are non-empty.
        if (args.getListGroupColumns() == null || args.getListGroupColumns().isEmpty()) {
            return;
        }
        // Groups are matched by control key, e.g. "bpgroup" or "epgroup", not by list field key.
        args.getListGroupColumns().forEach(group -> {
            if (presetColumns.containsKey(group.getKey())) {
                group.setName(presetColumns.get(group.getKey()).getLocaleString());
            }
        });
    }

    /**
     * Same three-band sort as dealColumnOrder, applied to plain key strings instead of columns.
     */
    public static void dealFieldsOrder(List<String> fields, List<String> firstcolumns, List<String> lastcolumns) {
        // Sorts in place, so the given list must allow set; a list from Arrays.asList does,
        // Collections.singletonList does not unless it is already in order.
        fields.sort((u1, u2) -> {
            // 检查u1和u2是否在第一个列表中
            int index1 = firstcolumns.indexOf(u1);
            int index2 = firstcolumns.indexOf(u2);

            // 使用排除法来优化逻辑
            boolean u1InFirst = index1 != -1;
            boolean u2InFirst = index2 != -1;

            if (u1InFirst && u2InFirst) {
                // 如果u1和u2都在第一个列表中，根据在第一个列表中的位置进行排序
                return Integer.compare(index1, index2);
            }
            if (u1InFirst) {
                // 如果只有u1在第一个列表中，u1应该排在最前面
                return -1;
            }
            if (u2InFirst) {
                // 如果只有u2在第一个列表中，u2应该排在最前面
                return 1;
            }

            // 如果u1和u2都不在第一个列表中，检查u1和u2是否在第二个列表中
            int lastIndex1 = lastcolumns.indexOf(u1);
            int lastIndex2 = lastcolumns.indexOf(u2);

            boolean u1InLast = lastIndex1 != -1;
            boolean u2InLast = lastIndex2 != -1;

            if (u1InLast && u2InLast) {
                // 如果u1和u2都在第二个列表中，根据在第二个列表中的位置进行排序
                return Integer.compare(lastIndex1, lastIndex2);
            }
            if (u1InLast) {
                // 如果只有u1在第二个列表中，u1应该排在后面
                return 1;
            }
            if (u2InLast) {
                // 如果只有u2在第二个列表中，u2应该排在后面
                return -1;
            }

            // 如果u1和u2都不在第二个列表中，按字典顺序比较
            return u1.compareTo(u2);
        });
    }

}
