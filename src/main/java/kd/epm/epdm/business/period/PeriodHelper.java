/*
 * Reads and writes accounting period data across three tables: period rows in epml_period built
 * from a period outline's entry rows, per-organization period settings in epml_periodsetting, and
 * outlines in epml_periodoutline. save regenerates an outline's periods, and deletePeroid removes
 * outlines together with their periods. The query methods answer whether an organization's period
 * is open, which periods are closed, and which period comes before or ends an outline.
 * Neighbouring periods are found by sorting on id or periodnumber, so those methods depend on ids
 * rising in period order within an outline.
 */
package kd.epm.epdm.business.period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epdm.business.accountorg.AccountOrgHelper;
import kd.epm.epdm.common.enums.PeriodDatastatusEnum;
import kd.epm.epdm.common.enums.PeriodGenTypeEnum;

public class PeriodHelper {

    /**
     * Each call returns a new instance; the class holds no fields, so any instance behaves the
     * same.
     */
    public static PeriodHelper get(){return new PeriodHelper();}

    /**是否自然月类型*/
    public static boolean isNatureMonthType(String generatetype) {
        return "1".equals(generatetype);
    }

    /**是否周类型*/
    public static boolean isWeekType(String generatetype) {
        return PeriodGenTypeEnum.Week.getCode().equals(generatetype);
    }

    /**是否自定义类型*/
    public static boolean isCustomType(DynamicObject periodtype) {
        // Reads generatetype from the period type object, so a null object throws
        // NullPointerException.
        return isCustomType(periodtype.getString("generatetype"));
    }

    /**是否自定义类型*/
    public static boolean isCustomType(String generatetype) {
        return PeriodGenTypeEnum.Custom.getCode().equals(generatetype);
    }

