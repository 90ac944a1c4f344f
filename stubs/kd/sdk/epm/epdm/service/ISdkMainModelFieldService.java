// Stand-in for the EPM SDK's ISdkMainModelFieldService: field details of a main data model.
package kd.sdk.epm.epdm.service;

import java.util.List;
import java.util.Map;

import kd.sdk.epm.epdm.bean.MainModelFieldParameter;
import kd.sdk.epm.service.EpmResult;

public interface ISdkMainModelFieldService {

    EpmResult<List<Map<String, Object>>> execute(MainModelFieldParameter parameter);
}
