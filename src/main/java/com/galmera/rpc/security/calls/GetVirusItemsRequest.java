/*
 * A request with no payload of its own, naming the service call that returns the listed malware
 * packages.
 */
package com.galmera.rpc.security.calls;

import com.galmera.rpc.RpcRequest;

public class GetVirusItemsRequest extends RpcRequest{
	private static final long serialVersionUID = 6941697364044464064L;
	public static final String RPC_SECURITY_GET_VIRUSITEMS_SERVICE_NAME = "getvirusitems";
	
	public GetVirusItemsRequest(){
		_serviceName = RPC_SECURITY_GET_VIRUSITEMS_SERVICE_NAME;
	}
}
