// Stand-in for the Cosmic platform's DecimalField: a decimal field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {
}
