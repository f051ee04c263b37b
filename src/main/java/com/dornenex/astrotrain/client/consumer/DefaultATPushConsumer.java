/*
 * Push consumer that wraps a RocketMQ DefaultMQPushConsumer. Setters only change fields. start
 * copies those fields, plus the group, name server address and instance name inherited from
 * AbstractInitialize, into the RocketMQ consumer and then starts it, so settings must be made
 * before start. subscribe registers the topic with RocketMQ and its listener with the shared
 * ATMessageListenerConcurrently, which receives every batch.
 */
package com.dornenex.astrotrain.client.consumer;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.dornenex.astrotrain.client.ATClient;
import com.dornenex.astrotrain.client.Listener;
import com.dornenex.astrotrain.client.config.AbstractInitialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultATPushConsumer extends AbstractInitialize implements ATClient {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private DefaultMQPushConsumer mqPushConsumer;

    /**
     * One dispatcher serves all topics; subscribe fills its topic map, and start registers it with
     * RocketMQ.
     */
    private ATMessageListenerConcurrently messageListener = new ATMessageListenerConcurrently();

    /**
     * 当一个新的订阅组第一次启动从队列的何处开始消费<br>
     * 默认从开头开始消费
     */
    private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET;

    /**
     * 消息模式，默认集群消费
     */
    private MessageModel messageModel = MessageModel.CLUSTERING;

    /**
     * 消费者最小线程池数量
     */
    private int consumeThreadMin = 10;

    /**
     * 消费者最大线程池数量
     */
    private int consumeThreadMax = 20;

    /**
     * Messages fetched per pull request from a queue.
     */
    private int pullBatchSize = 32;
    /**
     * Most messages in one consumeMessage call; with 1, each batch holds a single message, so a
     * failure retries only that message.
     */
    private int consumeMessageBatchMaxSize = 1;
    /**
     * Pause in milliseconds between pulls; 0 pulls again without waiting.
     */
    private long pullInterval = 0;

    public DefaultATPushConsumer() {
        mqPushConsumer = new DefaultMQPushConsumer();
    }

    @Override
    public String getUid() {
        // The appId inherited from AbstractInitialize serves as the client id.
        return appId;
    }

    @Override
    public void start() throws Exception {
        // 加载配置
        mqPushConsumer.setConsumerGroup(groupName);
        mqPushConsumer.setNamesrvAddr(namesrvAddr);
        mqPushConsumer.setInstanceName(instanceName);
        mqPushConsumer.setMessageModel(messageModel);
        mqPushConsumer.setConsumeFromWhere(consumeFromWhere);
        mqPushConsumer.setConsumeThreadMin(consumeThreadMin);
        mqPushConsumer.setConsumeThreadMax(consumeThreadMax);
        mqPushConsumer.setPullBatchSize(pullBatchSize);
        mqPushConsumer.setConsumeMessageBatchMaxSize(consumeMessageBatchMaxSize);
        mqPushConsumer.setPullInterval(pullInterval);

        // Must be registered before mqPushConsumer.start, because RocketMQ rejects starting a push
        // consumer without a listener.
        mqPushConsumer.registerMessageListener(this.messageListener);

        mqPushConsumer.start();
        log.info("Astrotrain pushConsumer {} started", instanceName);
    }

    @Override
    public void shutdown() {
        if (mqPushConsumer != null) {
            mqPushConsumer.shutdown();
        }
    }

    /**
     * 订阅消息
     */
    public void subscribe(String topic, Listener listener)
            throws MQClientException {
        // Subscribes to every tag with the wildcard expression.
        this.subscribe(topic, "*", listener);
    }

    public void subscribe(String topic, String tags, Listener listener)
            throws MQClientException {

        // Subscribing in RocketMQ first means a failing subscribe throws before the listener is
        // registered.
        this.mqPushConsumer.subscribe(topic, tags);
        this.messageListener.registerMessageListener(topic, listener);
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
    }

    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        this.consumeThreadMin = consumeThreadMin;
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }

    public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
        this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
    }

    public void setPullInterval(long pullInterval) {
        this.pullInterval = pullInterval;
    }

}
