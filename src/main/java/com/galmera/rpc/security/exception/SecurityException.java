/*
 * Checked exception for failed security-service calls.
 */
package com.galmera.rpc.security.exception;

/**
 * A failed call to the security service: either the service's nonzero return code with its
 * message, or the transport error that stopped the call.
 */
public class SecurityException extends Exception{
	private static final long serialVersionUID = -843404997124828360L;
	private int _code;
	
	public SecurityException(int code, String message){
		super(message);
		_code = code;
	}
	
	/**
	 * This form leaves _code at 0, so a transport failure is told apart by its cause, not by its
	 * code.
	 */
	public SecurityException(Throwable cause){
		super(cause);
	}
	
	public int getCode(){
		return _code;
	}
}
