/*
 * Holds the four settings that producer and consumer clients share; the tests and the example set
 * all four through these setters before calling start.
 */
package com.dornenex.astrotrain.client.config;

/**
 * 客户端公共配置：应用、分组、NameServer 地址与实例名。
 */
public abstract class AbstractInitialize {

    /** 应用编码 */
    protected String appId;

    /** 生产者或消费者分组 */
    protected String groupName;

    /** NameServer 地址，多个以分号分隔 */
    protected String namesrvAddr;

    /** 客户端实例名 */
    protected String instanceName;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setNamesrvAddr(String namesrvAddr) {
        this.namesrvAddr = namesrvAddr;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
}
