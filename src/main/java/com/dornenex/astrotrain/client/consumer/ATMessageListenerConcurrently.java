/*
 * Adapts RocketMQ concurrent consumption to this client's listeners. consumeMessage converts each
 * raw message by its flag into a string, object or bytes ATMessage, groups the results by topic,
 * then hands each group to the listener that registerMessageListener stored for that topic. The
 * topic-to-listener map is the only shared state: registration writes it, and consumer threads
 * read it. Any conversion or listener failure turns the whole batch into RECONSUME_LATER.
 */
package com.dornenex.astrotrain.client.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.dornenex.astrotrain.client.ATMessage;
import com.dornenex.astrotrain.client.ConcurrentlyMessageListener;
import com.dornenex.astrotrain.client.Constant;
import com.dornenex.astrotrain.client.Listener;
import com.dornenex.astrotrain.client.MessageListener;
import com.dornenex.astrotrain.client.enums.MessageEnum;
import com.dornenex.astrotrain.client.exceptions.ATException;
import com.dornenex.astrotrain.client.message.BytesMessage;
import com.dornenex.astrotrain.client.message.ObjectMessage;
import com.dornenex.astrotrain.client.message.StringMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATMessageListenerConcurrently implements
        MessageListenerConcurrently {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Looked up by the exact topic string; a topic without an entry makes onMessage throw, and the
     * batch is retried.
     */
    private final Map<String, Listener> listeners = new HashMap<>();

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                    ConsumeConcurrentlyContext context) {

        ConsumeConcurrentlyStatus status = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;

        // TreeMap orders topics alphabetically. A batch with topics B, A, B gives {A:[m2],
        // B:[m1,m3]}: A's listener runs first, then B gets m1 and m3 in arrival order.
        Map<String, List<ATMessage>> filteredMsgs = new TreeMap<>();
        for (MessageExt msg : msgs) {
            String topic = msg.getTopic();
            if (filteredMsgs.get(topic) == null) {
                filteredMsgs.put(topic, new ArrayList<ATMessage>());
            }
            try {
                List<ATMessage> messageList = filteredMsgs.get(topic);
                messageList.add(convert(msg));
            } catch (Exception e) {
                log.error(topic, e);
                // Conversion continues after a failure, so each bad message is logged, but the
                // batch is still returned as RECONSUME_LATER before any listener sees it.
                context.setAckIndex(0);
                status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        }

        if (status != ConsumeConcurrentlyStatus.CONSUME_SUCCESS) {
            return status;
        }

        try {
            for (Map.Entry<String, List<ATMessage>> entry : filteredMsgs.entrySet()) {
                onMessage(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            log.error("", e);
            // A listener failure on a later topic also retries the topics already handed over, so
            // those listeners can see the same messages again.
            context.setAckIndex(0);
            status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        if (status == ConsumeConcurrentlyStatus.CONSUME_SUCCESS) {
            // Log成功订阅消息。
            for (MessageExt msg : msgs) {
                // Success is logged per message only after every topic's listener has returned.
                log.info("Consume message [identifiers={},msgId={}]", msg.getKeys(), msg.getMsgId());
            }
        }

        return status;
    }

    /**
     * Picks the ATMessage type from the message flag, decoding string and object bodies as UTF-8,
     * and copies tags and keys into the reserved properties when present.
     */
    private ATMessage convert(MessageExt msg) throws Exception {
        ATMessage message = null;
        if (msg.getFlag() == MessageEnum.StringMessage.getId()) {
            // 字符消息转换
            String stringContent = new String(msg.getBody(), Constant.DEFAULT_CHARSET);
            message = new StringMessage(stringContent);
        } else if (msg.getFlag() == MessageEnum.ObjectMessage.getId()) {
            // 对象消息转换
            String className = msg.getUserProperty(ATMessage.MSG_CLASSNAME_KEYS);
            // Only a class that fastjson accepts: its own types, @JSONType classes and its accept list
            Class<?> clazz = ParserConfig.getGlobalInstance().checkAutoType(className, null);
            // The resolved class must be Serializable because ObjectMessage holds a Serializable;
            // otherwise conversion fails with NOTSERIALIZABLE_MESSAGE.
            if (!Serializable.class.isAssignableFrom(clazz)) {
                throw new ATException("Class " + clazz.getName() + " must implements Serializable", ATException.NOTSERIALIZABLE_MESSAGE);
            }
            String stringContent = new String(msg.getBody(), Constant.DEFAULT_CHARSET);
            Object obj = JSON.parseObject(stringContent, clazz);
            message = new ObjectMessage((Serializable) obj);
        } else if (msg.getFlag() == MessageEnum.BytesMessage.getId()) {
            // 二进制消息转换
            message = new BytesMessage(msg.getBody());
        } else {
            throw new ATException("Unsupported message type " + msg.getFlag(), ATException.UNSUPPORTED_MESSAGE);
        }
        if (msg.getTags() != null) {
            message.setProperty(ATMessage.TAGS_KEY, msg.getTags());
        }
        if (msg.getKeys() != null) {
            message.setProperty(ATMessage.MSG_KEYS, msg.getKeys());
        }
        return message;
    }

    /**
     * Throws when no listener is registered for the topic; a ConcurrentlyMessageListener gets the
     * whole list in one call, and a MessageListener gets one call per message.
     */
    private void onMessage(String topic, List<ATMessage> msgs) throws Exception {
        Listener listener = listeners.get(topic);
        if (listener == null) {
            throw new ATException("No topic listener find for " + topic, ATException.NO_LISENTER_MESSAGE);
        }
        if (listener instanceof ConcurrentlyMessageListener) {
            ((ConcurrentlyMessageListener) listener).onMessage(msgs);
        } else if (listener instanceof MessageListener) {
            for (ATMessage msg : msgs) {
                ((MessageListener) listener).onMessage(msg);
            }
        }
    }

    /**
     * 设置消息处理器，相同Topic的处理器会被覆盖
     */
    public void registerMessageListener(String topic, Listener listener) {
        // put returns the replaced listener, which is only logged.
        Listener old = listeners.put(topic, listener);
        if (old != null) {
            log.warn("Listener with topic {} is override", topic);
        }
    }

}
