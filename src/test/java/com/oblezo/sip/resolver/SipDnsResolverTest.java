/*
 * Checks that resolving a SIP URL whose host is a dotted IPv4 address gives one transport, host
 * and port entry without any DNS query. dnsjava's default resolver is pointed at a local UDP
 * socket that plays the DNS server. SipDnsResolver is installed in TransportManager and the URL is
 * resolved. The socket is then polled briefly: a datagram fails the test, and a timeout passes it.
 * The finally block closes the socket and restores dnsjava's default resolver.
 */
package com.oblezo.sip.resolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SipDnsResolverTest {

    /** The account proxy URL as the app builds it: a dotted IP is used as is, with no DNS query. */
    @Test
    public void dottedIpProxyResolvesWithoutDnsQuery() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick a free port, bound to loopback only. The socket never
        // answers; it only shows whether a query arrived.
        DatagramSocket dnsServer = new DatagramSocket(0, loopback);
        try {
            SimpleResolver dns = new SimpleResolver("127.0.0.1");
            dns.setPort(dnsServer.getLocalPort());
            // One second, so a stray query cannot stall resolution for long, since nothing ever
            // replies.
            dns.setTimeout(1);
            // The default resolver is static and global, so any Lookup made during resolution goes
            // to the socket above.
            Lookup.setDefaultResolver(dns);

            TransportManager.setResolver(new SipDnsResolver());
            // transport=tcp selects TCP, and the explicit 5070 must be kept rather than replaced
            // by a default or SRV port.
            TransportHostPort[] thp = TransportManager.resolveURL(new SipURL("sip:127.0.0.1:5070;transport=tcp"));

            assertEquals(1, thp.length);
            assertEquals(Transport.TCP, thp[0].transport);
            assertEquals(loopback, thp[0].host);
            assertEquals(5070, thp[0].port);

            // Any query sent during resolveURL is already queued on the socket, so 200 ms is
            // enough to see it.
            dnsServer.setSoTimeout(200);
            try {
                dnsServer.receive(new DatagramPacket(new byte[512], 512));
                // fail throws AssertionError, which the SocketTimeoutException catch below does
                // not swallow.
                fail("a DNS query was sent");
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            dnsServer.close();
            // Rebuilds the default resolver from system configuration, undoing the global change
            // so later tests do not query the dead socket.
            Lookup.refreshDefault();
        }
    }
}
