/*
 * Holds the form id used to load value-tree entities.
 */
package kd.epm.epdm.business.valuetree;

/**
 * value-tree Constant
 */
public class ValueTreeConstant {

    public static final String FORM_ID = "epdm_valuetree";

}
