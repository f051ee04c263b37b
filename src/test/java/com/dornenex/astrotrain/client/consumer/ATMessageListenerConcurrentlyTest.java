/*
 * Drives ATMessageListenerConcurrently directly with hand-built MessageExt batches and no broker.
 * The first test checks that a ConcurrentlyMessageListener for a topic gets the whole batch in one
 * call, in order. The second checks that a message whose topic has no listener, whose flag is
 * unknown, or whose object class is plain Object or a Serializable class never accepted, makes its
 * batch return RECONSUME_LATER with ack index 0.
 */
package com.dornenex.astrotrain.client.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.dornenex.astrotrain.client.ATMessage;
import com.dornenex.astrotrain.client.ConcurrentlyMessageListener;
import com.dornenex.astrotrain.client.MessageListener;
import com.dornenex.astrotrain.client.enums.MessageEnum;
import com.dornenex.astrotrain.client.message.StringMessage;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ATMessageListenerConcurrentlyTest {

    /**
     * JUnit makes a new test instance for each method, so registrations do not carry over between
     * tests.
     */
    private final ATMessageListenerConcurrently listener = new ATMessageListenerConcurrently();

    @Test
    void concurrentlyListenerGetsEachTopicsListInOneCall() {
        List<List<ATMessage>> calls = new ArrayList<>();
        // The cast chooses the batch form, and each call records its list.
        listener.registerMessageListener("A", (ConcurrentlyMessageListener) calls::add);

        // Both messages are on topic A, so there is one call with a list of two in the given
        // order, with "two" at index 1.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, consume(text("A", "one"), text("A", "two")));
        assertEquals(1, calls.size());
        assertEquals(2, calls.get(0).size());
        assertEquals("two", ((StringMessage) calls.get(0).get(1)).getMsg());
    }

    @Test
    void messagesThatCannotBeHandedOnAreLeftForLater() {
        // A do-nothing listener on A, so the noListener topic is the only case with no listener.
        listener.registerMessageListener("A", (MessageListener) msg -> {
        });
        MessageExt unknownFlag = text("A", "x");
        // 99 matches none of the MessageEnum ids 1, 2 and 3.
        unknownFlag.setFlag(99);

        for (MessageExt msg : Arrays.asList(text("noListener", "x"), unknownFlag, object(Object.class),
                object(NotAccepted.class))) {
            // Each single-message batch gets a fresh context so its ack index can be checked on
            // its own.
            ConsumeConcurrentlyContext context = new ConsumeConcurrentlyContext(new MessageQueue());
            assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, listener.consumeMessage(Arrays.asList(msg), context));
            assertEquals(0, context.getAckIndex());
        }
    }

    private ConsumeConcurrentlyStatus consume(MessageExt... msgs) {
        return listener.consumeMessage(Arrays.asList(msgs), new ConsumeConcurrentlyContext(new MessageQueue()));
    }

    private static MessageExt object(Class<?> type) {
        // An object message whose body is the empty JSON object, flag 2, and whose target class is
        // named in a user property.
        MessageExt msg = text("A", "{}");
        msg.setFlag(MessageEnum.ObjectMessage.getId());
        // For the nested class, getName gives the binary form ending in
        // "ATMessageListenerConcurrentlyTest$NotAccepted".
        msg.putUserProperty(ATMessage.MSG_CLASSNAME_KEYS, type.getName());
        return msg;
    }

    private static MessageExt text(String topic, String body) {
        MessageExt msg = new MessageExt();
        msg.setTopic(topic);
        // Flag 1 marks a text message, and the body is the UTF-8 bytes of the string.
        msg.setFlag(MessageEnum.StringMessage.getId());
        msg.setBody(body.getBytes(StandardCharsets.UTF_8));
        return msg;
    }

    /**
     * Serializable, but never added to fastjson's accept list in this test.
     */
    public static class NotAccepted implements Serializable {
    }
}
