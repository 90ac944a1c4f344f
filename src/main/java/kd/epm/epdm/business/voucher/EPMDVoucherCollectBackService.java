/*
 * Backfills the collector and collect time on voucher rows that have a batch number but no collect
 * time. Both values come from the ETL running-status record whose deploy ID equals the batch
 * number. afterCollect runs the work on a shared thread pool under a distributed lock. doAction
 * streams the matching rows, builds update parameters and flushes them through doUpdate in
 * batches. Rows whose batch info is not yet cached get deferred fill-in actions, which doUpdate
 * runs after it loads that info.
 */
package kd.epm.epdm.business.voucher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epdm.common.util.LongUtil;

/**
 * @Description 回填凭证 数据采集人、采集时间
 */
public class EPMDVoucherCollectBackService {
    /**
     * The fbatchno != ' ' condition keeps only rows with a non-blank batch number; fcollecttime is
     * null keeps rows not yet backfilled.
     */
    private static final String QUERY_SQL = "select FID,fbatchno from t_epm_voucher where fbatchno != ' ' and fcollecttime is null";
    /**
     * The parameter order matches each row array: collector ID, collect time, voucher ID.
     */
    private static final String UPDATE_ROW_SQL = "UPDATE t_epm_voucher SET fcollectorid=?,fcollecttime=? WHERE fid=?";
    /**
     * Used for batches with no running-status record, so those rows get collector 0 and a null
     * time.
     */
    private static final Tuple<Long, Date> DEFAULT_COLLECT_INFO = Tuple.create(0L, null);
    private static final int BATCH_SIZE = 10000;
    /**
     * Resolved once at class load from the voucher entity's metadata, so the query and the updates
     * both go to that entity's database.
     */
    private static final DBRoute dbRoute = new DBRoute(MetadataServiceHelper.getDataEntityType("epdm_voucherdesc").getDBRouteKey());

    @Deprecated
    public void afterCollect() {
        EpbsThreadPools.commonExecute(() -> doActionInLock(lock -> doAction()));
    }

    private void doAction() {
        List<Object[]> list = new ArrayList<>(16);
        List<Long> deployIdList = new ArrayList<>(16);
        List<Runnable> action = new ArrayList<>(16);
        // Cache from batch number to (collector, time). It is never cleared, so batches loaded in
        // one flush are reused in later ones.
        Map<String, Tuple<Long, Date>> deployCreateMap = new HashMap<>(16);
        DB.query(dbRoute, QUERY_SQL, rs -> {
            while (rs.next()) {
                String deployId = rs.getString("fbatchno");
                long id = rs.getLong("FID");

                Object[] objects = new Object[3];

                Tuple<Long, Date> createInfo = deployCreateMap.get(deployId);
                // Cached batches fill the row right away; others are queued so doUpdate can fill
                // them once the batch info is loaded.
                if (createInfo != null) {
                    objects[0] = createInfo.item1;
                    objects[1] = createInfo.item2;
                } else {
                    deployIdList.add(LongUtil.toLong(deployId));
                    // filled in once the batch's collect info has been loaded
                    action.add(() -> {
                        Tuple<Long, Date> tuple = deployCreateMap.get(deployId);
                        objects[0] = tuple.item1;
                        objects[1] = tuple.item2;
                    });
                }
                objects[2] = id;

                list.add(objects);
                // Flushes when the pending list exceeds BATCH_SIZE, that is, at 10001 rows.
                doUpdate(list.size() > BATCH_SIZE, list, deployIdList, action, deployCreateMap);
            }
            return rs;
        });


        // Flushes the remaining rows after the result set is exhausted.
        doUpdate(!list.isEmpty(), list, deployIdList, action, deployCreateMap);
    }

    private void doUpdate(boolean isUpdate, List<Object[]> list, List<Long> deployIdList, List<Runnable> action, Map<String, Tuple<Long, Date>> deployCreateMap) {
        if (!isUpdate) {
            return;
        }

        String selectFields = String.join(",", "createtime", "deployid", "creater");
        DynamicObjectCollection query = QueryServiceHelper.query("epdm_etl_running_status", selectFields, new QFilter[]{new QFilter("deployid", "in", deployIdList)});
        for (DynamicObject dynamicObject : query) {
            String deployId = dynamicObject.getString("deployid");
            long collectorId = dynamicObject.getLong("creater");
            Date collectDate = dynamicObject.getDate("createtime");
            deployCreateMap.put(deployId, Tuple.create(collectorId, collectDate));
        }
        // Batches with no running-status record get the default, so every deferred action finds a
        // tuple.
        deployIdList.forEach(deployIdItem -> deployCreateMap.putIfAbsent(String.valueOf(deployIdItem), DEFAULT_COLLECT_INFO));
        // Must run after the map is filled, since each action reads its batch's tuple, and before
        // the batch update, which sends the arrays as they stand.
        action.forEach(Runnable::run);
        DB.executeBatch(dbRoute, UPDATE_ROW_SQL, list);
        // Clearing the lists starts the next batch empty; the cache map is kept.
        list.clear();
        action.clear();
        deployIdList.clear();
    }


    /**
     * Blocks until the named lock is held and releases it in finally, even if the work throws.
     */
    private void doActionInLock(Consumer<DLock> consumer) {
        DLock lock = null;
        try {
            lock = DLock.create("EPMDVoucherHeadCreateService/createHead");
            lock.lock();
            consumer.accept(lock);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }

    }

}
