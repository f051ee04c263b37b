/*
 * Holds one message row and enforces its status life cycle. The three-argument constructor builds
 * a message in WAIT. mark claims a WAIT or AGAIN message for a producer and moves it to HANDLING,
 * and markOthers lets a producer take over a message that is already HANDLING. succeed and failed
 * close a claim, but only for the producer that holds it. Every claim adds one to retryTimes and
 * stamps lastSendTime, and failed compares that count with a limit the caller passes in to choose
 * FAILED or AGAIN.
 */
package com.dornenex.astrotrain.client.dbmessage;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Title: AstroTrain
 * </p>
 * <p>
 * Description: 基于本地数据库事物的消息生产类
 * </p>
 */
public class DBMessage implements Serializable {
    private static final long serialVersionUID = -1578742894163449624L;

    /**
     * 数据库消息ID
     */
    private Long id;

    /**
     * 应用编码
     */
    private String appId;

    /**
     * 发送方IP址
     */
    private String senderIP;

    /**
     * 业务关联ID(业务主键)
     */
    private String businessId;

    /**
     * 消息主题
     */
    private String topic;

    /**
     * 消息状态
     */
    private MsgStatus status;

    /**
     * 错误信息
     */
    private String errMsg;

    /**
     * 生成消息时间
     */
    private Date createTime;

    /**
     * 生产者ID
     */
    private String producerId;

    /**
     * 最后一次发送时间
     */
    private Date lastSendTime;

    /**
     * 消息正文
     */
    private String body;

    /**
     * Counts claims, not failures: mark and markOthers each add one, so the attempt now in
     * progress is already counted when failed checks the limit.
     */
    private int retryTimes;

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSenderIP() {
        return this.senderIP;
    }

    public void setSenderIP(String senderIP) {
        this.senderIP = senderIP;
    }

    public String getBusinessId() {
        return this.businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public MsgStatus getStatus() {
        return this.status;
    }

    public void setStatus(MsgStatus status) {
        this.status = status;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Date getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getProducerId() {
        return this.producerId;
    }

    public void setProducerId(String producerId) {
        this.producerId = producerId;
    }

    public Date getLastSendTime() {
        return this.lastSendTime;
    }

    public void setLastSendTime(Date lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public DBMessage() {
    }

    /**
     * id, appId, senderIP, producerId and lastSendTime stay null here. createTime is set to now
     * because both insert implementations read it and would fail on null.
     */
    public DBMessage(String businessId, String topic, String body) {
        this.businessId = businessId;
        this.topic = topic;
        this.createTime = new Date();
        this.body = body;
        this.status = MsgStatus.WAIT;
        this.retryTimes = 0;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    @Override
    public String toString() {
        return "DBMessage [id=" + id + ", appId=" + appId + ", senderIP=" + senderIP + ", businessId=" + businessId + ", topic=" + topic + ", status=" + status + ", errMsg=" + errMsg
                        + ", createTime=" + createTime + ", producerId=" + producerId + ", lastSendTime=" + lastSendTime + ", body=" + body + ", retryTimes=" + retryTimes + "]";
    }

    /**
     * <p>
     * Description: 仅WAIT或AGAIN状态的消息可被标记为HANDLING
     * </p>
     * 
     * @param producerId 生产者ID
     * @throws DBMessageException
     */
    public void mark(String producerId) throws DBMessageException {
        // Only WAIT or AGAIN can be claimed, so a message that is HANDLING, SUCCESS or FAILED
        // throws and keeps its fields unchanged.
        if (this.status != MsgStatus.WAIT && this.status != MsgStatus.AGAIN) {
            throw new DBMessageException("message id=" + this.id + " already been marked.");
        }

        this.lastSendTime = new Date();
        this.status = MsgStatus.HANDLING;
        this.producerId = producerId;
        // Counts this claim. A fresh message reaches 1 on its first mark.
        this.retryTimes++;
    }

    /**
     * Only a HANDLING message can be taken over. Replacing producerId means later succeed or
     * failed calls from the previous holder throw, because the ids no longer match. The status
     * stays HANDLING, and the claim still adds to retryTimes.
     */
    public void markOthers(String producerId) throws DBMessageException {
        if (this.status == MsgStatus.HANDLING) {
            this.lastSendTime = new Date();
            this.status = MsgStatus.HANDLING;
            this.producerId = producerId;
            this.retryTimes++;
        } else {
            throw new DBMessageException("message id=" + this.id + " can not  marke others.");
        }
    }

    /**
     * <p>
     * Description: 此处的producerId不为空、且与this.producerId一致才能操作成功；
     * </p>
     * 
     * @param producerId 生产者ID
     * @return 当前消息
     */
    public DBMessage succeed(String producerId) throws DBMessageException {
        // A null or empty producerId is always rejected, even if the stored producerId is also
        // empty. Otherwise the message must be HANDLING and held by exactly this producer.
        if (this.status != MsgStatus.HANDLING || producerId == null || producerId.isEmpty() || !producerId.equals(this.producerId)) {
            throw new DBMessageException("message id=" + this.id + " marked by other producer" + " or status not handling.");
        }
        this.status = MsgStatus.SUCCESS;
        return this;
    }

    /**
     * <p>
     * Description: 此处的producerId不为空、且与this.producerId一致才能操作成功；
     * </p>
     * 
     * @param producerId 生产者ID
     * @return 当前消息
     */
    public DBMessage failed(String producerId, int maxRetryTimes, String errMsg) throws DBMessageException {
        if (this.status != MsgStatus.HANDLING || producerId == null || producerId.isEmpty() || !producerId.equals(this.producerId)) {
            throw new DBMessageException("message id=" + this.id + " marked by other producer " + "or status not handling.");
        }
        // Each failure overwrites errMsg, so only the latest error is kept. succeed does not clear
        // it.
        this.errMsg = errMsg;
        // With maxRetryTimes 3, the first mark gives retryTimes 1, and failed then sets AGAIN. The
        // second attempt gives 2, again AGAIN. The third gives 3, and 3 >= 3 gives FAILED. A limit
        // of 0 or less makes the first failure final.
        if (this.retryTimes >= maxRetryTimes) {
            this.status = MsgStatus.FAILED;
        } else {
            this.status = MsgStatus.AGAIN;
        }
        return this;
    }

}
