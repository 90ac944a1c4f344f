// Stand-in for the EPBS query result: a DataSet over the rows read (kept whole as value arrays as well).
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HostDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class BizResultDataSet implements DataSet {

    private final List<Object[]> rows;
    private final DataSet data;

    public BizResultDataSet(RowMeta meta, List<Object[]> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
        this.data = HostDataSet.of(meta, this.rows);
    }

    /** All rows of the result, whether iterated or not. */
    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }

    @Override
    public boolean hasNext() {
        return data.hasNext();
    }

    @Override
    public Row next() {
        return data.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return data.iterator();
    }

    @Override
    public DataSet range(int start, int length) {
        return data.range(start, length);
    }

    @Override
    public DataSet top(int n) {
        return data.top(n);
    }

    @Override
    public DataSet distinct() {
        return data.distinct();
    }

    @Override
    public DataSet union(DataSet... others) {
        return data.union(others);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return data.orderBy(fields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return data.groupBy(fields);
    }

    @Override
    public void close() {
        data.close();
    }
}
