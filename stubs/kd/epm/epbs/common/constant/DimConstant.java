// Stand-in for the EPM base module's DimConstant: fixed dimension names of multidimensional models.
package kd.epm.epbs.common.constant;

public class DimConstant {

    /** The measure dimension of a multidimensional model. */
    public static final String MEASURE_KEY = "Metric";

    private DimConstant() {
    }
}
