// Stand-in for the EPBS base module's MQMessage: an EPBS message (type + body) carried as JSON text on the queue.
package kd.epm.epbs.common.mq;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MQMessage {

    private MQMessageTypeEnum messageType;
    private Map<String, Object> sendMessage;

    public MQMessage() {
        this.sendMessage = new HashMap<>(4);
    }

    public MQMessage(MQMessageTypeEnum messageType, Map<String, Object> sendMessage) {
        this.messageType = messageType;
        this.sendMessage = sendMessage == null ? new HashMap<>(4) : sendMessage;
    }

    /** Reads a message from the JSON text produced by {@link #genSendMQFormatMessage()}. */
    public static MQMessage cast(String text) {
        JSONObject json = JSON.parseObject(text);
        MQMessage msg = new MQMessage();
        String type = json.getString("messageType");
        msg.setMessageType(type == null ? null : MQMessageTypeEnum.valueOf(type));
        JSONObject body = json.getJSONObject("sendMessage");
        if (body != null) {
            msg.getSendMessage().putAll(body);
        }
        return msg;
    }

    /** The message as JSON text {"messageType": ..., "sendMessage": {...}}. */
    public String genSendMQFormatMessage() {
        JSONObject json = new JSONObject(true);
        json.put("messageType", messageType == null ? null : messageType.name());
        json.put("sendMessage", sendMessage);
        return json.toJSONString();
    }

    public MQMessageTypeEnum getMessageType() {
        return messageType;
    }

    public void setMessageType(MQMessageTypeEnum messageType) {
        this.messageType = messageType;
    }

    public Map<String, Object> getSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(Map<String, Object> sendMessage) {
        this.sendMessage = sendMessage;
    }

    @Override
    public String toString() {
        return genSendMQFormatMessage();
    }
}
