// Stand-in for the Cosmic platform's GroupbyDataSet: aggregates (sum/count/max/min) of a grouped DataSet, built by finish().
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
