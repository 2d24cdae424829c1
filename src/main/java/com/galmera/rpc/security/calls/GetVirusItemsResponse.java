/*
 * The reply to GetVirusItemsRequest, adding a list of VirusItem entries to the return code and
 * message.
 */
package com.galmera.rpc.security.calls;

import com.galmera.rpc.RpcResponse;
import com.galmera.rpc.security.model.VirusItem;

import java.util.List;

public class GetVirusItemsResponse extends RpcResponse{
	private static final long serialVersionUID = 8320401935029017522L;
	/**
	 * getVirusItems returns this list unchanged when the return code is 0.
	 */
	public List<VirusItem> virusList;
}
