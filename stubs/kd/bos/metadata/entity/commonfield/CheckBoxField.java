// Stand-in for the Cosmic platform's CheckBoxField: a check box (boolean) field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
