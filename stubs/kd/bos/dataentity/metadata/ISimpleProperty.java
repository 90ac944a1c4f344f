// Stand-in for the Cosmic platform's ISimpleProperty: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
