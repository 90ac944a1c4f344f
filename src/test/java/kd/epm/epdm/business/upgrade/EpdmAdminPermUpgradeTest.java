/*
 * Checks that the admin permission upgrade turns holders of one role into model managers, whether
 * they hold it directly as users or through a user group, without duplicating an existing grant.
 */
package kd.epm.epdm.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epdm.business.HostTest;

class EpdmAdminPermUpgradeTest extends HostTest {

    @Test
    void adminRoleUsersBecomeModelManagersOnce() {
        // Users 11 and 12 and group 21 hold the role. User 13 holds another role and must not be
        // granted.
        sql("basedata",
                "create table t_perm_userrole (fuserid bigint, froleid varchar(20))",
                "create table t_perm_usrgrprole (fusrgrpid bigint, froleid varchar(20))",
                "insert into t_perm_userrole values (11, '4KRWH/NGY98+'), (12, '4KRWH/NGY98+'), (13, 'other')",
                "insert into t_perm_usrgrprole values (21, '4KRWH/NGY98+')");
        // User 12 already manages the model, so after the upgrade exactly three records must exist
        // (11, 12 and 21), not four.
        save("epbs_model_admin", "model", 1955984159998495744L, "user", 12L, "usertype", "user", "appnums", ",epdm,");

        assertTrue(new EpdmAdminPermUpgrade().excute().isSuccess());

        DynamicObjectCollection admins = QueryServiceHelper.query("epbs_model_admin", "user,usertype,appnums", null);
        Set<Long> users = admins.stream().map(a -> a.getLong("user")).collect(Collectors.toSet());
        assertEquals(Set.of(11L, 12L, 21L), users);
        assertEquals(3, admins.size());
    }
}
