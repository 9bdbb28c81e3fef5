/*
 * An SSLSocketFactory that wraps the factory of a default TLS context and limits each SSLSocket it
 * creates to TLSv1.2. Every createSocket overload delegates and then passes the result through
 * enableTls12. Cipher suite lists come straight from the delegate. HttpHelper installs it as the
 * default HTTPS factory on API levels 16 to 19.
 */
package fr.evdevio.mesure.library.android.a.b;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;
	
	public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source select the platform defaults.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableTls12(delegate.createSocket());
	}
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return enableTls12(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
	}

	/**
	 * Enabling only TLSv1.2 turns off every other protocol on the socket, so a handshake with a
	 * server lacking TLSv1.2 fails. Sockets that are not SSLSocket pass through unchanged.
	 */
	private Socket enableTls12(Socket socket) {
		if (socket != null && (socket instanceof SSLSocket))
			((SSLSocket)socket).setEnabledProtocols(new String[]{"TLSv1.2"});
		return socket;
	}

}
