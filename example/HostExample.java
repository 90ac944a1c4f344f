/*
 * Runs example cases, each a directory under the data root, against entry points of the module and
 * prints what each one wrote. main lists the case directories, checks the single argument and
 * calls run for one case or for every case in name order. run resets shared state and seeds it
 * from the case's files through seed and fill. It then takes a snapshot, hands input.json to one
 * of five helpers chosen by the name's first two letters, waits for the thread pools, and prints
 * the difference from a second snapshot. plain and cast turn parsed JSON into the mutable maps,
 * lists and Long values that fill and the helpers work on.
 */
package example;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.HostDatabase;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.HostStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.cache.LocalMemoryCache;
import kd.epm.epbs.common.mq.publisher.MQCommonPublisher;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epdm.common.cache.EpdmLocalMemoryCache;

/**
 * Plays the platform for the module's entry classes that it loads by name: seeds the stand-in host from
 * example/data/&lt;case&gt;/ (&lt;entity&gt;.json: array of objects, an array value being entry rows and
 * {"$ref": entity, "id": n} a reference; &lt;routeKey&gt;.sql: statements ending with ';'; routes.properties:
 * routeKey=database type), calls the entry with the case's input.json and prints what came back and what it wrote.
 */
public final class HostExample {

    /**
     * Root of the case directories. The example.data system property overrides the relative
     * default, which resolves against the working directory.
     */
    private static final Path DATA = Paths.get(System.getProperty("example.data", "example/data"));

    private HostExample() {
    }

