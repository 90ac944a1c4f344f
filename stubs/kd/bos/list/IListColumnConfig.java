// Stand-in for the Cosmic platform's IListColumnConfig: the field a list column shows.
package kd.bos.list;

public interface IListColumnConfig {

    String getListFieldKey();
}
