/*
 * Declares Excel export of member maps as XSSF workbooks; only the template export must be
 * implemented, since data export defaults to returning null.
 */
package kd.epm.epdm.business.di.service;

import java.util.List;

import kd.epm.epdm.business.di.membermap.model.MemberMap;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface IDIExportService {

    public XSSFWorkbook exportTemplate(MemberMap memberMap);

    public default XSSFWorkbook exportData(MemberMap memberMap,List<Long> profileIds){
        return null;
    }


}
