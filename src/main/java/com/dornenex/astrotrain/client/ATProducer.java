/*
 * Producer bound to a topic through Pipe; sends without a callback report failure as ATException,
 * those with one through SendCallback, each optionally under a SendStrategy.
 */
package com.dornenex.astrotrain.client;

import com.dornenex.astrotrain.client.enums.SendStrategy;
import com.dornenex.astrotrain.client.exceptions.ATException;

public interface ATProducer extends Pipe {

    public void send(final ATMessage msg) throws ATException;

    public void send(final ATMessage msg, final SendCallback callback);

    public void send(final ATMessage msg, final SendStrategy sendStrategy) throws ATException;

    public void send(final ATMessage msg, final SendCallback callback, final SendStrategy sendStrategy);
}
