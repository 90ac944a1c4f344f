// Stand-in for the Cosmic platform's BigIntField: a long integer field of an entity design.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field {
}
