// Stand-in for the EPBS base module's MQCommonPublisher: publishes to a queue by handing the message to the consumer class registered for that queue in mq/epdm_mq.properties (delivered at once, in the publishing thread).
package kd.epm.epbs.common.mq.publisher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.epm.epbs.common.mq.MQMessage;
import kd.epm.epbs.common.mq.MQMessageTypeEnum;

public final class MQCommonPublisher {

    /** Classpath resource mapping queue name to consumer class name (java.util.Properties, UTF-8). */
    public static final String REGISTRATION = "mq/epdm_mq.properties";
    public static final String ACKED = "ack";
    public static final String DISCARDED = "discard";

    private static final Log log = LogFactory.getLog(MQCommonPublisher.class);
    private static final Map<String, String> ACKS = new ConcurrentHashMap<>();

    private MQCommonPublisher() {
    }

    /** Publishes a data-integration batch (its serialised parameter map) to the integration queue. */
    public static String publishDIDataIntegrationBat(String mqMapStr) {
        Map<String, Object> body = new HashMap<>(2);
        body.put("mqMap", mqMapStr);
        MQMessage msg = new MQMessage(MQMessageTypeEnum.Type_DIIntegrationBat, body);
        return publish(MQMessageTypeEnum.Type_DIIntegrationBat.getQueue(), msg.genSendMQFormatMessage());
    }

    /**
     * Host-internal: delivers the message to the consumer registered for the queue.
     *
     * @return the message id (see {@link #ackState(String)})
     */
    public static String publish(String queue, Object message) {
        String consumerClass = registrations().get(queue);
        if (consumerClass == null) {
            throw new IllegalStateException("no consumer registered for queue " + queue + " in " + REGISTRATION);
        }
        MessageConsumer consumer;
        try {
            consumer = (MessageConsumer) Class.forName(consumerClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create consumer " + consumerClass + " of queue " + queue, e);
        }
        String messageId = UUID.randomUUID().toString();
        consumer.onMessage(message, messageId, false, new MessageAcker() {
            @Override
            public void ack(String id) {
                ACKS.put(id, ACKED);
            }

            @Override
            public void discard(String id) {
                ACKS.put(id, DISCARDED);
            }
        });
        if (!ACKS.containsKey(messageId)) {
            log.warn("message " + messageId + " of queue " + queue + " was neither acked nor discarded");
        }
        return messageId;
    }

    /** Host-internal: "ack", "discard" or null (not settled) for a published message. */
    public static String ackState(String messageId) {
        return ACKS.get(messageId);
    }

    /** Queue name to consumer class name, as registered. */
    public static Map<String, String> registrations() {
        Properties props = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (cl != null ? cl : MQCommonPublisher.class.getClassLoader()).getResourceAsStream(REGISTRATION)) {
            if (in == null) {
                return Collections.emptyMap();
            }
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRATION, e);
        }
        Map<String, String> map = new HashMap<>(props.size());
        props.forEach((k, v) -> map.put(k.toString().trim(), v.toString().trim()));
        return map;
    }
}
