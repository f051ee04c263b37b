package com.dornenex.astrotrain.client.config;

import com.dornenex.astrotrain.client.beans.MQConfig;

/**
 * 加载配置项接口。
 *
 */
public interface Initialize {

    /**
     * 表示生产者
     */
    public static final int PRODUCER = 1;

    /**
     * 表示消费者
     */
    public static final int PUSH_CONSUMER = 2;

    /**
     * 在线查询配置
     */
    public MQConfig queryConfigOnline(final String projectUid, final int mode) throws Exception;

}
