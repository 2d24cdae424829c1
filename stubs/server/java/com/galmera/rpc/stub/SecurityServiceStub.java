// Stand-in for the security service (the RPC server the app calls through RpcHttpChannel), for
// runs and tests: an HTTP server on 127.0.0.1 that reads the app's serialized requests, serves the
// virus list and white list given to it, records submitted suspect items and feedback, and answers
// with serialized RpcResponses.
package com.galmera.rpc.stub;

import com.galmera.rpc.RpcRequest;
import com.galmera.rpc.RpcResponse;
import com.galmera.rpc.feedback.FeedbackRpcRequest;
import com.galmera.rpc.security.calls.GetVirusItemsRequest;
import com.galmera.rpc.security.calls.GetVirusItemsResponse;
import com.galmera.rpc.security.calls.GetWhiteListRequest;
import com.galmera.rpc.security.calls.GetWhiteListResponse;
import com.galmera.rpc.security.calls.SubmitSuspectItemRequest;
import com.galmera.rpc.security.model.SuspectItem;
import com.galmera.rpc.security.model.VirusItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SecurityServiceStub {
	private final List<VirusItem> _virusList;
	private final List<String> _whiteList;
	private final List<SuspectItem> _suspectItems = new CopyOnWriteArrayList<SuspectItem>();
	private final List<FeedbackRpcRequest> _feedback = new CopyOnWriteArrayList<FeedbackRpcRequest>();
	private volatile int _refuseCode;
	private volatile String _refuseMsg;
	private HttpServer _server;

	public SecurityServiceStub(List<VirusItem> virusList, List<String> whiteList) {
		_virusList = new ArrayList<VirusItem>(virusList);
		_whiteList = new ArrayList<String>(whiteList);
	}

	/**
	 * Starts listening on a free port of 127.0.0.1 and returns the address to give the app
	 * (the system property security.service.url).
	 */
	public String start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/rpc", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		_server.start();
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/rpc";
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * From now on every call is refused with this return code and message; a code of 0 serves
	 * normally again.
	 */
	public void refuse(int returnCode, String errorMsg) {
		_refuseMsg = errorMsg;
		_refuseCode = returnCode;
	}

	public List<SuspectItem> getSuspectItems() {
		return _suspectItems;
	}

	public List<FeedbackRpcRequest> getFeedback() {
		return _feedback;
	}

	private void answer(HttpExchange exchange) throws IOException {
		try {
			RpcRequest request;
			ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
			try {
				request = (RpcRequest) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
			RpcResponse response = respond(request);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(response);
			out.close();
			exchange.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
			exchange.sendResponseHeaders(200, bytes.size());
			OutputStream body = exchange.getResponseBody();
			bytes.writeTo(body);
			body.close();
		} finally {
			exchange.close();
		}
	}

	private RpcResponse respond(RpcRequest request) {
		int refuseCode = _refuseCode;
		RpcResponse response;
		if (request instanceof GetVirusItemsRequest) {
			GetVirusItemsResponse virus = new GetVirusItemsResponse();
			if (refuseCode == 0) {
				virus.virusList = new ArrayList<VirusItem>(_virusList);
			}
			response = virus;
		} else if (request instanceof GetWhiteListRequest) {
			GetWhiteListResponse white = new GetWhiteListResponse();
			if (refuseCode == 0) {
				white.whiteList = new ArrayList<String>(_whiteList);
			}
			response = white;
		} else if (request instanceof SubmitSuspectItemRequest) {
			if (refuseCode == 0) {
				_suspectItems.add(((SubmitSuspectItemRequest) request).suspectItem);
			}
			response = new RpcResponse();
		} else if (request instanceof FeedbackRpcRequest) {
			if (refuseCode == 0) {
				_feedback.add((FeedbackRpcRequest) request);
			}
			response = new RpcResponse();
		} else {
			response = new RpcResponse();
			response.setReturnCode(-1);
			response.setErrorMsg("Unknown request: " + request.getClass().getName());
			return response;
		}
		if (refuseCode != 0) {
			response.setReturnCode(refuseCode);
			response.setErrorMsg(_refuseMsg);
		}
		return response;
	}
}
