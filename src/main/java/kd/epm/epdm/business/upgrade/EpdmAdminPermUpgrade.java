/*
 * Grants model administrator rows to the users and user groups that hold one fixed role. excute
 * reads that role's user ids and group ids from two permission tables on the basedata route. It
 * then queries epbs_model_admin for rows on one fixed model whose user is any of those ids. It
 * builds new rows through create for the ids left in the two lists and saves them in one call.
 * Last, it runs the function-permission upgrade for a second fixed role. When the role has neither
 * users nor groups, nothing is queried, saved or upgraded, and a new default result is still
 * returned.
 */
package kd.epm.epdm.business.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.permission.funcPerm.EpbsFuncPermHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelAdminTypeEnum;
import kd.epm.epbs.common.enums.ModelUserTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class EpdmAdminPermUpgrade implements IUpgrade {



    @Override
    public EpbsOperationResult excute() {
        //管理员角色
        String roleId="4KRWH/NGY98+";
        Object[] params = new Object[1];
        params[0]=roleId;
        String sql="select fuserid from t_perm_userrole where froleid=?";

        // Each returned row adds one fuserid to the list, so an id returned twice is listed twice.
        DataSet dataSet = DB.queryDataSet("queryuserroleperm", DBRoute.basedata, sql, params);
        List<Long> userIds =new ArrayList<>(10);
        dataSet.forEachRemaining(row -> {
            userIds.add(row.getLong("fuserid"));
        });

        sql="select fusrgrpid from t_perm_usrgrprole where froleid=?;";
        params = new Object[1];
        params[0]=roleId;
        dataSet = DB.queryDataSet("queryusgrproleperm", DBRoute.basedata, sql, params);
        List<Long> usergroup =new ArrayList<>(10);
        dataSet.forEachRemaining(row -> {
            usergroup.add(row.getLong("fusrgrpid"));
        });

        Long modelId=1955984159998495744L;
        //获取为未添加到模型管理员权限的用户
        if (CollectionUtils.isNotEmpty(userIds) || CollectionUtils.isNotEmpty(usergroup)) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            // User ids and group ids share one list because epbs_model_admin keeps both in its
            // user field, told apart by usertype.
            ArrayList<Long> qid = new ArrayList<>(userIds.size() + usergroup.size());
            qid.addAll(usergroup);
            qid.addAll(userIds);
            qFilter.and("user", "in", qid);
            DynamicObjectCollection dys = QueryServiceHelper.query("epbs_model_admin", "id,user,usertype,appnums", qFilter.toArray());
            // A row whose usertype equals USER is taken against the user list; any other usertype
            // is taken against the group list.
            dys.forEach(dy -> {
                if (ModelUserTypeEnum.USER.getType().equals(dy.get("usertype"))) {
                    userIds.remove(dy.getLong("user"));
                } else {
                    usergroup.remove(dy.getLong("user"));
                }
            });

            List<DynamicObject> adds = new ArrayList<>(10);

            userIds.forEach(id -> {
                adds.add(create(modelId, id, ModelUserTypeEnum.USER, BizAdminTypeEnum.EPBS_APPTYPE));
            });
            usergroup.forEach(id -> {
                adds.add(create(modelId, id, ModelUserTypeEnum.USERGROUP, BizAdminTypeEnum.EPBS_APPTYPE));
            });
            // User rows come before group rows in the single array passed to save.
            SaveServiceHelper.save(adds.toArray(new DynamicObject[0]));
            //应用权限处理
            EpbsFuncPermHelper.upgradeModelRolePermItem(AppTypeEnum.EPML,"5BOD6TU2N5MY");
        }

        return new EpbsOperationResult();
    }

    /**
     * Builds an unsaved MANAGER-type epbs_model_admin row for one user or group on the given
     * model, with creator 0, the current server time, and appnums ",epdm," with a comma on each
     * side; the caller must save it.
     */
    protected DynamicObject create(Long modelId, Long userId, ModelUserTypeEnum userTypeEnum, BizAdminTypeEnum adminTypeEnum) {

        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("epbs_model_admin");
        dy.set("usertype",userTypeEnum.getType());
        dy.set("user",userId);
        dy.set("model",modelId);
        dy.set("type",ModelAdminTypeEnum.MANAGER.getType());
        dy.set("admintype",adminTypeEnum.getValue());
        dy.set("creator",0L);
        dy.set("createtime",TimeServiceHelper.now());
        dy.set("appnums",",epdm,");
        return dy;
    }
}