    /**
     * Every entry listed under the data root is offered as a case name, and "all" runs them in
     * sorted order.
     */
    public static void main(String[] args) throws Exception {
        List<String> cases;
        try (Stream<Path> dirs = Files.list(DATA)) {
            cases = dirs.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        // && binds tighter than ||, so this reads as "not exactly one argument, or a name that is
        // neither a listed case nor all". For example, a single argument h9 with no such directory
        // prints usage and runs nothing.
        if (args.length != 1 || !cases.contains(args[0]) && !"all".equals(args[0])) {
            System.out.println("usage: HostExample <case>, one of " + cases + " or all");
            return;
        }
        // List.of wraps a single case so that one case and "all" share the same loop. Because
        // cases is sorted, "all" runs h1 cases before h2 cases, and so on.
        for (String c : "all".equals(args[0]) ? cases : List.of(args[0])) {
            run(c);
        }
    }

    private static void run(String name) throws Exception {
        System.out.println("== " + name);
        // Everything shared between cases is reset before seeding. In an "all" run, data seeded or
        // written by one case therefore cannot show up in the next case's baseline or diff.
        HostStore.reset();
        HostDatabase.reset();
        LocalMemoryCache.clearAll();
        EpdmLocalMemoryCache.clearAll();
        ThreadCache.clear();
        PageCache.clearAll();
        RequestContext.set(null);
        Path dir = DATA.resolve(name);
        seed(dir);
        // The baseline is taken after seeding, so the printed diff holds only what the entry
        // changed, not the seed data itself.
        Map<String, Set<String>> before = snapshot();
        // plain turns Integer values into Long, which is why some helpers narrow numbers back to
        // int where an entry expects them.
        Object input = plain(JSON.parse(read(dir.resolve("input.json"))));
        // Dispatch uses the first two characters of the directory name, so two cases named h3-a
        // and h4-b both go to jobs. Any prefix other than h1 to h6 reaches default and throws.
        switch (name.substring(0, 2)) {
            case "h1": diBatchMessage(cast(input)); break;
            case "h2": etlStatusMessages(cast(input)); break;
            case "h3": case "h4": jobs(cast(input)); break;
            case "h5": upgrades(cast(input)); break;
            case "h6": sdkCalls(cast(input)); break;
            default: throw new IllegalArgumentException("no entry for case " + name);
        }
        // Waits up to 60 seconds for the module's thread pools before the second snapshot, so work
        // handed to them by the entry can appear in the diff.
        EpbsThreadPools.awaitIdle(60_000L);
        printWritten(before, snapshot());
    }

    /** The message AbstractDIIntegrateService.batchDistribute publishes, with the types it puts in. */
    private static void diBatchMessage(Map<String, Map<String, Object>> mqMap) {
        // The input must contain a paramMap entry holding offset and batchNumber; a missing one
        // throws NullPointerException. Both arrive as Long from plain and are replaced by Integer
        // before the whole map is serialized and published.
        Map<String, Object> param = mqMap.get("paramMap");
        param.put("offset", ((Number) param.get("offset")).intValue());
        param.put("batchNumber", ((Number) param.get("batchNumber")).intValue());
        // The id returned by the publish call is used only to look up that message's ack state for
        // the printed line.
        String id = MQCommonPublisher.publishDIDataIntegrationBat(ObjectSerialUtil.toByteSerialized(mqMap));
        System.out.println("batch " + param.get("batchNumber") + " of " + param.get("mark") + " -> "
                + MQCommonPublisher.registrations().get("epm.epdm.di_integration_bat") + ": " + MQCommonPublisher.ackState(id));
    }

    /** Status messages of the data flow engine, published to the ETL callback queue. */
    private static void etlStatusMessages(List<Map<String, Object>> messages) {
        // Messages are published one at a time in list order. Each is printed with the queue's
        // registration and its own ack state.
        for (Map<String, Object> message : messages) {
            String id = MQCommonPublisher.publish("epm.epdm.etl_callback", message);
            System.out.println(message + " -> " + MQCommonPublisher.registrations().get("epm.epdm.etl_callback") + ": "
                    + MQCommonPublisher.ackState(id));
        }
    }

    /** JobInfos run by the schedule; prints each task's outcome and the files it fed back. */
    private static void jobs(List<Map<String, Object>> jobs) throws IOException {
        for (Map<String, Object> job : jobs) {
            // Each job map supplies name, taskClassname and params. params goes through cast
            // without a check, so a wrong shape fails inside setParams or later.
            JobInfo info = new JobInfo();
            info.setName((String) job.get("name"));
            info.setTaskClassname((String) job.get("taskClassname"));
            info.setParams(cast(job.get("params")));
            TaskInfo task = JobClient.queryTask(JobClient.dispatch(info));
            // A null failure message is left out, so a task that did not fail prints only status,
            // progress and data.
            System.out.println(info.getName() + ": " + task.getStatus() + " " + task.getProgress() + "% "
                    + (task.getFailureMessage() == null ? "" : task.getFailureMessage() + " ") + task.getData());
            // Only tasks that put a fileUrl into their custom data get a file printed; a null
            // custom data map is treated the same as no URL.
            Object url = task.getCustomData() == null ? null : task.getCustomData().get("fileUrl");
            if (url != null) {
                printFile(url.toString());
            }
        }
    }

    /**
     * The cache key is everything after the last "id=" in the URL, so ".../download?id=abc" reads
     * key abc from the "tempfile" region. With no "id=", lastIndexOf gives -1, and the key becomes
     * the URL from its third character onward.
     */
    private static void printFile(String url) throws IOException {
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content file = files.get("tempfile", url.substring(url.lastIndexOf("id=") + 3));
        byte[] bytes = file.getInputStream().readAllBytes();
        System.out.println("  file " + file.getFilename() + ":");
        // Only the .xlsx suffix selects workbook parsing, and only the first sheet is printed, one
        // line per row with cells joined by " | " as DataFormatter renders them. POI iterates only
        // rows and cells that exist, so missing cells add no separator.
        if (file.getFilename().endsWith(".xlsx")) {
            try (org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(bytes))) {
                org.apache.poi.ss.usermodel.DataFormatter fmt = new org.apache.poi.ss.usermodel.DataFormatter();
                for (org.apache.poi.ss.usermodel.Row row : wb.getSheetAt(0)) {
                    List<String> cells = new ArrayList<>();
                    row.forEach(cell -> cells.add(fmt.formatCellValue(cell)));
                    System.out.println("    " + String.join(" | ", cells));
                }
            }
        } else {
            // Any other file is decoded as UTF-8 and printed line by line with an indent.
            new String(bytes, StandardCharsets.UTF_8).lines().forEach(l -> System.out.println("    " + l));
        }
    }

