/*
 * Builds a feedback request and delivers it through a fresh HTTP channel, reporting every outcome
 * other than return code 0 to the shared logger instead of to the caller.
 */
package com.galmera.rpc.feedback;

import com.galmera.logger.LoggerFactory;
import com.galmera.rpc.RpcRequest;
import com.galmera.rpc.RpcResponse;
import com.galmera.rpc.config.SuperSecurityConfig;
import com.galmera.rpc.http.RpcHttpChannel;

/**
 * A feedback mail (app, sender, receiver, text) sent to the service.
 */
public class FeedbackRpcRequest extends RpcRequest{
	private static final long serialVersionUID = 4925814670816704402L;
	public static final String RPC_FEEDBACK_SERVICE_NAME = "feedback";
	
	/**
	 * These public fields travel with the serialized request; nulls are sent as they are.
	 */
	public String app;
	public String from;
	public String to;
	public String content;
	
	public FeedbackRpcRequest(String app, String from, String to, String content){
		_serviceName = RPC_FEEDBACK_SERVICE_NAME;
		this.app = app;
		this.from = from;
		this.to = to;
		this.content = content;
	}
	
	/**
	 * Blocks until the service answers. Callers report failures through it, so it logs its own
	 * errors and never throws.
	 */
	public static void postFeedback(String app, String from, String to, String content){
		try{
			// A new config per call rereads the service-address property each time.
			RpcResponse response = new RpcHttpChannel(new SuperSecurityConfig()).invokeBlockingRPC(
					new FeedbackRpcRequest(app, from, to, content));
			if(response.getReturnCode() != 0){
				LoggerFactory.logger.error(FeedbackRpcRequest.class, "RPC Error,Return code:" + response.getReturnCode() + ",Error Msg:" +
						response.getErrorMsg());
			}
		}catch(Exception e){
			// Also catches runtime errors, such as a reply that is not an RpcResponse, so the
			// caller never sees an exception.
			LoggerFactory.logger.error(FeedbackRpcRequest.class, e);
		}
	}
}
