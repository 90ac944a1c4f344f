package kd.epm.epdm.business.dataperm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.permission.bean.PermCollectionItemResult;
import kd.epm.epbs.business.permission.bean.PermCollectionResult;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.context.BizDataPerm2CreatorHandler;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.business.permission.data.helper.DataPermCacheHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermTreeItem;
import kd.epm.epbs.common.cache.permset.bean.DataPermValueItem;
import kd.epm.epbs.common.cache.permset.bean.MatchPermSetItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.dataperm.context.EpmlPermContext;

/**
 * Builds permission contexts for model entities and resolves the permitted ids or filters for each
 * permission type.
 */
public class EpmlBizDataPermHelper {


    /**
     * Returns the IDs with read and write permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2ReadWrite(Long sceneId, String entityNumber) {
        return getIds2ReadWrite( sceneId,  entityNumber, null);

    }

    /**
     * Returns the IDs with read and write permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @param  ids           the collection of IDs to filter
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2ReadWrite(Long sceneId, String entityNumber, Collection<Long> ids) {
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber,DataPermTypeEnum.READ_WRITE), ids);
    }

    /**
     * Returns the IDs with only read permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @param  ids           the collection of IDs to filter
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2OnlyRead(Long sceneId, String entityNumber, Collection<Long> ids) {
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber,DataPermTypeEnum.ONLY_READ), ids);
    }

    /**
     * Returns the IDs with only read permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2OnlyRead(Long sceneId, String entityNumber) {
        return getIds2OnlyRead( sceneId,  entityNumber, null);
    }

    /**
     * Returns the IDs with write permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2OnlyWrite(Long sceneId, String entityNumber) {
        return getIds2OnlyWrite( sceneId,  entityNumber, null);

    }

    /**
     * Returns the IDs with write permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @param  ids           the collection of IDs to filter
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2OnlyWrite(Long sceneId, String entityNumber, Collection<Long> ids) {
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber,DataPermTypeEnum.WRITE), ids);
    }

    /**
     * Returns the IDs with manage permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2Manager(Long sceneId, String entityNumber) {
        return getIds2Manager( sceneId,  entityNumber, null);
    }

    /**
     * Returns the IDs with manage permission for the given entity.
     *
     * @param  sceneId       the scene ID, may be null
     * @param  entityNumber  the entity number
     * @param  ids           the collection of IDs to filter
     * @return               the result containing the permitted IDs
     */
    public static PermCollectionResult getIds2Manager(Long sceneId, String entityNumber, Collection<Long> ids) {
        return BizDataPermHelper.getBizIds(createContext(sceneId, entityNumber,DataPermTypeEnum.MANAGE), ids);
    }


    /**
     * 获取模型业务操作数据权限上下文
     *
     * @param sceneId
     * @param entityNumber
     * @param dataPermTypeEnum
     * @return
     */
    private static EpmlPermContext createContext(Long sceneId, String entityNumber, DataPermTypeEnum dataPermTypeEnum) {
        // A null scene gives a context without scene or entity. The entity number is still set as
        // bizNum on the next line, so both branches carry it.
        EpmlPermContext epmlPermContext = IDUtils.isNull(sceneId) ? new EpmlPermContext(dataPermTypeEnum) : new EpmlPermContext(sceneId, entityNumber, dataPermTypeEnum);
        epmlPermContext.setBizNum(entityNumber);
        // 特殊业务
        String creatorField = getCreatorField(entityNumber);
        if (StringUtils.isNotEmpty(creatorField)) {
            // The cast assumes the context's biz handler is a BizDataPerm2CreatorHandler.
            BizDataPerm2CreatorHandler bizHandler = (BizDataPerm2CreatorHandler) epmlPermContext.getBizHandler();
            bizHandler.setCreatorField(creatorField);
        }
        return epmlPermContext;
    }


    private static String getCreatorField(String entityNumber) {
        // Only epml_checktmpl overrides the creator column (named "creater"). Every other entity
        // keeps the handler's default.
        if ("epml_checktmpl".equals(entityNumber)) {
            return "creater";
        }
        return null;
    }


    /**
     * 获取数据过滤条件 数据权限过滤
     * @param sceneId
     * @param entityNumber
     * @return
     */
    public static PermQfilterResult getQfitler2ReadWrite(Long sceneId, String entityNumber) {
        return BizDataPermHelper.getSingleBizQfilter(createContext(sceneId, entityNumber,DataPermTypeEnum.READ_WRITE),null);
    }

    /**
     * 获取我可以管理的 数据权限
     * @param sceneId
     * @param entityNumber
     * @return
     */
    public static PermQfilterResult getQfitler2Manager(Long sceneId, String entityNumber) {
        return BizDataPermHelper.getSingleBizQfilter(createContext(sceneId, entityNumber,DataPermTypeEnum.MANAGE),null);
    }

    public static PermCollectionItemResult getOrgIds(Long schemeId) {
        // The context is built only from the permission type, so the business number comes from
        // its default.
        EpmlPermContext _ctx = new EpmlPermContext(DataPermTypeEnum.READ_WRITE);
        // super admin
        if (_ctx.isAdmin()) {
            return new PermCollectionItemResult(true, null);
        }
        Collection<MatchPermSetItem> permDimItems = _ctx.getAuthSetCache().hitBiz(_ctx.getBizNum());

        if (CollectionUtils.isEmpty(permDimItems)) {
            return new PermCollectionItemResult(true, null);
        }

        List<DataPermMemItem> list = new ArrayList<>(10);

        // Only write values are scanned; read-only grants add nothing.
        DataPermCacheHelper.hitDataPerm(_ctx, permDimItems, (permDimItem, dataPermTreeItems) -> {
            for (DataPermTreeItem dataPermTreeItem : dataPermTreeItems) {
                for (DataPermValueItem item : dataPermTreeItem.getWrite()) {
                    // schemeId must not be null. Each value item must hold at least two members:
                    // member 0 is compared with the scheme, and member 1 is collected.
                    if (schemeId.equals(item.getMembs()[0].getMemId())) {
                        list.add(item.getMembs()[1]);
                    }
                }
            }
            return true;
        });
        // The list may be empty and can contain the same member more than once.
        return new PermCollectionItemResult(list);
    }



}