    /** Upgrades, created by class name and run with excute(). */
    private static void upgrades(List<String> classes) throws Exception {
        // Each class needs a public no-argument constructor and a public no-argument method named
        // excute. Its return value is printed as JSON, so a void method prints null.
        for (String c : classes) {
            Object upgrade = Class.forName(c).getDeclaredConstructor().newInstance();
            Object result = upgrade.getClass().getMethod("excute").invoke(upgrade);
            System.out.println(c + ": " + JSON.toJSONString(result));
        }
    }

    /** The SDK field service, called with MainModelFieldParameter. */
    private static void sdkCalls(List<Map<String, Object>> calls) throws Exception {
        // Both classes are resolved by name when the helper runs. The parameter class must offer a
        // public constructor taking a Map, and the service class a public execute method taking
        // that parameter type.
        Class<?> param = Class.forName("kd.sdk.epm.epdm.bean.MainModelFieldParameter");
        Object service = Class.forName("kd.epm.epdm.business.sdk.SdkMainModelFieldServiceImpl").getDeclaredConstructor().newInstance();
        Method execute = service.getClass().getMethod("execute", param);
        // One service instance handles every call, and each input map is wrapped in a new
        // parameter object.
        for (Map<String, Object> params : calls) {
            Object result = execute.invoke(service, param.getConstructor(Map.class).newInstance(params));
            System.out.println("execute " + params + ": " + JSON.toJSONString(result));
        }
    }

    // ---- seeding and what was written

    private static void seed(Path dir) throws IOException {
        // Order matters here: routes.properties declares each route's database type first, then
        // every .sql file runs, and entity .json files are saved last.
        Path routes = dir.resolve("routes.properties");
        if (Files.exists(routes)) {
            Properties p = new Properties();
            p.load(Files.newBufferedReader(routes, StandardCharsets.UTF_8));
            // Each value must equal a DBType constant name after trimming; otherwise valueOf
            // throws IllegalArgumentException and seeding stops.
            p.forEach((k, v) -> HostDatabase.declareType(k.toString(), DBType.valueOf(v.toString().trim())));
        }
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) {
            // Files are sorted by name, so scripts and entity files load in a fixed order, with
            // a.sql running before b.sql.
            files = s.sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            String file = f.getFileName().toString();
            if (file.endsWith(".sql")) {
                String route = file.substring(0, file.length() - 4);
                // A statement ends at a semicolon followed only by optional whitespace and then a
                // line break or the end of input. A semicolon with more text after it on the same
                // line does not split the statement.
                for (String statement : read(f).split(";\\s*(\\R|$)")) {
                    // Blank pieces, such as whitespace left after the last statement, are skipped,
                    // and each statement runs trimmed on the route named by the file.
                    if (!statement.isBlank()) {
                        DB.execute(DBRoute.of(route), statement.trim());
                    }
                }
            }
        }
        for (Path f : files) {
            String file = f.getFileName().toString();
            // input.json is the entry's input, so it is excluded from seeding; every other .json
            // file names an entity.
            if (file.endsWith(".json") && !"input.json".equals(file)) {
                String entity = file.substring(0, file.length() - 5);
                // An entity file must be a JSON array of objects. Each object becomes one new
                // object of that entity, and all rows of a file are saved together in one call.
                List<Map<String, Object>> rows = cast(plain(JSON.parse(read(f))));
                List<DynamicObject> objects = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                    fill(entity, "", o, row);
                    objects.add(o);
                }
                SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Copies one JSON row onto a DynamicObject key by key. A map with "$ref" registers a reference
     * from the field path to the named entity and stores only its id. A non-empty list whose first
     * element is a map becomes rows of the entry collection named by the key, each filled
     * recursively with path set to that key plus a dot. So a $ref under org inside entry rows
     * registers as entry.org.
     */
    private static void fill(String entity, String path, DynamicObject o, Map<String, Object> values) {
        values.forEach((k, v) -> {
            if (v instanceof Map && ((Map<?, ?>) v).containsKey("$ref")) {
                HostStore.reference(entity, path + k, (String) ((Map<?, ?>) v).get("$ref"));
                o.set(k, ((Map<?, ?>) v).get("id"));
            } else if (v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).get(0) instanceof Map) {
                for (Object row : (List<?>) v) {
                    fill(entity, k + ".", o.getDynamicObjectCollection(k).addNew(), cast(row));
                }
            } else {
                // Scalars, maps without "$ref", empty lists and lists of scalars all land here and
                // are set as they are.
                o.set(k, v);
            }
        });
    }

