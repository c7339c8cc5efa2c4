package com.oblezo.sip.stack.transport;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * Wraps the input stream of a TCP/TLS socket.
 * <p>
 * The sockets are read with a short SO_TIMEOUT (TcpTransport.getSoTimeout()); a read
 * which times out is retried here, so that an idle connection is not taken as broken.
 * Every other IOException (e.g. the socket closed by closeSocketAndStreams()) passes through.
 */
public class InputStreamWrapper extends FilterInputStream {

    public InputStreamWrapper(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        while (true) {
            try {
                return in.read();
            } catch (SocketTimeoutException e) {
                // idle connection: wait again
            }
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        while (true) {
            try {
                return in.read(b, off, len);
            } catch (SocketTimeoutException e) {
                // idle connection: wait again
            }
        }
    }
}
