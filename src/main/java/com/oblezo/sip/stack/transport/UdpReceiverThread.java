/*
 * Runs one thread per UDP listen point. It reads datagrams from that point's socket into one
 * reused buffer, copies each non-empty packet into its own array wrapped in a TransportInfo,
 * optionally logs it, counts it and puts it on the shared UdpQueue. The loop ends once pleaseStop
 * is set, and pleaseStop also closes the socket so a blocked receive returns at once.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.SipCryptography;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;

/**
 * Receiver thread for UDP listen point - pulls datagram uts from UDP channel,
 * creates TransportInfo object and inserts it into UDP queue.
 */
public class UdpReceiverThread extends Thread {

    /** Maximum SIP message size */
    static final int SIP_MESSAGE_MAX_SIZE_KB = 20;

    private static final String TAG_RECEIVE = "UdpReceive";

    private static final String TAG_RECEIVER_ADD = "UdpReceiverAdd";

    UdpListenPoint   udpListenPoint;

    /**
     * Reused for every receive; a datagram longer than 20 KB is cut to this length by
     * DatagramPacket.
     */
    byte[]           buffer         = new byte[SIP_MESSAGE_MAX_SIZE_KB * 1024];

    boolean          pleaseStop;

    public UdpReceiverThread(UdpListenPoint udpListenPoint) {
        super("UdpReceiverThread listen point=" + udpListenPoint.localHost.getHostAddress() + ":"
                + udpListenPoint.localPort);
        this.udpListenPoint = udpListenPoint;
    }

    @Override
    public void run() {
        if (Log.isLoggable(TAG_RECEIVER_ADD, Log.DEBUG)) {
            Log.d(TAG_RECEIVER_ADD, getName() + " started");
        }
        // Built once and reused for every receive, along with its buffer.
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);

        for (;;) {
            if (pleaseStop) {
                break;
            }

            try {
                // receive shrinks the length to the last packet's size, so without this reset the
                // next packet would be cut to that size.
                dp.setLength(buffer.length); // reset length to max
                udpListenPoint.inOutSocket.receive(dp);
            } catch (InterruptedIOException e) {
                continue;
            } catch (IOException e) {
                // After pleaseStop closes the socket, receive fails here, and that failure is not
                // logged.
                if (!pleaseStop) {
                    Log.e(TAG_RECEIVE, getName() + " inSocket.receive error: ", e);
                }
                continue;
            }

            byte[] buff;
            TransportInfo ti;

            try {
                int length = dp.getLength();
                if (length == 0) {
                    Log.i(TAG_RECEIVE, "dropped packet with zero length");
                    continue;
                }
                // Copied because the shared buffer is overwritten by the next receive.
                buff = new byte[length];
                System.arraycopy(buffer, 0, buff, 0, buff.length);
                ti = new TransportInfo(dp.getAddress(), dp.getPort(),
                                              udpListenPoint);
                ti.setData(buff);

            } catch (Throwable t) {
                Log.e(TAG_RECEIVE, "buffer copy", t);
                continue;
            }

            // Any packet whose text contains REGISTER anywhere is not dumped to the log.
            boolean isLog = new String(buff).indexOf("REGISTER") == -1;
            if (isLog) {
                try {
                    StringBuffer sb = new StringBuffer();
                    sb.append("\r\n========== Received =========\r\n");
                    sb.append("= transport UDP\r\n");
                    sb.append("= remote ").append(dp.getAddress().getHostAddress());
                    sb.append(':').append(dp.getPort()).append("\r\n");
                    sb.append("= local ").append(udpListenPoint.localHost.getHostAddress());
                    sb.append(':').append(udpListenPoint.localPort).append("\r\n");
                    if (SipCryptography.isEncrypted(buff)) {
                        sb.append("========= encrypted =========\r\n");
                        SipCryptography sc  = SipCryptography.getInstance();
                        // Decrypted only for the log text; the TransportInfo keeps the bytes as
                        // received.
                        byte[] encryptedData = sc.decrypt(buff);
                        sb.append(new String(encryptedData));
                        sb.append("===============================================================\r\n");
                    } else {
                        sb.append("=============================\r\n");
                        sb.append(new String(buff));
                        sb.append("===============================================================\r\n");
                    }
                    Log.d(TAG_RECEIVE, sb.toString());
                } catch (Throwable t) {
                    Log.e(TAG_RECEIVE, "message print", t);
                }
            }

            try {
                // Counted before put, so a packet rejected by a full queue is still counted.
                UdpTransport.receiveMessagesNumber.getAndIncrement();
                UdpTransport.queue.put(ti);
            } catch (Throwable t) {
                // A queue overflow IOException lands here, so the packet is dropped and receiving
                // goes on.
                Log.e(TAG_RECEIVE, "queue error", t);
            }
        } // for

        if (Log.isLoggable(TAG_RECEIVER_ADD, Log.DEBUG)) {
            Log.d(TAG_RECEIVER_ADD, getName() + " stopped");
        }
    }

    public void pleaseStop() {
        pleaseStop = true;
        // Closing makes a blocked receive throw at once instead of waiting for the read timeout.
        udpListenPoint.inOutSocket.close(); // stop socket so that receive() has ended
    }

}