    /** Every stored object (by entity) and every table row (by route and table), as text. */
    private static Map<String, Set<String>> snapshot() throws Exception {
        // TreeMap and TreeSet keep keys and rows sorted, so output order is stable and two
        // snapshots compare row by row regardless of storage order. Identical row texts collapse
        // into one entry.
        Map<String, Set<String>> all = new TreeMap<>();
        for (String entity : HostStore.entities()) {
            // Stored objects are compared only by their toString form.
            all.put("entity " + entity, HostStore.all(entity).stream().map(Object::toString).collect(Collectors.toCollection(TreeSet::new)));
        }
        for (String db : HostDatabase.databases()) {
            try (Connection c = HostDatabase.connection(db); Statement st = c.createStatement()) {
                List<String> tables = new ArrayList<>();
                // Only tables of the PUBLIC schema are read, on every database the host has
                // opened.
                try (ResultSet rs = st.executeQuery("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC'")) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
                for (String t : tables) {
                    Set<String> rows = new TreeSet<>();
                    // The name is quoted so it is used exactly as the catalog returned it, letter
                    // case included.
                    try (ResultSet rs = st.executeQuery("select * from \"" + t + "\"")) {
                        ResultSetMetaData md = rs.getMetaData();
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                // Column labels are lower-cased and kept in column order, so the
                                // same row always yields the same text.
                                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                            }
                            rows.add(row.toString());
                        }
                    }
                    // The key joins database and lower-cased table, so table T_A on database x is
                    // listed as "table x.t_a".
                    all.put("table " + db + "." + t.toLowerCase(), rows);
                }
            }
        }
        return all;
    }

    /**
     * For each key of the after snapshot, prints rows that disappeared with "-" and then rows that
     * appeared with "+". The key is printed only if at least one line differs. A changed row shows
     * as its old text removed and its new text added. Keys present only in before are not visited.
     */
    private static void printWritten(Map<String, Set<String>> before, Map<String, Set<String>> after) {
        System.out.println("-- written:");
        after.forEach((k, rows) -> {
            Set<String> old = before.getOrDefault(k, Set.of());
            List<String> lines = new ArrayList<>();
            old.stream().filter(r -> !rows.contains(r)).forEach(r -> lines.add("  - " + r));
            rows.stream().filter(r -> !old.contains(r)).forEach(r -> lines.add("  + " + r));
            if (!lines.isEmpty()) {
                System.out.println(k);
                lines.forEach(System.out::println);
            }
        });
    }

    /** JSON as plain Java: maps, lists, whole numbers as Long. */
    private static Object plain(Object json) {
        // Builds new LinkedHashMap and ArrayList copies, so callers get ordinary mutable
        // collections they can put into, as diBatchMessage does when it replaces offset.
        if (json instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) json).forEach((k, v) -> m.put(k.toString(), plain(v)));
            return m;
        }
        if (json instanceof List) {
            return ((List<?>) json).stream().map(HostExample::plain).collect(Collectors.toCollection(ArrayList::new));
        }
        // Only Integer is widened, so 3 becomes 3L; values the parser produced as Long, BigDecimal
        // or anything else pass through unchanged.
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    private static String read(Path f) throws IOException {
        return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}
