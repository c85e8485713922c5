/*
 * One call to the server, which the ServerResponse holding its result points back to.
 */
package com.seldeno.braincloud.comms;

public class ServerCall {
}
