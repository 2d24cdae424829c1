/*
 * Carries one request per call over HTTP POST with Java serialization both ways, opening a new
 * connection each time and keeping no state but the config.
 */
package com.galmera.rpc.http;

import com.galmera.rpc.RpcChannel;
import com.galmera.rpc.RpcRequest;
import com.galmera.rpc.RpcResponse;
import com.galmera.rpc.config.SuperSecurityConfig;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Posts the serialized request to the config's address and reads the serialized response from
 * the answer's body.
 */
public class RpcHttpChannel implements RpcChannel{
	protected SuperSecurityConfig _config;
	
	public RpcHttpChannel(SuperSecurityConfig config){
		this._config = config;
	}
	
	public RpcResponse invokeBlockingRPC(RpcRequest request) throws URISyntaxException, IOException, ClassNotFoundException{
		// A malformed address throws URISyntaxException here, before any connection is made.
		HttpURLConnection connection = (HttpURLConnection) new URI(_config.getServiceUrl()).toURL().openConnection();
		try{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
			try{
				out.writeObject(request);
			}finally{
				// Closing the output stream ends the request body; the reply is read only after
				// that.
				out.close();
			}
			// HttpURLConnection throws IOException here for an error status, so only a successful
			// reply is deserialized.
			ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
			try{
				// A reply object of another type throws ClassCastException, which is not among the
				// declared exceptions.
				return (RpcResponse) in.readObject();
			}finally{
				in.close();
			}
		}finally{
			connection.disconnect();
		}
	}
}
