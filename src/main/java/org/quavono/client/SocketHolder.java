/*
 * Holds the data and control datagram sockets, which same-package code sets directly and others
 * read through the getters.
 */
package org.quavono.client;

import java.net.DatagramSocket;

public class SocketHolder {
	/** Data socket */
	DatagramSocket dataSocket;
	/** Control socket */
	DatagramSocket controlSocket;
	public DatagramSocket getControlSocket() {
		return controlSocket;
	}
	public DatagramSocket getDataSocket() {
		return dataSocket;
	}
}
