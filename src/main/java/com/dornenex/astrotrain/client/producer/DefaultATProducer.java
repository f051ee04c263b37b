/*
 * Owns one RocketMQ producer, configured from fields inherited from AbstractInitialize, and hands
 * out ATProducerPipe instances bound to topics. start copies the group name, name-server address,
 * instance name and maximum message size into the producer and starts it. Pipes made by
 * createProducer share that producer, so messages can be sent only after start, and shutdown stops
 * sending for every pipe.
 */
package com.dornenex.astrotrain.client.producer;

import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.dornenex.astrotrain.client.ATClient;
import com.dornenex.astrotrain.client.ATProducer;
import com.dornenex.astrotrain.client.config.AbstractInitialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用的默认客户端
 * 
 *
 */
public class DefaultATProducer extends AbstractInitialize implements ATClient {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	private DefaultMQProducer mqProducer;
	/** 最大消息体的大小 */
	protected int maxMessageSize = 1024 * 128;

	public DefaultATProducer() {
		mqProducer = new DefaultMQProducer();
	}

	@Override
	public String getUid() {
		return appId;
	}

	@Override
	public void start() throws Exception {

		mqProducer.setProducerGroup(this.groupName);
		mqProducer.setNamesrvAddr(this.namesrvAddr);
		mqProducer.setInstanceName(this.instanceName);
		mqProducer.setMaxMessageSize(this.maxMessageSize);
		// 启动生产者
		mqProducer.start();
		log.info("Astrotrain producer {} started", this.instanceName);
	}

	@Override
	public void shutdown() {
		if (mqProducer != null) {
			mqProducer.shutdown();
		}
	}

	/**
	 * 创建一个生产者
	 */
	public ATProducer createProducer(String topic) {
		// Each pipe wraps the same producer, so creating pipes opens no new connections, and pipes
		// may be created before start.
		ATProducerPipe pipe = new ATProducerPipe(mqProducer);
		pipe.setTopic(topic);
		return pipe;
	}

	/**
	 * The value is copied into the producer only in start, so a change made after start has no
	 * effect; the default is 1024 * 128 = 131072 bytes.
	 */
	public void setMaxMessageSize(int maxMessageSize) {
		this.maxMessageSize = maxMessageSize;
	}
}
