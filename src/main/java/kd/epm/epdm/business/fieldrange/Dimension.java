/*
 * Base for dimension items. It reports its type as "dimension" and prints itself as number-name.
 * Its own parseRange and buildF7 return null, so a plain Dimension gets an empty value list from
 * setValue and offers no picker form.
 */
package kd.epm.epdm.business.fieldrange;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Dimension extends Item {
    private static final Log log = LogFactory.getLog(Dimension.class);

    public Dimension(){
    }

    public Dimension(String number, String name, boolean mustInput) {
        super(number, name, mustInput);
    }

    @Override
    protected Range parseRange(Object rangeVal) {
        return null;
    }

    @Override
    public FormShowParameter buildF7(IFormView formView) {
        return null;
    }

    @Override
    public String getType() {
        return ItemType.dimension.name();
    }

    /**
     * For example, number "D01" and name "Cost" print "D01-Cost". A null part prints as "null".
     */
    @Override
    public String toString() {
        return this.getNumber() + "-" + this.getName();
    }
}
