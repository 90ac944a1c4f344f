// Stand-in for the Cosmic platform's DateTimeField: a date-time field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field {
}
