/*
 * Saves, loads and changes the status of vouchers stored as flat rows in t_epm_voucher, where
 * every line row also carries the voucher header fields with a "row" suffix. A voucher key is the
 * four values number, period, org and booked date joined into one string; getId builds it,
 * idToFilterMap splits it back onto the row columns, and uniqueFilter turns that map into a query
 * filter. saveNew flattens a page voucher into rows and replaces the stored rows by delete then
 * batch insert. changeStatus checks rows in parallel tasks, then updates their status in batches.
 */
package kd.epm.epdm.business.voucher;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.constant.epdm.EPMDVoucherDescConstant;
import kd.epm.epbs.common.enums.epdm.DataModelPresetEnum;
import kd.epm.epbs.common.enums.form.EpdmDmPresetEnum;
import kd.epm.epbs.common.thread.EpbsFuture;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epdm.common.enums.DataModelPresetFieldTypeEnum;
import kd.epm.epdm.common.service.EPDMDBCommonService;
import kd.epm.epdm.common.service.EPDMDBService;

public class EPMDVoucherHelper {

  /**
   * Column names set by the status UPDATE in changeStatus; their order must match the values in
   * setParams there (status code, user id, time).
   */
  private static String[] changeStatusSetFields = new String[]{
      "fbillstatus", "fmodifierid", "fmodifytime"
  };
  /**
   * Header fields that make up a voucher key, in the order getId joins them.
   */
  public static List<String> uniKeyList = Lists.newArrayList("number"
      , "period"
      , "org"
      , "bookeddate");

  /**
   * Row-table columns for the same key, matched by position to uniKeyList, so idToFilterMap puts
   * the first key part on numberrow, the second on periodrow and so on.
   */
  public static List<String> filterUniKeyList = Lists.newArrayList("numberrow"
      , "periodrow"
      , "orgrow"
      , "bookeddaterow");

  public static String getId(DynamicObject dynamicObject) {
    if (dynamicObject ==null){
      return null;
    }
    // Joins the key parts with a full-width ampersand; an empty part becomes a single space so the
    // key always has four parts, e.g. number "V1", period "P1", no org, date "D" gives "V1＆P1＆
    // ＆D".
    StringJoiner id = new StringJoiner("＆");
    for (String key : uniKeyList) {
      String value = dynamicObject.getString(key);
      if (StringUtils.isNotEmpty(value)){
        id.add(value);
      }else {
        id.add(" ");
      }
    }
    return id.toString();
  }

  public static Map<String, String> idToFilterMap(String id) {
    Map<String, String> filterMap = new HashMap<>(16);
    // Splitting on the same full-width ampersand reverses getId; the space placeholders keep empty
    // parts from being dropped, so a getId key yields four parts.
    String[] split = id.split("＆");
    // A key with any other number of parts yields an empty map rather than a partial filter.
    if (split.length != filterUniKeyList.size()) {
      return filterMap;
    }
    for (int i = 0; i < split.length; i++) {
      filterMap.put(filterUniKeyList.get(i), split[i]);
    }
    return filterMap;
  }

  public static QFilter uniqueFilter(Map<String, String> filterMap) {
    // Seeds the filter with a condition built from the map size compared with itself, so each
    // entry can then be chained on with and.
    QFilter qFilter = new QFilter(String.valueOf(filterMap.size()), "=", filterMap.size());
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    filterMap.forEach((key, val) -> {
      // The booked date is compared as yyyy-MM-dd text on the column, so the time of day stored in
      // the column does not affect the match.
      if ("bookeddaterow".equals(key)) {
        // A blank value, including the single space getId writes for an empty date, matches rows
        // whose date is null.
        if (val != null && StringUtils.isNotEmpty(val.trim())) {
          try {
            // Parsing and reformatting normalises the value to yyyy-MM-dd; if parsing fails the
            // raw text is compared instead.
            qFilter.and("to_char(" + key + ",'yyyy-MM-dd')", "=", sdf.format(sdf.parse(filterMap.get(key))));
          } catch (Exception e) {
            qFilter.and("to_char(" + key + ",'yyyy-MM-dd')", "=", val);
          }
        }else {
          qFilter.and(key,"is null", null);
        }
      } else {
        qFilter.and(key, "=", filterMap.get(key));
      }
    });
    return qFilter;
  }


