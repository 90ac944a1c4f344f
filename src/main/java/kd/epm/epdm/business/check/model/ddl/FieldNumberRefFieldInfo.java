/*
 * Concrete reference info with no added state; Field returns a new one when none is set.
 */
package kd.epm.epdm.business.check.model.ddl;

public class FieldNumberRefFieldInfo extends RefFieldInfo {

}
