/*
 * Listener called once per message, in the order received.
 */
package com.dornenex.astrotrain.client;

public interface MessageListener extends Listener {

    public void onMessage(ATMessage msg);
}
