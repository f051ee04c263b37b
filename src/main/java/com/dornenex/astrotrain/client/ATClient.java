/*
 * Client lifecycle contract: report an id, start, and shut down.
 */
package com.dornenex.astrotrain.client;

public interface ATClient {

	public String getUid();

	public void start() throws Exception;

	public void shutdown();

}
