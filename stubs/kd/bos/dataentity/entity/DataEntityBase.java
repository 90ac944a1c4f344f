// Stand-in for the Cosmic platform's DataEntityBase: the base of data entities (primary key, type, state).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();

    public abstract DataEntityState getDataEntityState();
}
