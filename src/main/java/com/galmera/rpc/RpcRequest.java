/*
 * Base type of every request; the fixed serialVersionUID must match the receiver's copy of the
 * class.
 */
package com.galmera.rpc;

import java.io.Serializable;

/**
 * A call to the service, sent whole by Java serialization. Each call sets its service name.
 */
public abstract class RpcRequest implements Serializable{
	private static final long serialVersionUID = 1307006108518495792L;
	protected String _serviceName;
}
