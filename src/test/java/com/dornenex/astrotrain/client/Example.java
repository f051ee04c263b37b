/*
 * Runs one full round trip and exits with status 0 only if all three messages arrive within 60
 * seconds, otherwise 1. The producer sends every message before the consumer subscribes and
 * starts, so the example expects the consumer to receive messages already stored on the topic. The
 * listener counts the latch down once per message of any type, matching the three sends.
 */
package com.dornenex.astrotrain.client;

import com.dornenex.astrotrain.client.consumer.DefaultATPushConsumer;
import com.dornenex.astrotrain.client.message.BytesMessage;
import com.dornenex.astrotrain.client.message.ObjectMessage;
import com.dornenex.astrotrain.client.message.StringMessage;
import com.dornenex.astrotrain.client.producer.DefaultATProducer;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: an in-process name server and broker, a producer that sends one message
 * of each type, and a push consumer whose listener prints what it receives.
 * Run it with {@code mvn -q test-compile exec:exec}.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Declared outside the try so the result is still available after the local servers close,
        // where it picks the exit status.
        boolean all;
        try (LocalRocketMQ mq = new LocalRocketMQ()) {
            DefaultATProducer producer = new DefaultATProducer();
            producer.setAppId("example");
            producer.setGroupName("example-producer");
            producer.setNamesrvAddr(mq.getNamesrvAddr());
            producer.setInstanceName("example");
            producer.start();

            // All three sends go through this one topic-bound sender.
            ATProducer pipe = producer.createProducer("ExampleTopic");
            StringMessage text = new StringMessage("hello");
            // The tag travels as a message property, and the listener prints it back.
            text.setProperty(ATMessage.TAGS_KEY, "greeting");
            pipe.send(text);
            pipe.send(new ObjectMessage(new Date(0)));
            pipe.send(new BytesMessage(new byte[] {1, 2, 3}));

            final CountDownLatch received = new CountDownLatch(3);
            DefaultATPushConsumer consumer = new DefaultATPushConsumer();
            consumer.setAppId("example");
            consumer.setGroupName("example-consumer");
            consumer.setNamesrvAddr(mq.getNamesrvAddr());
            consumer.setInstanceName("example");
            consumer.subscribe("ExampleTopic", new MessageListener() {
                @Override
                public void onMessage(ATMessage msg) {
                    if (msg instanceof StringMessage) {
                        System.out.println("received StringMessage: " + ((StringMessage) msg).getMsg()
                                + " (tags " + msg.getProperty(ATMessage.TAGS_KEY) + ")");
                    } else if (msg instanceof ObjectMessage) {
                        System.out.println("received " + msg);
                    } else {
                        // Only three types are sent, so a message that is neither text nor object
                        // is treated as bytes here.
                        System.out.println("received BytesMessage: " + Arrays.toString(((BytesMessage) msg).getBytes()));
                    }
                    received.countDown();
                }
            });
            consumer.start();

            // Returns false if the 60 seconds pass before the count reaches zero; that value
            // becomes the printed line and the exit status.
            all = received.await(60, TimeUnit.SECONDS);
            consumer.shutdown();
            producer.shutdown();
            System.out.println(all ? "all three messages received" : "not all messages arrived");
        }
        // the broker leaves worker threads behind after its shutdown
        System.exit(all ? 0 : 1);
    }
}
