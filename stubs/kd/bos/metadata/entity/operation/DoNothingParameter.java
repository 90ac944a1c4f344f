// Stand-in for the Cosmic platform's DoNothingParameter: settings of a "do nothing" operation.
package kd.bos.metadata.entity.operation;

public class DoNothingParameter {

    private boolean canNoData;

    public void setCanNoData(boolean canNoData) {
        this.canNoData = canNoData;
    }
}
