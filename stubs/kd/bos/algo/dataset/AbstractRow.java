// Stand-in for the Cosmic platform's AbstractRow: a row over a RowMeta with typed getters; persist() detaches a copy.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    protected final RowMeta rowMeta;

    protected AbstractRow(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /** The row's values in column order. */
    public abstract Object[] values();

    /** A copy of this row that no longer depends on the DataSet it came from. */
    public Row persist() {
        return new ValuesRow(rowMeta, values().clone());
    }

    @Override
    public int size() {
        return values().length;
    }

    @Override
    public Object get(int index) {
        return values()[index];
    }

    @Override
    public Object get(String field) {
        return get(rowMeta.getFieldIndex(field));
    }

    @Override
    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    @Override
    public String getString(String field) {
        return getString(rowMeta.getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(rowMeta.getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    @Override
    public Long getLong(String field) {
        return getLong(rowMeta.getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(rowMeta.getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(index));
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(rowMeta.getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        return (Date) DataType.convertValue(DataType.DateType, get(index));
    }

    @Override
    public Date getDate(String field) {
        return getDate(rowMeta.getFieldIndex(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values());
    }

    /** A row holding its own values. */
    public static class ValuesRow extends AbstractRow {

        private final Object[] values;

        public ValuesRow(RowMeta rowMeta, Object[] values) {
            super(rowMeta);
            this.values = values;
        }

        @Override
        public Object[] values() {
            return values;
        }

        @Override
        public Row persist() {
            return this;
        }
    }
}
