// Stand-in for the Cosmic platform's algo DataSet: a one-pass cursor over rows with in-memory relational operations.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** Rows start .. start+length-1 (0-based). */
    DataSet range(int start, int length);

    /** The first n rows. */
    DataSet top(int n);

    /** The rows without repeats. */
    DataSet distinct();

    /** This DataSet's rows followed by the others' (same column count). */
    DataSet union(DataSet... others);

    /** Sorted by the given fields, each optionally followed by "asc" or "desc". */
    DataSet orderBy(String[] fields);

    /** Groups by the given fields; add aggregates to the result, then call finish(). */
    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
