/*
 * Writes in-app notice records, one per receiver. All records are stamped with the current user as
 * sender and share one creation time, and they are saved in a single batch call. An empty or null
 * receiver list returns at once, before the request context is read.
 */
package kd.epm.epdm.common.check.util;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 站内通知消息：每个接收人一条消息记录
 */
public class MessageUtil {

    private static final Log log = LogFactory.getLog(MessageUtil.class);

    /** 通知消息记录 */
    public static final String MESSAGE_ENTITY = "epml_noticemessage";

    private MessageUtil() {
    }

    public static void sendNoticeMessage(String title, String content, List<Long> receivers, String url) {
        if (receivers == null || receivers.isEmpty()) {
            return;
        }
        Long sender = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // Null and zero receiver ids are dropped, so a list such as [0, 5, null] yields one
        // record.
        DynamicObject[] messages = receivers.stream().filter(r -> r != null && r != 0L).map(receiver -> {
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject(MESSAGE_ENTITY);
            message.set("title", title);
            message.set("content", content);
            message.set("receiver", receiver);
            message.set("sender", sender);
            message.set("url", url);
            message.set("createtime", now);
            return message;
        }).toArray(DynamicObject[]::new);
        // If every id was dropped, nothing is saved or logged.
        if (messages.length > 0) {
            SaveServiceHelper.save(messages);
            // The log prints the receiver list as it was passed in, including any ids filtered out
            // above.
            log.info(String.format("notice message '%s' sent to %s", title, receivers));
        }
    }
}
