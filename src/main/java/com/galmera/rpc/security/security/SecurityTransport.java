/*
 * Client wrapper for three blocking security RPCs: fetching virus items, fetching the whitelist
 * and submitting a suspect item. Each method builds its request, opens a new HTTP channel from the
 * current config and invokes the call. It then checks the return code and throws SecurityException
 * with the code and message when the code is nonzero. URI, class-loading and I/O failures are
 * printed and rewrapped as SecurityException.
 */
package com.galmera.rpc.security.security;

import com.galmera.rpc.RpcChannel;
import com.galmera.rpc.RpcResponse;
import com.galmera.rpc.config.SuperSecurityConfig;
import com.galmera.rpc.http.RpcHttpChannel;
import com.galmera.rpc.security.calls.GetVirusItemsRequest;
import com.galmera.rpc.security.calls.GetVirusItemsResponse;
import com.galmera.rpc.security.calls.GetWhiteListRequest;
import com.galmera.rpc.security.calls.GetWhiteListResponse;
import com.galmera.rpc.security.calls.SubmitSuspectItemRequest;
import com.galmera.rpc.security.exception.SecurityException;
import com.galmera.rpc.security.model.SuspectItem;
import com.galmera.rpc.security.model.VirusItem;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

public class SecurityTransport {
	/**
	 * Shared instance with a default SuperSecurityConfig; calling setConfig on it changes the
	 * config that every later call on it uses.
	 */
	public static SecurityTransport INSTANCE = new SecurityTransport(new SuperSecurityConfig());
	protected SuperSecurityConfig _config;
	
	public SecurityTransport(SuperSecurityConfig config){
		this._config = config;
	}
	
	/**
	 * Takes effect from the next call, because each method builds its channel from _config when it
	 * runs.
	 */
	public void setConfig(SuperSecurityConfig config){
		_config = config;
	}
	
	public List<VirusItem> getVirusItems() throws SecurityException{
		GetVirusItemsRequest request = new GetVirusItemsRequest();
		try{
			RpcChannel rpcChannel = new RpcHttpChannel(_config);
			// The cast expects this request to yield a GetVirusItemsResponse; any other type
			// raises ClassCastException, which none of these catch blocks handles.
			GetVirusItemsResponse response = (GetVirusItemsResponse) rpcChannel.invokeBlockingRPC(request);
			// Zero means success; any other code becomes a SecurityException carrying both the
			// code and the server's error message.
			if(response.getReturnCode() != 0){
				throw new SecurityException(response.getReturnCode(), "RPC Error,Return code:" + response.getReturnCode() + ",Error Msg:" +
						response.getErrorMsg());
			}
			else{
				// The list from the response is returned as it is.
				return response.virusList;
			}
		}catch(URISyntaxException urie){
			urie.printStackTrace();
			throw new SecurityException(urie);
		}catch(ClassNotFoundException ce){
			ce.printStackTrace();
			throw new SecurityException(ce);
		}catch(IOException ioe){
			ioe.printStackTrace();
			throw new SecurityException(ioe);
		}
	}
	
	public List<String> getWhiteList() throws SecurityException{
		GetWhiteListRequest request = new GetWhiteListRequest();
		try{
			RpcChannel rpcChannel = new RpcHttpChannel(_config);
			GetWhiteListResponse response = (GetWhiteListResponse) rpcChannel.invokeBlockingRPC(request);
			if(response.getReturnCode() != 0){
				throw new SecurityException(response.getReturnCode(), "RPC Error,Return code:" + response.getReturnCode() + ",Error Msg:" +
						response.getErrorMsg());
			}
			else{
				return response.whiteList;
			}
		}catch(URISyntaxException urie){
			urie.printStackTrace();
			throw new SecurityException(urie);
		}catch(ClassNotFoundException ce){
			ce.printStackTrace();
			throw new SecurityException(ce);
		}catch(IOException ioe){
			ioe.printStackTrace();
			throw new SecurityException(ioe);
		}
	}
	
	public void submitSuspectItem(SuspectItem item) throws SecurityException{
		SubmitSuspectItemRequest request = new SubmitSuspectItemRequest();
		request.suspectItem = item;
		try{
			RpcChannel rpcChannel = new RpcHttpChannel(_config);
			// Only the return code is checked here, so the response stays the base RpcResponse
			// type and is not cast.
			RpcResponse response = rpcChannel.invokeBlockingRPC(request);
			if(response.getReturnCode() != 0){
				throw new SecurityException(response.getReturnCode(), "RPC Error,Return code:" + response.getReturnCode() + ",Error Msg:" +
						response.getErrorMsg());
			}
		}catch(URISyntaxException urie){
			urie.printStackTrace();
			throw new SecurityException(urie);
		}catch(ClassNotFoundException ce){
			ce.printStackTrace();
			throw new SecurityException(ce);
		}catch(IOException ioe){
			ioe.printStackTrace();
			throw new SecurityException(ioe);
		}
	}
}