    /**
     * 保存期间信息
     * @param entities
     */
    public void save(DynamicObject[] entities){
        // Each outline is handled on its own: its periods are rebuilt from its period_entry rows
        // and saved separately.
        for (int index = 0, length = entities.length; index < length; ++index) {
            DynamicObject dyo = entities[index];
            DynamicObject periodType = dyo.getDynamicObject("group");
            int year = dyo.getInt("periodyear");
            DynamicObjectCollection entry = dyo.getDynamicObjectCollection("period_entry");//分录
            List<DynamicObject> dataEntities = new ArrayList<DynamicObject>(entry.size());
            //构造保存期间信息
            MainEntityType periodEntityType = EntityMetadataCache.getDataEntityType("epml_period");
            // The period type's primary key is cast straight to Long, so it must be a Long id.
            long typeId = (Long) periodType.getPkValue();
            periodType.getString("generatetype");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject dynaObj = new DynamicObject(periodEntityType);
                //获取期间的number
                int periodNum = Integer.parseInt(((DynamicObject) entry.get(i)).get("periodnumber").toString());
                //判断是否是调整期
                boolean isAdjustPeriod = (Boolean) ((DynamicObject) entry.get(i)).get("isadjustperiod");
                // The primary key is not generated fresh. PeriodUtilNew derives it from type,
                // year, period number and the adjustment flag, and it is set explicitly on the new
                // object.
                long pk = PeriodUtilNew.getPkId(typeId, year, periodNum, isAdjustPeriod);
                periodEntityType.getPrimaryKey().setValue(dynaObj, pk);
                dynaObj.set("periodoutline",dyo.getPkValue());
                dynaObj.set("periodtype", periodType);
                dynaObj.set("periodyear", year);
                dynaObj.set("name", ((DynamicObject) entry.get(i)).get("periodname"));
                // number is taken from periodnumber2, while periodnumber keeps the integer
                // position parsed above.
                dynaObj.set("number", ((DynamicObject) entry.get(i)).get("periodnumber2"));
                dynaObj.set("begindate", ((DynamicObject) entry.get(i)).get("begindate"));
                dynaObj.set("enddate", ((DynamicObject) entry.get(i)).get("enddate"));

                dynaObj.set("periodnumber", ((DynamicObject) entry.get(i)).get("periodnumber"));
                dynaObj.set("periodquarter", ((DynamicObject) entry.get(i)).get("periodquarter"));
                dynaObj.set("isadjustperiod", isAdjustPeriod);

                dataEntities.add(dynaObj);
            }
            // Existing periods of this outline and type are deleted just before the rebuilt set is
            // saved. An outline with no entry rows skips both steps, so its stored periods stay as
            // they were.
            if (!dataEntities.isEmpty()) {/*保存之前删除所有期间*/
                QFilter qperiodtype = new QFilter("periodtype", "=", periodType.get("id"));
                QFilter qperiodoutline = new QFilter("periodoutline", "=", dyo.getPkValue());
                DeleteServiceHelper.delete("epml_period", new QFilter[]{qperiodoutline, qperiodtype});
                SaveServiceHelper.save(dataEntities.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 删除期间轮廓
     * @param entities
     */
    public void deletePeroid(DynamicObject[] entities) {
        // Null or empty input does nothing.
        if(ArrayUtils.isEmpty(entities)){
            return;
        }
        Set<Long> oulineIds = Arrays.stream(entities).map(e->(Long)e.getPkValue()).collect(Collectors.toSet());
        // Both deletes run in one new transaction. Periods that point at the outlines go first,
        // then the outlines themselves, which are deleted through the first entity's type, so
        // every entity is expected to share that type.
        TXUtils.requiresNew(tx->{
            DeleteServiceHelper.delete("epml_period", new QFilter("periodoutline","in",oulineIds).toArray());
            DeleteServiceHelper.delete(entities[0].getDataEntityType(),oulineIds.toArray());
        });
    }



    /**
     * Returns one row per matching setting, with the modifier's name joined in; an org with no
     * setting contributes no row.
     */
    public  DynamicObjectCollection querySetting(Long periodId, Collection<Long> accountorgIds){
        QFilter filter = new QFilter("period","=",periodId);
        filter.and("accountorg","in",accountorgIds);
        return QueryServiceHelper.query("epml_periodsetting","id,period,accountorg,datastatus,modifier,modifytime,modifier.name",filter.toArray());
    }

    /**
     * 期间设置
     * @param periodId
     * @param accountorgIds
     * @return  key:账簿id
     */
    public  Map<Long,DynamicObject> querySettingMap(Long periodId,Collection<Long> accountorgIds){
        DynamicObjectCollection settings = querySetting(periodId, accountorgIds);
        // Collectors.toMap throws IllegalStateException if two settings for this period share an
        // accountorg.
        return settings.stream().collect(Collectors.toMap(e->e.getLong("accountorg"),e->e));
    }

    /**
     * Returns true only when a setting row exists and its datastatus equals the OPEN code; a
     * missing row counts as not open.
     */
    public boolean isPeriodOn(Long periodId,Long orgId){
        QFilter filter = new QFilter("period","=",periodId);
        filter.and("accountorg","=",orgId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epml_periodsetting", "datastatus", filter.toArray());
        if(dynamicObject==null){
            return false;
        }
        if(PeriodDatastatusEnum.OPEN.getCode().equals(dynamicObject.getString("datastatus"))){
            return true;
        }
        return false ;
    }

    /**
     * 判断提交的组织都开启期间
     * @param periodId
     * @param accountorgIds
     * @return 未开启期间组织的提示信息
     */
    public Optional<String> validateAllPeriodOn(Long periodId,Map<Long,String>accountorgIds){
        // The loop stops once more than count names have been collected, so the message lists at
        // most 11 organizations.
        int count = 10;
        List<String> noOpens = new ArrayList<>(16);
        QFilter filter = new QFilter("period","=",periodId);
        // Map keys are org ids and values are the names shown in the message.
        filter.and("accountorg","in",accountorgIds.keySet());
        filter.and("datastatus","=",PeriodDatastatusEnum.OPEN.getCode());
        DynamicObjectCollection dyns = QueryServiceHelper.query("epml_periodsetting", "accountorg", filter.toArray());
        // If the number of open rows equals the number of requested orgs, all orgs are treated as
        // open and the second pass is skipped.
        if(dyns.size()==accountorgIds.size()){
            return Optional.empty();
        }

        Set<Long> openOrgs = dyns.stream().map(e->e.getLong("accountorg")).collect(Collectors.toSet());

        // Orgs missing from openOrgs are collected in the map's iteration order.
        for(Map.Entry<Long,String> entry:accountorgIds.entrySet()){
            if(noOpens.size()>count){
                break;
            }
            if(!openOrgs.contains(entry.getKey())){
                noOpens.add(entry.getValue());
            }
        }

        if(CollectionUtils.isNotEmpty(noOpens)){
            return Optional.of(String.format(
                    ResManager.loadKDString("存在未开启期间的组织：%s。","PeriodHelper_1","epm-epml-business", new Object[0])
                    , String.join(",",noOpens)));
        }

        return Optional.empty();
    }

    /**
     *  根据当前期间轮廓获取最近一个启用状态的期间轮廓id
     * @param periodtypeId
     * @param periodyear
     * @return
     */
    public Long getLastPeriodoutlineId(Long periodtypeId,int periodyear) {
        QFilter filter = new QFilter("group","=",periodtypeId);
        // Only earlier years are considered, and just the latest one is fetched. If that outline's
        // enable value is "0", the result is null and no older year is checked.
        filter.and("periodyear","<",periodyear);
        DynamicObjectCollection list = QueryServiceHelper.query("epml_periodoutline", "id,enable"
                , filter.toArray(), "periodyear desc", 1);
        DynamicObject lastPeriodoutline  = CollectionUtils.isNotEmpty(list)?list.get(0) : null;
        if(null != lastPeriodoutline && !"0".equals(lastPeriodoutline.getString("enable"))){
            return lastPeriodoutline.getLong("id");
        }
        return null;
    }

    /**
     * 查询关闭的期间
     * @param periodoutlineId
     * @param accountorgIds
     * @return   <组织  <期间id ,期间number>
     */
    public Map<Long,List<Pair<Long,String>>> queryYearClosedPeriods(Long periodoutlineId, Collection<Long> accountorgIds){
        QFilter filter = new QFilter("periodoutline","=",periodoutlineId);
        filter.and("accountorg","in",accountorgIds);
        filter.and("datastatus","=", PeriodDatastatusEnum.CLOSE.getCode());

        DynamicObjectCollection list = QueryServiceHelper.query("epml_periodsetting", "accountorg,period,period.number", filter.toArray());
        // Settings are grouped by org, and each group becomes a list of (period id, number) pairs
        // sorted by id descending, so the highest-id closed period comes first. Orgs with no
        // closed period are absent from the map.
        Map<Long,List<Pair<Long,String>>> preCloseds =list.stream().collect(Collectors.groupingBy(e->e.getLong("accountorg")))
                .entrySet().stream().collect(Collectors.toMap(e->e.getKey()
                        ,e-> e.getValue().stream().map(o-> Pair.onePair(o.getLong("period"),o.getString("period.number")))
                                            .sorted(Comparator.comparing(i->((Pair<Long,String>)i).p1).reversed())
                                            .collect(Collectors.toList())));
        return preCloseds;
    }

    /**
     * 查询Period的id
     * @param periodAndTypes
     * @return
     */
    public Map<String, Long> queryPeriodIdByNumber(Set<String> periodAndTypes) {
        // Each key in periodAndTypes has the form "periodNumber,periodTypeNumber".
        Map<String, Long> periodIds = new HashMap(periodAndTypes.size());

        Set<String> periods = new HashSet<>(16);
        Set<String> periodtypes = new HashSet<>(16);
        for (String periodAndType : periodAndTypes) {
            // A key without a comma adds only a period number. It can never match later, because
            // the rebuilt keys always contain a comma.
            String[] _periodAndType = periodAndType.split(",");
            if(null!= _periodAndType && _periodAndType.length>0){
                periods.add(_periodAndType[0]);
                if(_periodAndType.length>1){
                    periodtypes.add(_periodAndType[1]);
                }
            }

        }
        // The query filters period numbers and type numbers independently, so it can return pairs
        // that were not asked for. For example, keys "A,X" and "B,Y" also bring back a row B with
        // type X.
        QFilter filter = new QFilter("number","in",periods)
                .and("periodtype.number","in",periodtypes);
        DynamicObjectCollection list = QueryServiceHelper.query("epml_period",
                "id,number,periodtype.number", filter.toArray());
        for (DynamicObject dyn : list) {
            String pkey = String.join(",",dyn.getString("number"),dyn.getString("periodtype.number"));
            // This check drops those cross pairs and keeps only exact requested ones.
            if(periodAndTypes.contains(pkey)) {
                periodIds.put(pkey, dyn.getLong("id"));
            }
        }
        return periodIds;
    }

    /**
     * 查询上一期间
     * @param periodoutlineId
     * @param period
     * @return
     */
    public Pair<Long,String> getPrePeriodId(Long periodoutlineId, String period) {
        Pair<Long,String> prePeriod = null;
        QFilter filter = new QFilter("periodoutline", "=", periodoutlineId);
        // Periods are sorted by id, and the row just before the matching number is taken as the
        // previous period.
        DynamicObjectCollection list = QueryServiceHelper.query("epml_period", "id,number",filter.toArray(),"id");
        for(int i=0;i<list.size();i++){
            String periodNum = ((DynamicObject) list.get(i)).getString("number");
            if(periodNum.equals(period)){
                // The first period of the outline has no predecessor and yields null; a number
                // that is not found also leaves null.
                prePeriod = i==0?null:Pair.onePair(((DynamicObject) list.get(i-1)).getLong("id"),((DynamicObject) list.get(i-1)).getString("number"));
                break;
            }

        }
        return prePeriod;
    }

    /**
     * 查询期间轮廓下截至传入期间（含）的所有期间
     * @param periodoutlineId
     * @param period
     * @return
     */
    public List<Pair<Long, String>> getCurrentYearPassPeriodId(Long periodoutlineId, String period){
        List<Pair<Long, String>> passPeriods = new LinkedList<>();

        QFilter filter = new QFilter("periodoutline", "=", periodoutlineId);
        DynamicObjectCollection list = QueryServiceHelper.query("epml_period", "id,number",filter.toArray(),"id");
        // Each pair is added before the match check, so the matching period is included. If period
        // never matches, every period of the outline is returned.
        for(int i=0;i<list.size();i++){
            passPeriods.add(Pair.onePair(((DynamicObject) list.get(i)).getLong("id"),((DynamicObject) list.get(i)).getString("number")));
            String periodNum = ((DynamicObject) list.get(i)).getString("number");
            if(periodNum.equals(period)){
                break;
            }

        }
        return passPeriods;

    }

    /**
     * 查询期间轮廓的最后一个期间
     * @param periodoutlineId
     * @return
     */
    public Pair<Long,String> getLastPeriodId(Long periodoutlineId) {
        Pair<Long,String> prePeriod = null;
        // An id rejected by IDUtils.isNotNull, or an outline with no periods, returns null.
        if(IDUtils.isNotNull(periodoutlineId)) {
            QFilter filter = new QFilter("periodoutline", "=", periodoutlineId);
            // Rows are sorted by id descending, so the first row is the period with the highest
            // id.
            DynamicObjectCollection list = QueryServiceHelper.query("epml_period", "id,number", filter.toArray(), "id desc");
            if(CollectionUtils.isNotEmpty(list)){
                prePeriod = Pair.onePair(((DynamicObject) list.get(0)).getLong("id"), ((DynamicObject) list.get(0)).getString("number"));
            }
        }
        return prePeriod;
    }

    /**
     * 查询上一期间
     * @param periodId
     * @return
     */
    public Pair<Long,String> getPrePeriodId(Long periodId) {
        // Looks up the period's outline and number, then delegates to the outline-based overload;
        // an unknown id returns null.
        DynamicObject period = QueryServiceHelper.queryOne("epml_period", "id,number,periodoutline.id",
                new QFilter("id","=",periodId).toArray());
        if(null == period){
            return null;
        }
        return getPrePeriodId(period.getLong("periodoutline.id"),period.getString("number"));
    }

    /**
     * 通过开始结束number查询区间的period
     * @param periodoutlineId
     * @param periodNumberStart
     * @param periodNumberEnd
     * @return
     */
    public DynamicObjectCollection getPeriodRange(Long periodoutlineId, int periodNumberStart, int periodNumberEnd){
        // Both bounds are inclusive, and results are ordered by periodnumber. For example, bounds
        // 1 and 3 return whichever of periods 1, 2 and 3 exist.
        QFilter filter = new QFilter("periodoutline", "=", periodoutlineId);
        filter.and("periodnumber",">=",periodNumberStart);
        filter.and("periodnumber","<=",periodNumberEnd);
        DynamicObjectCollection list = QueryServiceHelper.query("epml_period", "id,number,periodyear,periodoutline.id,periodnumber"
                ,filter.toArray(),"periodnumber");
        return list;
    }

    /**
     * 期间类型转换显示
     * @param pageData
     */
    public void convertPeriodTypeShow(DynamicObjectCollection pageData) {
        // Uses periodtype as the field key.
        convertPeriodTypeShow(pageData,"periodtype");
    }

    /**
     * 期间类型转换显示
     * @param pageData
     * @param fieldKey
     */
    public void convertPeriodTypeShow(DynamicObjectCollection pageData, String fieldKey) {
        // A collection whose row type has no such property is left unchanged.
        if(null==pageData.getDynamicObjectType().getProperty(fieldKey)){
            return;
        }
        Set<String> periodtypes = pageData.stream()
                .map(o->o.getString(fieldKey))
                .collect(Collectors.toSet());

        // Names for all distinct type numbers are fetched in one call before any row is rewritten.
        Map<String,String> periodtypeNames = AccountOrgHelper.get().queryName("epml_periodtype",periodtypes);
        for (DynamicObject data: pageData) {
            String periodtype = data.getString(fieldKey);
            if(StringUtils.isNotEmpty(periodtype)){
                // The field value is replaced in place by the number, a space and the name; for
                // example, number 01 with name N becomes "01 N".
                data.set(fieldKey,String.join(" ",periodtype,periodtypeNames.get(periodtype)));
            }
        }
    }

    public DynamicObject getPeriod(Long periodId){
        // Unlike the query methods, this loads a full business object through
        // BusinessDataServiceHelper.
        return BusinessDataServiceHelper.loadSingle("epml_period",new QFilter("id","=",periodId).toArray());
    }

}
