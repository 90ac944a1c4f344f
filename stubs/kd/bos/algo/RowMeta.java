// Stand-in for the Cosmic platform's algo RowMeta: the ordered columns of a DataSet, looked up by name ignoring case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
        for (int i = this.fields.length - 1; i >= 0; i--) {
            index.put(key(this.fields[i].getName()), i);
        }
        for (int i = this.fields.length - 1; i >= 0; i--) {
            index.putIfAbsent(key(this.fields[i].getAlias()), i);
        }
    }

    private static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** Index of the named column; throws when there is none. */
    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("Field not found: " + name);
        }
        return i;
    }

    public int getFieldIndex(String name, boolean throwIfMissing) {
        Integer i = index.get(key(name));
        if (i == null) {
            if (throwIfMissing) {
                throw new IllegalArgumentException("Field not found: " + name);
            }
            return -1;
        }
        return i;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }
}
