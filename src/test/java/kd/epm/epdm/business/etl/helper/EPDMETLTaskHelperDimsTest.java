/*
 * Covers how EPDMETLTaskHelper gets the dimensions of a target model. syncDim reads them from the
 * app in the tenant's own data when the link is of self type. qryDims instead posts a query to
 * another tenant's OpenAPI over HTTP, using the login data of the link. model saves a model with
 * one dimension per given name, and the local OpenAPI host server that a test may start is stopped
 * after each test.
 */
package kd.epm.epdm.business.etl.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.common.util.OpenApiHostServer;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.openapi.DimQueryParamApi;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epdm.business.HostTest;

class EPDMETLTaskHelperDimsTest extends HostTest {

    @AfterEach
    void stopServer() {
        OpenApiHostServer.stop();
    }

    /**
     * Saves one epbs_dimension per name, in the order given, each labelled with the name plus a
     * suffix.
     */
    private static DynamicObject model(String shownumber, String... dims) {
        DynamicObject model = save("epbs_model", "number", shownumber, "shownumber", shownumber, "name", shownumber);
        for (String d : dims) {
            save("epbs_dimension", "model", model.getPkValue(), "number", d, "name", d + "维");
        }
        return model;
    }

    @Test
    void syncDimFillsTargetFieldsFromTheOwnTenantsApp() {
        DynamicObject link = save("isc_database_link", "number", "epdm_epml", "database_type", "self");
        DynamicObject cm = model("CM01", "Entity", "Account", "Year");
        FormDataModel model = new FormDataModel("epdm_etl_task");
        model.setValue("linktar", link);
        model.setValue("apptar", "cm");
        model.setValue("modeltar", cm);
        FormView view = new FormView(new FormShowParameter(), model);

        // With false as the last argument, the call fills the tar_fields entry and posts a success
        // notification.
        EPDMETLTaskHelper.syncDim(view, model, false);

        assertEquals(List.of("success:同步成功"), view.getNotifications());
        List<String> fields = model.getEntryEntity("tar_fields").stream()
                .map(r -> r.getString("field_name_tar") + ":" + r.getString("field_label_tar") + ":" + r.getString("mddimtype"))
                .collect(Collectors.toList());
        // One target row per dimension in model order, labelled from the dimension name and with
        // mddimtype 1.
        assertEquals(List.of("Entity:Entity维:1", "Account:Account维:1", "Year:Year维:1"), fields);
    }

    @Test
    @SuppressWarnings("unchecked")
    void qryDimsAsksTheOtherTenantsOpenApiOverHttp() {
        model("BG01", "Version", "Scenario");
        List<Map<String, Object>> requests = new ArrayList<>();
        // The fake endpoint records each request body and answers by querying the local BGMD app
        // with the model and dataset numbers from its params.
        OpenApiSdkUtil.register("/v2/bgmd/dimension/query", body -> {
            requests.add(body);
            Map<String, Object> p = (Map<String, Object>) body.get("params");
            return AppBizServiceHelper.proxy(AppTypeEnum.BGMD).queryDims(
                    new DimQueryParamApi((String) p.get("modelNumber"), (String) p.get("datasetNumber"))).getData();
        });
        // start returns the server address used as server_ip; the account, user, app id and secret
        // form the login.
        DynamicObject remote = save("isc_database_link", "number", "bg_remote", "database_type", "MySQL",
                "server_ip", OpenApiHostServer.start(), "account_id", "acc2", "user", "admin", "app_id", "epdm", "app_secret", "s3cret");

        ArrayList<HashMap> dims = EPDMETLTaskHelper.qryDims(remote, "bgmd", "BG01", "DS01");

        assertEquals(List.of("Version", "Scenario"), dims.stream().map(d -> d.get("number")).collect(Collectors.toList()));
        // The dataset number passed to qryDims reaches the request params unchanged.
        assertEquals("DS01", ((Map<String, Object>) requests.get(0).get("params")).get("datasetNumber"));

        // A link with only a server address and no login data yields an empty list rather than an
        // exception.
        DynamicObject noLogin = save("isc_database_link", "number", "no_login", "database_type", "MySQL",
                "server_ip", OpenApiHostServer.start());
        assertTrue(EPDMETLTaskHelper.qryDims(noLogin, "bgmd", "BG01", "DS01").isEmpty());
    }
}
