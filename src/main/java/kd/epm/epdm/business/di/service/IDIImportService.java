/*
 * Declares member-map import from a file URL; importData defaults to doing nothing, the
 * sheet-based error lookup defaults to null, and implementers must supply errors and the success
 * count.
 */
package kd.epm.epdm.business.di.service;

import java.util.List;

import kd.epm.epdm.business.di.membermap.model.MemberMap;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public interface IDIImportService {

   default void  importData(String fileUrl, MemberMap memberMap,List<Long> profileIds,boolean soft) {

   }

    List<Object> getErrorMsgs();

    default List<Object> getErrorMsgs(XSSFSheet sheet){
        return null;
    }

    Integer getSuccessCount();
}
