/*
 * Resolves the security service's address for RpcHttpChannel.
 */
package com.galmera.rpc.config;

/**
 * Where the security service is. The address is read, when the config is made, from the system
 * property security.service.url; without it the default names no real host, so calls fail.
 */
public class SuperSecurityConfig {
	public static final String SERVICE_URL_PROPERTY = "security.service.url";
	public static final String DEFAULT_SERVICE_URL = "http://security.service.invalid/rpc";
	protected String _serviceUrl;
	
	public SuperSecurityConfig(){
		// The property is read once per instance, so setting it later affects only configs made
		// afterwards; FeedbackRpcRequest makes a new one per call.
		_serviceUrl = System.getProperty(SERVICE_URL_PROPERTY, DEFAULT_SERVICE_URL);
	}
	
	public String getServiceUrl(){
		return _serviceUrl;
	}
}
