// Stand-in for the Cosmic platform's IMetadata: anything of the metadata that has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
