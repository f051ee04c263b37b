/*
 * Adapts the client's message types to RocketMQ messages and sends them through a shared
 * DefaultMQProducer to the topic set on this pipe. Every send path first calls beforeSend, which
 * copies tags and keys, sets a flag for the message kind and encodes the body. The blocking sends
 * log the broker result and turn send failures into ATException. The callback sends report success
 * or failure through the caller's SendCallback instead of throwing. The topic must be set before
 * sending, because beforeSend reads it on each call.
 */
package com.dornenex.astrotrain.client.producer;

import com.alibaba.fastjson.JSON;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.alibaba.rocketmq.common.message.Message;
import com.dornenex.astrotrain.client.ATMessage;
import com.dornenex.astrotrain.client.ATProducer;
import com.dornenex.astrotrain.client.Constant;
import com.dornenex.astrotrain.client.SendCallback;
import com.dornenex.astrotrain.client.enums.MessageEnum;
import com.dornenex.astrotrain.client.enums.SendStrategy;
import com.dornenex.astrotrain.client.exceptions.ATException;
import com.dornenex.astrotrain.client.message.BytesMessage;
import com.dornenex.astrotrain.client.message.ObjectMessage;
import com.dornenex.astrotrain.client.message.StringMessage;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流水线模式生产者
 * 
 */
public class ATProducerPipe implements ATProducer {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final DefaultMQProducer producer;
    private String topic;

    public ATProducerPipe(DefaultMQProducer producer) {
        this.producer = producer;
    }

    @Override
    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public String getTopic() {
        return this.topic;
    }

    @Override
    public void send(ATMessage msg) throws ATException {
        send(msg, SendStrategy.Average);
    }

    @Override
    public void send(ATMessage msg, SendCallback callback) {
        send(msg, callback, SendStrategy.Average);
    }

    @Override
    public void send(ATMessage msg, SendStrategy strategy) throws ATException {
        // beforeSend runs outside the try, so its validation errors reach the caller as their own
        // ATException rather than being turned into SEND_ERROR.
        Message mqMsg = beforeSend(msg);
        try {
            SendResult sendResult = producer.send(mqMsg);
            // 判断消息发送是有成功
            if (sendResult.getSendStatus() != SendStatus.SEND_OK) {
                // A non-OK status is only logged, not thrown; when the message has no keys, its
                // toString is logged as the identifier.
                log.warn("Produce message [identifiers={},msgId={},statuts={}].",
                        mqMsg.getKeys() == null ? msg:mqMsg.getKeys(), sendResult.getMsgId(), sendResult.getSendStatus());
            } else {
                log.info("Produce message [identifiers={},msgId={}].",
                        mqMsg.getKeys() == null ? msg:mqMsg.getKeys(), sendResult.getMsgId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure from the broker call, including RocketMQ's checked exceptions, becomes
            // an ATException with SEND_ERROR.
            throw new ATException("Send message error", ATException.SEND_ERROR);
        }
    }

    @Override
    public void send(final ATMessage msg, final SendCallback callback, SendStrategy strategy) {
        try {
            // Unlike the blocking send, beforeSend sits inside the try here, so a null body or
            // unsupported type reaches callback.onException instead of being thrown.
            final Message mqMsg = beforeSend(msg);
            this.producer.send(mqMsg, new com.alibaba.rocketmq.client.producer.SendCallback() {
                @Override
                public void onSuccess( SendResult sendResult) {
                    if (sendResult.getSendStatus() != SendStatus.SEND_OK) {
                        log.warn("Produce message [identifiers={},msgId={},statuts={}].",
                                mqMsg.getKeys() == null ? msg:mqMsg.getKeys(), sendResult.getMsgId(), sendResult.getSendStatus());
                    } else {
                        log.info("Produce message [identifiers={},msgId={}].",
                                mqMsg.getKeys() == null ? msg:mqMsg.getKeys(), sendResult.getMsgId());
                    }
                    // The caller's onSuccess runs for any status the broker returns, including
                    // non-OK ones that were only logged above.
                    callback.onSuccess();
                }

                @Override
                public void onException(Throwable e) {
                    callback.onException(e);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onException(e);
        }
    }

    /**
     * Builds the broker message from the current topic and the message's properties; tags and keys
     * are stored as their toString values, and each supported kind has a null check on its
     * content.
     */
    private Message beforeSend(ATMessage msg) throws ATException {
        Message mqMsg = new Message();
        // 设置主题
        mqMsg.setTopic(topic);
        Object tags = msg.getProperty(ATMessage.TAGS_KEY);
        if (tags != null) {
            mqMsg.setTags(tags.toString());
        }
        Object keys = msg.getProperty(ATMessage.MSG_KEYS);
        if (keys != null) {
            mqMsg.setKeys(keys.toString());
        }
        if (msg instanceof StringMessage) {
            // 字符串消息
            mqMsg.setFlag(MessageEnum.StringMessage.getId());
            StringMessage message = (StringMessage) msg;
            if (message.getMsg() == null) {
                throw new ATException("Message content can not be null", ATException.NULLCONTENT_MESSAGE);
            }
            // Strings are encoded with the client's default charset, which receivers need to
            // decode the body.
            mqMsg.setBody(message.getMsg().getBytes(Charset.forName(Constant.DEFAULT_CHARSET)));

        } else if (msg instanceof ObjectMessage) {
            // 对象信息
            mqMsg.setFlag(MessageEnum.ObjectMessage.getId());
            ObjectMessage message = (ObjectMessage) msg;
            if (message.getObject() == null) {
                throw new ATException("Message content can not be null", ATException.NULLCONTENT_MESSAGE);
            }
            // The payload's runtime class name is stored as a user property next to the JSON body,
            // since the JSON alone does not record the type.
            mqMsg.putUserProperty(ATMessage.MSG_CLASSNAME_KEYS, message.getObject().getClass().getName());
            String stringContent = JSON.toJSONString(message.getObject());
            mqMsg.setBody(stringContent.getBytes(Charset.forName(Constant.DEFAULT_CHARSET)));
        } else if (msg instanceof BytesMessage) {
            // 字节流消息
            mqMsg.setFlag(MessageEnum.BytesMessage.getId());
            BytesMessage message = (BytesMessage) msg;
            if (message.getBytes() == null) {
                throw new ATException("Message content can not be null", ATException.NULLCONTENT_MESSAGE);
            }
            mqMsg.setBody(message.getBytes());
        } else {
            // Any ATMessage other than the three handled kinds is rejected before anything is
            // sent.
            throw new ATException("Unsupported message " + msg.getClass().getName(), ATException.UNSUPPORTED_MESSAGE);
        }
        return mqMsg;
    }
}
