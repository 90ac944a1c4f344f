// Stand-in for the Cosmic platform's MetaCategory: kind of a metadata (form design or entity design).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
