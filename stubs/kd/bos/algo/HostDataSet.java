// Host-internal (no platform counterpart): the in-memory DataSet of the stand-in host, built from rows or a JDBC ResultSet.
package kd.bos.algo;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.AbstractRow;

public final class HostDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    private HostDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new HostDataSet(meta, new ArrayList<>(rows));
    }

    /** Reads the result set fully (it is not closed here); column labels become the field names. */
    public static DataSet of(ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            Field[] fields = new Field[n];
            for (int i = 0; i < n; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1), DataType.ofSqlType(md.getColumnType(i + 1)));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = jdbcValue(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new HostDataSet(new RowMeta(fields), rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows not yet read from a DataSet, as value arrays (the DataSet is consumed). */
    public static List<Object[]> rows(DataSet ds) {
        if (ds instanceof HostDataSet) {
            HostDataSet h = (HostDataSet) ds;
            List<Object[]> out = new ArrayList<>(h.rows.subList(h.pos, h.rows.size()));
            h.pos = h.rows.size();
            return out;
        }
        List<Object[]> out = new ArrayList<>();
        int n = ds.getRowMeta().getFieldCount();
        while (ds.hasNext()) {
            Row r = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = r.get(i);
            }
            out.add(values);
        }
        return out;
    }

    static Object jdbcValue(Object v) throws SQLException {
        if (v instanceof Clob) {
            try (Reader r = ((Clob) v).getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                int len;
                while ((len = r.read(buf)) > 0) {
                    sb.append(buf, 0, len);
                }
                return sb.toString();
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        if (v instanceof OffsetDateTime) {
            return Timestamp.valueOf(((OffsetDateTime) v).toLocalDateTime());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        return v;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new AbstractRow.ValuesRow(meta, rows.get(pos++));
    }

    private List<Object[]> remaining() {
        return rows.subList(pos, rows.size());
    }

    @Override
    public DataSet range(int start, int length) {
        List<Object[]> rest = remaining();
        int from = Math.max(0, Math.min(start, rest.size()));
        int to = (int) Math.min((long) from + Math.max(0, length), rest.size());
        return new HostDataSet(meta, new ArrayList<>(rest.subList(from, to)));
    }

    @Override
    public DataSet top(int n) {
        return range(0, n);
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
        for (Object[] row : remaining()) {
            unique.putIfAbsent(key(row, null), row);
        }
        return new HostDataSet(meta, new ArrayList<>(unique.values()));
    }

    @Override
    public DataSet union(DataSet... others) {
        List<Object[]> all = new ArrayList<>(remaining());
        for (DataSet other : others) {
            if (other.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union needs the same field count: " + meta.getFieldCount()
                        + " <> " + other.getRowMeta().getFieldCount());
            }
            all.addAll(rows(other));
        }
        return new HostDataSet(meta, all);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String spec : fields) {
            if (spec == null || spec.trim().isEmpty()) {
                continue;
            }
            String[] parts = spec.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> compareValues(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        List<Object[]> sorted = new ArrayList<>(remaining());
        sorted.sort(cmp);
        return new HostDataSet(meta, sorted);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields == null ? new String[0] : fields);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    @Override
    public String toString() {
        return "DataSet" + Arrays.toString(meta.getFieldNames()) + " rows=" + rows.size();
    }

    /** Compares two column values: nulls first, numbers by value, dates by time, else natural order or text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return DataType.toBigDecimal(a).compareTo(DataType.toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static List<Object> key(Object[] row, int[] idx) {
        int n = idx == null ? row.length : idx.length;
        List<Object> key = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            Object v = row[idx == null ? i : idx[i]];
            if (v instanceof Number) {
                v = DataType.toBigDecimal(v).stripTrailingZeros();
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            key.add(v);
        }
        return key;
    }

    private final class Grouping implements GroupbyDataSet {

        private final String[] groupFields;
        private final List<String[]> aggregates = new ArrayList<>();

        Grouping(String[] groupFields) {
            this.groupFields = groupFields;
        }

        private GroupbyDataSet add(String func, String field, String alias) {
            aggregates.add(new String[]{func, field, alias == null ? field : alias});
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return add("sum", field, null);
        }

        @Override
        public GroupbyDataSet count(String alias) {
            return add("count", null, alias == null ? "count" : alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return add("max", field, null);
        }

        @Override
        public GroupbyDataSet min(String field) {
            return add("min", field, null);
        }

        @Override
        public DataSet finish() {
            int[] gIdx = new int[groupFields.length];
            List<Field> outFields = new ArrayList<>();
            for (int i = 0; i < groupFields.length; i++) {
                gIdx[i] = meta.getFieldIndex(groupFields[i]);
                Field f = meta.getField(gIdx[i]);
                outFields.add(new Field(f.getName(), f.getAlias(), f.getDataType()));
            }
            int[] aIdx = new int[aggregates.size()];
            for (int i = 0; i < aggregates.size(); i++) {
                String[] agg = aggregates.get(i);
                aIdx[i] = agg[1] == null ? -1 : meta.getFieldIndex(agg[1]);
                DataType type;
                if ("count".equals(agg[0])) {
                    type = DataType.LongType;
                } else if ("sum".equals(agg[0])) {
                    DataType src = meta.getDataType(aIdx[i]);
                    type = src == DataType.IntegerType || src == DataType.LongType ? DataType.LongType : DataType.BigDecimalType;
                } else {
                    type = meta.getDataType(aIdx[i]);
                }
                outFields.add(new Field(agg[2], type));
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            int width = groupFields.length + aggregates.size();
            for (Object[] row : remaining()) {
                Object[] acc = groups.get(key(row, gIdx));
                if (acc == null) {
                    acc = new Object[width];
                    for (int i = 0; i < gIdx.length; i++) {
                        acc[i] = row[gIdx[i]];
                    }
                    groups.put(key(row, gIdx), acc);
                }
                for (int i = 0; i < aggregates.size(); i++) {
                    int slot = groupFields.length + i;
                    String func = aggregates.get(i)[0];
                    Object v = aIdx[i] < 0 ? null : row[aIdx[i]];
                    switch (func) {
                        case "count":
                            acc[slot] = acc[slot] == null ? 1L : (Long) acc[slot] + 1L;
                            break;
                        case "sum":
                            if (v != null) {
                                BigDecimal d = DataType.toBigDecimal(v);
                                if (d != null) {
                                    acc[slot] = acc[slot] == null ? d : ((BigDecimal) acc[slot]).add(d);
                                }
                            }
                            break;
                        case "max":
                            if (v != null && (acc[slot] == null || compareValues(v, acc[slot]) > 0)) {
                                acc[slot] = v;
                            }
                            break;
                        default:
                            if (v != null && (acc[slot] == null || compareValues(v, acc[slot]) < 0)) {
                                acc[slot] = v;
                            }
                            break;
                    }
                }
            }
            List<Object[]> out = new ArrayList<>(groups.values());
            for (Object[] acc : out) {
                for (int i = 0; i < aggregates.size(); i++) {
                    int slot = groupFields.length + i;
                    if ("sum".equals(aggregates.get(i)[0]) && acc[slot] != null) {
                        acc[slot] = outFields.get(slot).getDataType().convert(acc[slot]);
                    }
                }
            }
            return new HostDataSet(new RowMeta(outFields.toArray(new Field[0])), out);
        }
    }
}
