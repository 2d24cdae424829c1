/*
 * Response for the whitelist RPC; SecurityTransport.getWhiteList returns its public whiteList
 * field.
 */
package com.galmera.rpc.security.calls;

import com.galmera.rpc.RpcResponse;

import java.util.List;

public class GetWhiteListResponse extends RpcResponse{
	private static final long serialVersionUID = -4496119402538933790L;
	public List<String> whiteList;
}
