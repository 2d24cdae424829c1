/*
 * Defines the one blocking request-response call that every RPC request goes through;
 * RpcHttpChannel implements it over HTTP.
 */
package com.galmera.rpc;

import java.io.IOException;
import java.net.URISyntaxException;

public interface RpcChannel {
	/**
	 * Sends the request and waits for the service's response.
	 */
	RpcResponse invokeBlockingRPC(RpcRequest request) throws URISyntaxException, IOException, ClassNotFoundException;
}
