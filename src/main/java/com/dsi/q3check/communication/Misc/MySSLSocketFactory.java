/*
 * Supplies the https scheme of getHttpClient's connection registry. connectSocket opens a plain
 * TCP socket and then calls createLayeredSocket. That call wraps the socket in TLS, turns on
 * host-name checking and completes the handshake before returning.
 */
package com.dsi.q3check.communication.Misc;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS sockets for the app's HttpClient, made by the platform's default SSL socket factory: the
 * server's certificate must chain to a trusted authority and name the host (endpoint
 * identification "HTTPS"). It does not rely on the client library's own SSL factory, whose
 * classes clash with the platform's legacy org.apache.http ones.
 */
public class MySSLSocketFactory implements LayeredConnectionSocketFactory {

    /**
     * The platform default factory, using the device's trust store.
     */
    private final SSLSocketFactory sslFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    /**
     * A client for one or a few requests, with connect and read timeouts of timeoutSeconds.
     */
    public static HttpClient getHttpClient(int timeoutSeconds) {
        // Maps URL schemes to socket factories; plain http still uses the library's plain factory.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new MySSLSocketFactory())
                .build();
        // Seconds are turned into milliseconds: 60 gives 60,000 ms for both connecting and waiting
        // for data.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeoutSeconds * 1000)
                .setSocketTimeout(timeoutSeconds * 1000)
                .build();
        // BasicHttpClientConnectionManager keeps one connection and suits a single thread,
        // matching SendPacket's one client per packet.
        return HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(registry))
                .setDefaultRequestConfig(config)
                .build();
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException {
        // An unconnected socket; connectSocket connects it.
        return new Socket();
    }

    /**
     * Connects a plain socket, then layers TLS over it for the target host.
     */
    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                InetSocketAddress localAddress, HttpContext context) throws IOException {
        Socket sock = socket != null ? socket : createSocket(context);
        if (localAddress != null)
            sock.bind(localAddress);
        try {
            sock.connect(remoteAddress, connectTimeout);
        } catch (IOException e) {
            // Closing on failure keeps a half-open socket from being leaked before the exception
            // goes on.
            sock.close();
            throw e;
        }
        // A socket that is already TLS is returned without wrapping it again.
        if (sock instanceof SSLSocket)
            return sock;
        // The host name, not the resolved address, is passed so that SNI and the certificate name
        // check use the name.
        return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
        // autoClose true means closing the TLS socket also closes the plain socket under it.
        SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(socket, target, port, true);
        SSLParameters params = sslSocket.getSSLParameters();
        // With "HTTPS" the handshake fails when the certificate does not name the target host.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(params);
        // The handshake runs now, so a certificate or protocol failure surfaces here as an
        // IOException.
        sslSocket.startHandshake();
        return sslSocket;
    }
}
