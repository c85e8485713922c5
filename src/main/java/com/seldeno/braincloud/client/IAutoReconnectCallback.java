/*
 * Callback pair reporting an auto-reconnect outcome, success or failure, as JSON.
 */
package com.seldeno.braincloud.client;

import org.json.JSONObject;

public interface IAutoReconnectCallback {
    void autoReconnectCallbackSuccess(JSONObject jsonObject);

    void autoReconnectCallbackFailure(JSONObject jsonObject);
}
