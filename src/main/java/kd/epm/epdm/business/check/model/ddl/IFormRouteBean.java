/*
 * Route contract giving a table and form number; the data model id defaults to 0L.
 */
package kd.epm.epdm.business.check.model.ddl;

public interface IFormRouteBean {

    default Long getDataModelId(){
        return 0L;
    }

    String getTable();

    String getFormNum();
}
