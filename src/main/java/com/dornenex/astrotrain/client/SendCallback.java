/*
 * Send outcome hook: onSuccess, or onException with the failure cause.
 */
package com.dornenex.astrotrain.client;

public interface SendCallback {

    void onSuccess();

    void onException(Throwable e);
}
