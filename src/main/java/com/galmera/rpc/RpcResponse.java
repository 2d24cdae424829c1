/*
 * Base type of the service's replies, carrying a return code and a message that subclasses extend
 * with their own payload fields.
 */
package com.galmera.rpc;

import java.io.Serializable;

/**
 * The service's answer, read back by Java serialization. A return code of 0 is success; any
 * other code comes with an error message.
 */
public class RpcResponse implements Serializable{
	/**
	 * Must equal the value in the service's copy of the class, or reading the reply fails.
	 */
	private static final long serialVersionUID = 5246659498618066183L;
	protected int _returnCode;
	protected String _errorMsg;
	
	public int getReturnCode(){
		return _returnCode;
	}
	
	public void setReturnCode(int returnCode){
		_returnCode = returnCode;
	}
	
	public String getErrorMsg(){
		return _errorMsg;
	}
	
	public void setErrorMsg(String errorMsg){
		_errorMsg = errorMsg;
	}
}
