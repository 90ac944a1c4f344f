package kd.epm.epdm.business;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.HostDatabase;
import kd.bos.form.FormMetadataCache;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.mvc.cache.PageCache;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.HostStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.LocalMemoryCache;
import kd.epm.epdm.common.cache.EpdmLocalMemoryCache;

/** Base of the job tests: each test starts on an empty stand-in host and seeds its own input. */
public abstract class HostTest {

    /**
     * Every store, cache and the request context are reset before each test, so rows, metadata and
     * user context never leak between tests.
     */
    @BeforeEach
    void resetHost() {
        HostStore.reset();
        HostDatabase.reset();
        LocalMemoryCache.clearAll();
        EpdmLocalMemoryCache.clearAll();
        ThreadCache.clear();
        PageCache.clearAll();
        MetadataDao.clear();
        AppReader.clear();
        FormMetadataCache.clear();
        OpenApiSdkUtil.reset();
        RequestContext.set(null);
    }

    /** Saves a new entity object with the given properties (key, value, key, value, ...) and returns it. */
    protected static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** Runs SQL statements on the H2 database of a route. */
    protected static void sql(String routeKey, String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.of(routeKey), statement);
        }
    }

    /**
     * Keeps argument order. A repeated key keeps its last value.
     */
    protected static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
