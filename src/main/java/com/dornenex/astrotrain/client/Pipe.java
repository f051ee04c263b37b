/*
 * Gives a client a settable topic, read back by getTopic.
 */
package com.dornenex.astrotrain.client;

public interface Pipe {

    public void setTopic(final String topic);

    public String getTopic();

}
