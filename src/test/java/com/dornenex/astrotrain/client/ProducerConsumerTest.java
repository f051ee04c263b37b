/*
 * Checks, against one LocalRocketMQ started before all tests and closed after them, that each
 * message type sent by DefaultATProducer reaches DefaultATPushConsumer as the same class with its
 * content and properties. It also checks that send errors come back as ATException codes when
 * thrown, or reach the callback when one is given. The client helper configures both clients, and
 * Outcome turns an asynchronous callback into a value a test can wait for.
 */
package com.dornenex.astrotrain.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.dornenex.astrotrain.client.config.AbstractInitialize;
import com.dornenex.astrotrain.client.consumer.DefaultATPushConsumer;
import com.dornenex.astrotrain.client.exceptions.ATException;
import com.dornenex.astrotrain.client.message.AbstractMessage;
import com.dornenex.astrotrain.client.message.BytesMessage;
import com.dornenex.astrotrain.client.message.ObjectMessage;
import com.dornenex.astrotrain.client.message.StringMessage;
import com.dornenex.astrotrain.client.producer.DefaultATProducer;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The producer and the push consumer against the in-process name server and broker. */
class ProducerConsumerTest {

    private static final String TOPIC = "AstrotrainTest";

    private static LocalRocketMQ mq;

    @BeforeAll
    static void startBroker() throws Exception {
        mq = new LocalRocketMQ();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        mq.close();
    }

    @Test
    void eachTypeSentComesBackAsThatType() throws Exception {
        DefaultATProducer producer = client(new DefaultATProducer(), "test-producer");
        // With a limit of 1024 bytes, the 3-byte payload is sent while the 2048-byte one at the
        // SEND_ERROR check goes over it.
        producer.setMaxMessageSize(1024);
        DefaultATPushConsumer consumer = client(new DefaultATPushConsumer(), "test-consumer");
        // The listener only adds to this queue; the test thread polls it with a timeout.
        BlockingQueue<ATMessage> received = new LinkedBlockingQueue<>();
        producer.start();
        // The finally block shuts down both clients even when an assertion or a send fails.
        try {
            ATProducer pipe = producer.createProducer(TOPIC);
            StringMessage text = new StringMessage("hello");
            text.setProperty(ATMessage.TAGS_KEY, "tagA");
            text.setProperty(ATMessage.MSG_KEYS, "key-1");
            pipe.send(text);
            pipe.send(new ObjectMessage(new Order("o-1", 3)));
            Outcome outcome = new Outcome();
            // An asynchronous send; await returning null means onSuccess was called.
            pipe.send(new BytesMessage(new byte[] {1, 2, 3}), outcome);
            assertNull(outcome.await());
            assertCode(ATException.SEND_ERROR, () -> pipe.send(new BytesMessage(new byte[2048])));

            // The listener test shows that an object message of a class missing from fastjson's
            // accept list is left for later, so Order is accepted before the consumer starts.
            ParserConfig.getGlobalInstance().addAccept(Order.class.getCanonicalName());
            // The cast chooses the per-message listener form for the method reference.
            consumer.subscribe(TOPIC, (MessageListener) received::add);
            consumer.start();
            // Arrival order is not assumed; messages are keyed by class, so a second message of
            // the same class would replace the first.
            Map<Class<?>, ATMessage> byType = new HashMap<>();
            for (int i = 0; i < 3; i++) {
                // Poll returns null after 60 seconds, and the assertion then names the message
                // that did not arrive.
                ATMessage msg = received.poll(60, TimeUnit.SECONDS);
                assertNotNull(msg, "message " + i + " did not arrive");
                byType.put(msg.getClass(), msg);
            }
            StringMessage gotText = (StringMessage) byType.get(StringMessage.class);
            assertEquals("hello", gotText.getMsg());
            assertEquals("tagA", gotText.getProperty(ATMessage.TAGS_KEY));
            assertEquals("key-1", gotText.getProperty(ATMessage.MSG_KEYS));
            Order order = (Order) ((ObjectMessage) byType.get(ObjectMessage.class)).getObject();
            assertEquals("o-1", order.id);
            assertEquals(3, order.count);
            assertArrayEquals(new byte[] {1, 2, 3}, ((BytesMessage) byType.get(BytesMessage.class)).getBytes());
        } finally {
            consumer.shutdown();
            producer.shutdown();
        }
    }

    @Test
    void sendErrorsCarryTheirCodes() throws Exception {
        // The producer is never started, yet the content checks below still throw their codes.
        ATProducer pipe = new DefaultATProducer().createProducer(TOPIC);
        assertCode(ATException.NULLCONTENT_MESSAGE, () -> pipe.send(new StringMessage(null)));
        assertCode(ATException.NULLCONTENT_MESSAGE, () -> pipe.send(new ObjectMessage()));
        assertCode(ATException.NULLCONTENT_MESSAGE, () -> pipe.send(new BytesMessage(null)));
        // An anonymous subclass is none of the three known types, so sending it gives
        // UNSUPPORTED_MESSAGE.
        assertCode(ATException.UNSUPPORTED_MESSAGE, () -> pipe.send(new AbstractMessage() {
        }));

        // With a callback the same content error is not thrown but passed to onException.
        Outcome badContent = new Outcome();
        pipe.send(new StringMessage(null), badContent);
        assertEquals(ATException.NULLCONTENT_MESSAGE, ((ATException) badContent.await()).getCode());
        // never started
        Outcome notStarted = new Outcome();
        pipe.send(new StringMessage("x"), notStarted);
        // The client exception from the unstarted producer reaches the callback as is, not wrapped
        // in ATException.
        assertInstanceOf(MQClientException.class, notStarted.await());
    }

    /**
     * Both clients share the app id and instance name "test" but get their own group; the object
     * is returned with its own type so it can be used directly.
     */
    private static <T extends AbstractInitialize> T client(T client, String group) {
        client.setAppId("test");
        client.setGroupName(group);
        client.setNamesrvAddr(mq.getNamesrvAddr());
        client.setInstanceName("test");
        return client;
    }

    private static void assertCode(String code, ThrowingSend send) {
        // The exception that assertThrows returns supplies the code to compare.
        assertEquals(code, assertThrows(ATException.class, send::run).getCode());
    }

    /**
     * A lambda target for sends that declare ATException, which assertCode passes on as a method
     * reference.
     */
    interface ThrowingSend {
        void run() throws ATException;
    }

    /** Records the callback's outcome: null on success, else the error. */
    private static final class Outcome implements SendCallback {
        /**
         * Holds either this object as the success marker or the Throwable given to onException.
         */
        private final BlockingQueue<Object> result = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            // The object itself marks success because LinkedBlockingQueue does not accept null.
            result.add(this);
        }

        @Override
        public void onException(Throwable e) {
            result.add(e);
        }

        Throwable await() throws InterruptedException {
            // Null after 30 seconds means neither callback ran, and the assertion fails with that
            // message.
            Object got = result.poll(30, TimeUnit.SECONDS);
            assertNotNull(got, "callback not called");
            return got == this ? null : (Throwable) got;
        }
    }

    /**
     * Public, with a public no-argument constructor and public fields, so fastjson can create and
     * fill it on the consumer side.
     */
    public static class Order implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public int count;

        public Order() {
        }

        Order(String id, int count) {
            this.id = id;
            this.count = count;
        }
    }
}
