/*
 * Listener handed a topic's messages from one batch as a list.
 */
package com.dornenex.astrotrain.client;

import java.util.List;

public interface ConcurrentlyMessageListener extends Listener {
    public void onMessage(List<ATMessage> msgs);
}