  /**
   * Fills numberToIdMap with the bd_currency id of each number, then runs the given actions, which
   * therefore see the completed map.
   */
  public static void queryCurrencyAccNumberIdMapThenDoAction(Map<String, Long> numberToIdMap
      , Set<String> currencyNumberSet
      , List<Runnable> setCurrencyIdFuncList) {
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_currency",
        "id,number", new QFilter[]{new QFilter("number", "in", currencyNumberSet)});
    for (DynamicObject dynamicObject : dynamicObjects) {
      String number = dynamicObject.getString("number");
      long id = dynamicObject.getLong("id");
      numberToIdMap.put(number, id);
    }
    // Numbers with no currency record get -1; putIfAbsent leaves ids already found untouched.
    currencyNumberSet.forEach(number -> {
      Long l = numberToIdMap.putIfAbsent(number, -1L);
    });
    setCurrencyIdFuncList.forEach(Runnable::run);
  }

  /**
   * Returns all stored rows of one voucher ordered by rownum, with an ORM memory-limit failure
   * turned into a business message.
   */
  public static DynamicObjectCollection queryByUniKey(Map<String, String> filterMap) {
    QFilter qfBuilder = uniqueFilter(filterMap);
    DynamicObjectCollection list = queryMaxMemoryError(t -> EPDMDBService.getVoucher()
        .query("epdm_voucherdesc",
            getVoucherSelectFields(),
            new QFilter[]{qfBuilder}, "rownum"));
    return list;
  }

  /**
   * Selects the voucher row properties whose database alias is a preset field of the voucher data
   * model, skipping multi-language sub-properties and rownum, and always adds currency and id.
   */
  private static String getVoucherSelectFields() {
    StringJoiner fields = new StringJoiner(",");
    Set<String> modelFields = getModelFieldSet();
    List<String> ignoreFields = Lists.newArrayList("rownum");
    List<String> appendFields = Lists.newArrayList("currency", "id");
    MainEntityType voucherBaseType = (MainEntityType) MetadataServiceHelper.getDataEntityType("epdm_voucherdesc");
    for (IDataEntityProperty property : voucherBaseType.getProperties()) {
      String field = property.getName();
      if (field == null || StringUtils.isEmpty(field)) {
        continue;
      }
      // 只拿多语言对应的原字段
      if (!(property instanceof DynamicLocaleProperty) && modelFields.contains(property.getAlias())
          && !ignoreFields.contains(field)) {
        fields.add(field);
      }
    }
    appendFields.forEach(f -> fields.add(f));
    return fields.toString();
  }

  /**
   * Names of all preset fields registered for the voucher main model, used to limit the selected
   * columns.
   */
  private static Set<String> getModelFieldSet() {
    Set<String> modelFields = new HashSet<>(16);
    QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=",
        DataModelPresetEnum.T_EPM_VOUCHER.getId());
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
        EpdmDmPresetEnum.field.s(), new QFilter[]{qFilter});
    dynamicObjects.forEach(d -> modelFields.add(d.getString(EpdmDmPresetEnum.field.s())));
    return modelFields;
  }

  /**
   * Same lookup as getModelFieldSet but limited to fields of the Line type.
   */
  public static Set<String> getModelLineFieldSet() {
    Set<String> modelFields = new HashSet<>(16);
    QFilter qFilter = new QFilter(EpdmDmPresetEnum.mainmodel.name(), "=",
        DataModelPresetEnum.T_EPM_VOUCHER.getId());
    qFilter.and(new QFilter(EpdmDmPresetEnum.type.name(), "=",
        DataModelPresetFieldTypeEnum.Line.name()));
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(EpdmDmPresetEnum.getFormId(),
        EpdmDmPresetEnum.field.s(), new QFilter[]{qFilter});
    dynamicObjects.forEach(d -> modelFields.add(d.getString(EpdmDmPresetEnum.field.s())));
    return modelFields;
  }

  public static DynamicObject[] saveNew(DynamicObject dyFromPage, Set<Long> delVoucherIds) {

    // The number must be set first: it is copied onto every row as a header field and, outside
    // ClickHouse, decides which stored rows get deleted.
    setNumber(dyFromPage);

    //转为凭证行数据格式
    IDataEntityType entityType = dyFromPage.getDataEntityType();
    DataEntityPropertyCollection properties = entityType.getProperties();
    String pKey = entityType.getPrimaryKey().getName();
    // Maps each header property that has an alias, is not a Long property and is not the primary
    // key to its row-table counterpart, e.g. "period" to "periodrow".
    Map<String, String> headField = properties.stream()
        .filter(p -> p.getAlias() != null && StringUtils.isNotEmpty(p.getAlias()))
        .filter(p -> !(p instanceof LongProp))
        .map(IMetadata::getName)
        .filter(name -> !pKey.equals(name))
        .collect(Collectors.toMap(name -> name, name -> name + "row"
            , (v1, v2) -> v1));
    DynamicObjectCollection collection = dyFromPage.getDynamicObjectCollection("voucherrows");
    // A voucher without lines still gets one blank row so its header values are stored.
    if (collection.isEmpty()) {
      collection.add(new DynamicObject(collection.getDynamicObjectType()));
    }
    DynamicObjectType dynamicObjectType = collection.getDynamicObjectType();
    DataEntityPropertyCollection properties1 = dynamicObjectType.getProperties();
    DynamicObjectCollection fullVouchers = new DynamicObjectCollection(MetadataServiceHelper.getDataEntityType("epdm_voucherdesc"), null);
    DataEntityPropertyCollection voucherProperties = fullVouchers.getDynamicObjectType().getProperties();
    for (DynamicObject row : collection) {
      // Lines without an id get a fresh one; it is written to fid and, through delVoucherIds,
      // later identifies the row.
      if (row.getLong("id") == 0) {

        row.set("id", IDService.get().genLongId());
      }
      DynamicObject voucherRow = fullVouchers.addNew();
      for (int i = 0; i < properties1.size(); i++) {
        IDataEntityProperty property = properties1.get(i);
        String alias = property.getAlias();
        String propertyName = property.getName();
        // Properties without an alias are not columns and are skipped, as is
        // basecurrencybasedata_id.
        if (StringUtils.isEmpty(alias) || "basecurrencybasedata_id".equals(propertyName)) {
          continue;
        }
        // The line sequence is stored in the rownum field of the row table.
        if ("seq".equals(propertyName)) {
          voucherRow.set("rownum", row.get(propertyName));
        } else {
          voucherRow.set(propertyName, row.get(propertyName));
        }
      }
    }
    // 给每一行数据设置表头字段
    for (DynamicObject rows : fullVouchers) {
      headField.forEach((k, v) -> rows.set(v, dyFromPage.get(k)));
    }
    List<String> aliasList = new ArrayList<>(16);
    Map<String, String> aliasPropertyMap = new HashMap<>(16);
    List<String> pre = new ArrayList<>(16);
    // Builds the INSERT column list from the row-table properties with an alias, leaving out fid,
    // Long properties and collectorrow; one placeholder is added per column.
    for (int i = 0; i < voucherProperties.size(); i++) {
      IDataEntityProperty property = voucherProperties.get(i);
      String alias = property.getAlias();
      String name = property.getName();
      if (StringUtils.isNotEmpty(alias) && !"fid".equalsIgnoreCase(alias)
          && !(property instanceof LongProp) && !("collectorrow".equals(name))) {
        // Base-data properties are read through their referenced primary key, e.g. a property
        // "currency" with key "id" is read as "currency.id".
        if (property instanceof BasedataProp) {
          IDataEntityProperty refIdProp = ((BasedataProp) property).getDynamicComplexPropertyType().getPrimaryKey();
          String pK = refIdProp.getName();
          name = name + "." + pK;
        }
        aliasList.add(alias);
        pre.add("?");
        aliasPropertyMap.put(alias, name);
      }
    }
    // fid goes last, so the loop below fills every slot but the last from properties and the last
    // with the row id.
    aliasList.add("fid");
    pre.add("?");
    String sql = "INSERT INTO t_epm_voucher ("
        + String.join(",", aliasList) + ") VALUES("
        + String.join(",", pre) + ")";
    List<Object[]> params = new ArrayList<>(16);
    for (DynamicObject dynamicObject : fullVouchers) {
      Object[] objects = new Object[aliasList.size()];
      for (int i = 0; i < aliasList.size() - 1; i++) {
        String alias = aliasList.get(i);
        String pName = aliasPropertyMap.get(alias);
        Object value;
        if ("seq".equals(pName)) {
          value = dynamicObject.get("rownum");
        } else {
          value = dynamicObject.get(pName);
        }
        // A missing currency id is written as 0.
        if (value == null && ("fcurrencyid".equalsIgnoreCase(alias))) {
          value = 0L;
        }
        // Empty strings are written as a single space, the same placeholder getId and uniqueFilter
        // use for empty key parts.
        if ("".equals(value)) {
          value = " ";
        }
        objects[i] = value;
      }
      objects[objects.length - 1] = dynamicObject.getLong("id");
      params.add(objects);
    }
    EPDMDBCommonService commonService = EPDMDBService.getVoucher();
    // Outside ClickHouse all stored rows with this voucher number are removed before the insert,
    // so a save fully replaces the voucher; on ClickHouse only the given ids are removed, and
    // nothing when none are given.
    if (!EPDMDBService.isClickHouse(commonService)) {
      QFBuilder qfBuilder = new QFBuilder("numberrow", "=", dyFromPage.getString("number"));
      commonService.delete("epdm_voucherdesc", qfBuilder.toArray());
    }else if (CollectionUtils.isNotEmpty(delVoucherIds)){
      QFBuilder qfBuilder = new QFBuilder("id", "in", delVoucherIds);
      commonService.delete("epdm_voucherdesc", qfBuilder.toArray());
    }
    commonService.executeInsert(sql, params);
    return new DynamicObject[]{dyFromPage};
  }

  /**
   * Keeps an existing number and generates one only when it is empty.
   */
  private static void setNumber(DynamicObject dyFromPage) {
    String numberOld = dyFromPage.getString("number");
    String entityName = "epdm_voucher";
    String number = StringUtils.isEmpty(numberOld) ? genNewNumber(entityName) : numberOld;
    dyFromPage.set("number", number);
  }

  /**
   * Uses the entity's code rule when one exists; otherwise builds "epm" + year + "P" + two-digit
   * month + an eight-digit counter one past the highest counter already stored with that prefix.
   */
  private static String genNewNumber(String entityName) {
    ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
    DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityName);
    CodeRuleInfo codeRule = service.getCodeRule( entityName,dy,null );
    if (codeRule == null) {
      Calendar instance = Calendar.getInstance();
      int year = instance.get(Calendar.YEAR);
      int month = instance.get(Calendar.MONTH) + 1;
      // Pads the month to two digits, e.g. month 3 gives "P03" and month 11 gives "P11".
      String p = month < 10 ? "P0" : "P";
      String prefix = "epm"+year+p+month;
      String numberField = "number";
      QFilter[] numberFilter = {new QFilter(numberField,"like", prefix + "%")};
      DynamicObjectCollection query = QueryServiceHelper.query(entityName, numberField
          , numberFilter);
      // Starts at 1, so the first number of a month ends in 00000001.
      int suffix = 1;
      for (DynamicObject dynamicObject : query) {
        String numberInDB = dynamicObject.getString(numberField);
        suffix = Math.max(suffix, getUseTime(prefix, numberInDB));
      }
      // The eight-digit suffix cannot go past 99999999.
      if (suffix > 99999999) {
        throw new KDBizException(ResManager.loadKDString("编码已耗尽，当天只有99999999个编码，请修改编码规则。" ,"EPMDVoucherHelper_1", "epm-epml-business", new Object[0]));
      }
      return prefix + String.format("%08d", suffix);
    } else {
      return service.getNumber( entityName,dy,null );
    }
  }

  /**
   * Returns the counter after the one in numberInDB, e.g. prefix X and number X00000007 give
   * "000000007", which parses to 7, so 8 is returned; numbers that lack the prefix or do not parse
   * give 0.
   */
  private static int getUseTime(String prefix, String numberInDB) {
    if (numberInDB.contains(prefix)) {
      String suffix = numberInDB.replace(prefix, "0");
      if (StringUtils.isNotEmpty(suffix)) {
        try {
          return Integer.parseInt(suffix) + 1;
        } catch (NumberFormatException e) {
          return 0;
        }
      }
    }
    return 0;
  }


  public static List<String> changeStatus(List<Map<String, String>> rows
      , EPMDVoucherDescConstant.BillStatus sourceStatus
      , EPMDVoucherDescConstant.BillStatus targetStatus
      , boolean isPartSaveAble) {
    // The tasks add messages concurrently, hence a concurrent set; equal messages are kept once.
    Set<String> failMsg = new ConcurrentSkipListSet<>();
    List<EpbsFuture<List<Object>>> task = new ArrayList<>(16);
    String userName = RequestContext.get().getUserName();
    Date now = TimeServiceHelper.now();
    EPDMDBCommonService epdmdbCommonService = EPDMDBService.getVoucher();
    // The thread cache marks numbers already queued in this thread, so a number listed twice in
    // rows is checked and updated only once.
    String ThreadCachePre = "CHANGE_STATUS_";
    for (Map<String, String> map : rows) {
      String number = map.get(filterUniKeyList.get(0));
      if (StringUtils.isNotEmpty(D.s(ThreadCache.get(ThreadCachePre + number)))){
        continue;
      }
      // 分多个线程，先查出id,再更新
      EpbsFuture<List<Object>> future = EpbsFuture.supplyAsync(() -> {
        StringJoiner selectFields = new StringJoiner(",");
        selectFields.add("id");
        selectFields.add("sourcestyperow");
        selectFields.add("billstatusrow");
        QFilter uniqueQfBuilder = uniqueFilter(map);
        DynamicObjectCollection query = epdmdbCommonService.query("epdm_voucherdesc",
            selectFields.toString(), new QFilter[]{uniqueQfBuilder});
        List<Object> params1 = new ArrayList<>(16);
        for (DynamicObject dynamicObject : query) {
          long id = dynamicObject.getLong("id");
          String sourceType = dynamicObject.getString("sourcestyperow");
          String billStatus = dynamicObject.getString("billstatusrow");
          if (EPMDVoucherDescConstant.SourcesType.A.getCode().equals(sourceType)) {
            failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s来源类型为凭证采集，不能执行%2$s操作。" ,"EPMDVoucherHelper_2", "epm-epml-business", new Object[0]), number, targetStatus.getAction()));
            continue;
          }
          if (!sourceStatus.getCode().equals(billStatus)) {
            failMsg.add(String.format(ResManager.loadKDString("凭证：%1$s非%2$s状态，不能执行%3$s操作。" ,"EPMDVoucherHelper_3", "epm-epml-business", new Object[0]), number, sourceStatus.getDes(), targetStatus.getAction()));
            continue;
          }
          // status、userName 、now、id
          Object[] param = new Object[4];
          param[0] = targetStatus.getCode();
          param[1] = userName;
          param[2] = now;
          param[3] = id;
          params1.add(id);
        }
        return params1;
      });

      task.add(future);
      // Marked after the task is queued, so later rows with the same number are skipped.
      ThreadCache.put(ThreadCachePre + number, number);
    }
    // Values for the three SET columns in changeStatusSetFields, shared by every batch.
    Object[] setParams = new Object[]{
        targetStatus.getCode()
        , RequestContext.get().getCurrUserId()
        , now};
    // 如果有执行失败的;还有允许部分保存的，就执行。否则直接取消操作
    List<Object> params = task.stream()
        .map(EpbsFuture::join)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
    // With any failure the update runs only when partial saving is allowed; nothing runs when no
    // ids qualified.
    if ((isPartSaveAble || failMsg.isEmpty()) && !params.isEmpty()) {
      // Ids are updated in batches of at most 5000, using "in" with one placeholder per id, or "="
      // for a single id.
      List<List<Object>> partionList = Lists.partition(params, 5000);
      for (List<Object> partion : partionList) {
        StringBuilder sql = new StringBuilder("UPDATE t_epm_voucher SET fbillstatus=?, fmodifierid=?, fmodifytime=? WHERE fid");
        if (partion.size()>1){
          sql.append(" in (").append(D.joinAsk(partion.size())).append(")");
        }else {
          sql.append(" = ").append("?");
        }
        epdmdbCommonService.executeUpdate(sql.toString(), changeStatusSetFields, setParams, partion.toArray());
      }
    }
    // On failure the result starts with a summary line whose failure count is the number of
    // distinct messages, followed by the messages; an empty list means all rows passed.
    if (!failMsg.isEmpty()) {
      int all = rows.size();
      int failNum = failMsg.size();
      String headMessage = String.format(ResManager.loadKDString("共执行记录%1$s条，成功%2$s条，失败%3$s条。" ,"EPMDVoucherHelper_4", "epm-epml-business", new Object[0]), all, all - failNum, failNum);
      List<String> list = new ArrayList<>(failMsg);
      list.add(0, headMessage);
      return list;
    }
    return Collections.emptyList();
  }

  /**
   * Takes voucher keys as built by getId, loads the stored rows of all of them in one query, and
   * returns the ids of rows accepted by the predicate.
   */
  public static Set<Long> getDeleteAbleIds(Set<Object> collect
      , Predicate<DynamicObject> objectPredicate) {
    if (collect.isEmpty()){
      return Collections.emptySet();
    }
    // 找到所有待删除的凭证，再按传入的条件过滤
    Iterator<Object> iterator = collect.iterator();
    Object id = iterator.next();
    // The first key seeds the filter and each further key is ORed on.
    QFilter oneVoucherFilter = uniqueFilter(idToFilterMap(id.toString()));
    while (iterator.hasNext()) {
      Object nextId = iterator.next();
      oneVoucherFilter.or(uniqueFilter(idToFilterMap(nextId.toString())));
    }
    // The predicate can only read these four fields.
    String selectProperties = new StringJoiner(",").add("id").add("numberrow")
        .add("billstatusrow").add("sourcestyperow").toString();
    DynamicObjectCollection query = EPDMDBService.getVoucher().query(
        "epdm_voucherdesc", selectProperties,
        new QFilter[]{oneVoucherFilter});
    return query.stream().filter(objectPredicate)
        .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
  }


  /**
   * Throws so the helper is used only through its static methods.
   */
  private EPMDVoucherHelper() {
    String msg = String.format(ResManager.loadKDString("%1$s类为常量类，无法继承和实例化。" ,"EPMDVoucherHelper_5", "epm-epml-business", new Object[0]), EPMDVoucherHelper.class.getName());
    throw new IllegalStateException(msg);
  }

  /**
   * Runs the query with a null argument; an ORM error whose message contains the memory-limit text
   * becomes a business exception, any other ORM error is rethrown unchanged.
   */
  public static <R> R queryMaxMemoryError(Function<Object, R> function) {
    try {
      return function.apply(null);
    }catch (OrmException e){
      String errmsg = "exceed max memory limit";
      if (e.getMessage().contains(errmsg)){
        throw new KDBizException(ResManager.loadKDString("返回的凭证行数据超过了平台指定的最大内存限制。" ,"EPMDVoucherHelper_6", "epm-epml-business", new Object[0]));
      }else {
        throw e;
      }
    }
  }
}
