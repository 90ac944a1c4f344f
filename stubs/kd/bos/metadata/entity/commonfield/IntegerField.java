// Stand-in for the Cosmic platform's IntegerField: an integer field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field {
}
