// Stand-in for the EPBS data role tree builder: the roots of the apps' data permission trees.
package kd.epm.epbs.business.permission.data;

public class DataRoleDynamicTreeBuilder {

    /** The root (permission model) of EPML's data permissions. */
    public static final Long EPML_TREE_ROOT_ID = 1955984159998495744L;
}
