/*
 * Request that reports one SuspectItem to the service.
 */
package com.galmera.rpc.security.calls;

import com.galmera.rpc.RpcRequest;
import com.galmera.rpc.security.model.SuspectItem;

public class SubmitSuspectItemRequest extends RpcRequest{
	private static final long serialVersionUID = -6865895358202248801L;
	public static final String RPC_SECURITY_SUBMIT_SUSPECTITEM_SERVICE_NAME = "submitsuspectitem";
	
	/**
	 * Not set by the constructor: it stays null until the caller assigns it before sending.
	 */
	public SuspectItem suspectItem;
	
	public SubmitSuspectItemRequest(){
		_serviceName = RPC_SECURITY_SUBMIT_SUSPECTITEM_SERVICE_NAME;
	}
}
