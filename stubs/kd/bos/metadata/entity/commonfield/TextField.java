// Stand-in for the Cosmic platform's TextField: a text field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
