/*
 * Names of the two item kinds. getType returns a constant's name(), so renaming a constant changes
 * the string that callers see.
 */
package kd.epm.epdm.business.fieldrange;

public enum ItemType {
    field, dimension
}
