/*
 * Message carrying one Serializable payload, which the producer pipe turns into a JSON body tagged
 * with the payload's class name.
 */
package com.dornenex.astrotrain.client.message;

import java.io.Serializable;

/**
 * 对象消息
 * 
 */
public final class ObjectMessage extends AbstractMessage {

    private static final long serialVersionUID = -3032748062360107611L;
    private Serializable target;

    public ObjectMessage() {

    }

    public ObjectMessage(Serializable object) {
        // A null payload is accepted here, but the producer rejects it when sending.
        target = object;
    }

    public Serializable getObject() {
        return target;
    }

    public void putObject(Serializable object) {
        target = object;
    }

    @Override
    public String toString() {
        return "ObjectMessage [" + target + "]";
    }

}
