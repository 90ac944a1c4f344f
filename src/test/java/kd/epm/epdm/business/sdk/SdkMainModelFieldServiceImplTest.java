/*
 * Calls the main model field SDK service with different parameter maps and checks the codes,
 * messages and returned field rows. Preset rows are matched on mainmodel or on datamodel, and the
 * cols list picks which attributes each row carries.
 */
package kd.epm.epdm.business.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.epdm.business.HostTest;
import kd.sdk.epm.epdm.bean.MainModelFieldParameter;
import kd.sdk.epm.epdm.service.ISdkMainModelFieldService;
import kd.sdk.epm.service.EpmResult;

class SdkMainModelFieldServiceImplTest extends HostTest {

    /**
     * Creates the implementation by class name and calls it through ISdkMainModelFieldService,
     * with the parameters wrapped in MainModelFieldParameter.
     */
    private static EpmResult<List<Map<String, Object>>> call(Map<String, Object> params) throws Exception {
        ISdkMainModelFieldService service = (ISdkMainModelFieldService) Class
                .forName("kd.epm.epdm.business.sdk.SdkMainModelFieldServiceImpl").getDeclaredConstructor().newInstance();
        return service.execute(new MainModelFieldParameter(params));
    }

    @Test
    void sdkFieldDetailsOfAModel() throws Exception {
        save("epdm_dm_preset", "mainmodel", 100L, "field", "forg", "label", "org", "datatype", "varchar", "dseq", 1);
        save("epdm_dm_preset", "mainmodel", 100L, "field", "famount", "label", "amount", "datatype", "decimal", "dseq", 2);
        save("epdm_dm_preset", "mainmodel", 300L, "field", "fother", "label", "other", "datatype", "varchar");
        save("epdm_dm_preset", "datamodel", 200L, "field", "fyear", "label", "year", "datatype", "varchar");

        // Only model 100's rows come back, in dseq order, and the unknown column nosuch is left
        // out of each row.
        EpmResult<List<Map<String, Object>>> res = call(map("model", 100L, "cols", List.of("field", "label", "nosuch")));
        assertEquals(200, res.getCode());
        assertEquals(List.of(map("field", "forg", "label", "org"), map("field", "famount", "label", "amount")), res.getData());

        // all declared fields without cols; a field-definition model is found by datamodel
        res = call(map("model", 200L));
        assertEquals(200, res.getCode());
        assertEquals(1, res.getData().size());
        assertEquals("fyear", res.getData().get(0).get("field"));
        assertEquals("varchar", res.getData().get(0).get("datatype"));
        assertEquals(200L, res.getData().get(0).get("datamodel"));
        // Without cols, each row carries every attribute, including remark even though none was
        // saved.
        assertEquals(true, res.getData().get(0).containsKey("remark"));

        // A missing model parameter gives code 500, an error message and an empty data list.
        res = call(map("cols", List.of("field")));
        assertEquals(500, res.getCode());
        assertEquals("模型参数不能为空。", res.getMessage());
        assertEquals(List.of(), res.getData());
    }
}
