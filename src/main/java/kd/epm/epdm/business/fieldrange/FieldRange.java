/*
 * Range subtype with no members of its own, named "FieldRange" for Jackson type ids.
 */
package kd.epm.epdm.business.fieldrange;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName(value = "FieldRange")
public class FieldRange extends Range {

}
