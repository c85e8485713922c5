/*
 * Holds one server call's status code, reason code, message, error flag and JSON data.
 */
package com.seldeno.braincloud.comms;

import org.json.JSONObject;

/**
 * Data related to a response from the server
 */
public class ServerResponse {
    ServerCall _serverCall;

	int _statusCode;
	int _reasonCode;
	String _statusMessage;
	boolean _isError;
	JSONObject _data;
}
