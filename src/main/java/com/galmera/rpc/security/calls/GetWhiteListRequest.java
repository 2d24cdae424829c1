/*
 * Request for the whitelist RPC; the constructor sets the inherited service name that identifies
 * the call.
 */
package com.galmera.rpc.security.calls;

import com.galmera.rpc.RpcRequest;

public class GetWhiteListRequest extends RpcRequest{
	private static final long serialVersionUID = -2382678516427265590L;
	public static final String RPC_SECURITY_GET_WHITELIST_SERVICE_NAME = "getwhitelist";
	
	public GetWhiteListRequest(){
		_serviceName = RPC_SECURITY_GET_WHITELIST_SERVICE_NAME;
	}
}
