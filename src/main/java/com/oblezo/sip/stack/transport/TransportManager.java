/*
 * Static entry point for the SIP transport layer: it turns SIP URLs into transport, address and
 * port candidates through a pluggable DNS resolver, and keeps the listen points of the UDP, TCP,
 * TLS and LOOP transports. It also builds local Via and Contact headers and sends each message
 * through the transport chosen by a TransportInfo. All state is held in static fields shared by
 * every caller, so one configuration applies process-wide. initialize must run once before listen
 * points are added or removed, because those calls throw IllegalStateException while no core is
 * set. Outgoing requests follow resolveURL, then getTI, which picks listen points, then
 * getLocalVia and sendMessage; responses use createResponseTI and sendResponse.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.mvutil.InetAddressUtil;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.resolver.SipDnsResolverInterface;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.auth.Base64EncoderStream;
import com.oblezo.sip.stack.util.ListenPointConfig;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipCryptography;
import com.oblezo.uri.LocationUri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TransportManager
    {
	/**
	 * Bit flags for the int flags argument of the send methods; they can be combined, so 3 means
	 * both EXCEPTION and CREATE.
	 */
	public final static int CREATE = 2;
	public final static int EXCEPTION = 1;
	
	private final static String TAG = "TrnManager";
	private final static String TAG_LP = "ListenPoint";
	private final static String TAG_VIA = "TrnCheckVia";
	private final static String TAG_RESOLVER = "Resolver";
	
	/**
	 * Process-wide counter appended to every generated branch, so two branches built in the same
	 * millisecond from the same host still differ.
	 */
	static AtomicInteger unique = new AtomicInteger ( 0 );
	private static BeforeSendMessageInterface beforeSend;
	/**
	 * Optional NAT mapping; when set, UDP Via and Contact headers carry the mapped address instead
	 * of the local socket address.
	 */
	static NATBindingInterface natBinding;
	/**
	 * When true, resolveDNS keeps only URIs that share the transport of the first usable result.
	 */
	private static boolean dnsSingleTransport = false;
	/**
	 * When true, sendMessage marks every outgoing message as encrypted before it is handed to a
	 * transport.
	 */
	static boolean encryptAllOutgoing = false;

	public static void setEncryptAllOutgoing ( boolean set )
	{
		encryptAllOutgoing = set;
	}

	public static boolean getEncryptAllOutgoing ()
	{
		return encryptAllOutgoing;
	}

	/**
	 * Matches four dot-separated groups of one to three digits, where a three-digit group starts
	 * with 1 or 2; resolveDottedIP needs it to be compiled.
	 */
	private static Pattern dottedIP;
    static
	{
		try
		{
			dottedIP = Pattern
			        .compile ( "([12]?\\d?\\d)\\.([12]?\\d?\\d)\\.([12]?\\d?\\d)\\.([12]?\\d?\\d)" );
		}
		catch ( PatternSyntaxException e )
		{
			Log.e ( TAG, "pattern syntax exception", e );
		}
	}
	
    private static SipDnsResolverInterface resolver;

	public static void setResolver ( SipDnsResolverInterface aresolver )
	{
		resolver = aresolver;
	}
	
	@SuppressWarnings("unused")
	public static void setBeforeSend ( BeforeSendMessageInterface abeforeSend )
	{
		beforeSend = abeforeSend;
	}
	
	public static boolean getDnsSingleTransport ()
	{
		return dnsSingleTransport;
	}
	
	public static void setDnsSingleTransport ( boolean singleTransport )
	{
		dnsSingleTransport = singleTransport;
	}

	public static void setNATBinding ( NATBindingInterface anatBinding )
	{
		natBinding = anatBinding;
	}

	public static NATBindingInterface getNATBinding ()
	{
		return natBinding;
	}

	/**
	 * Builds the address straight from the four matched groups, with no name lookup, so resolver
	 * results must already be numeric IPv4 text; anything else throws UnknownHostException.
	 */
	private static InetAddress resolveDottedIP ( String host )
	        throws UnknownHostException
		{
		Matcher m;
		m = dottedIP.matcher ( host );
		if ( !m.matches () )
			throw new UnknownHostException ( "wrong dotted ip format:" + host );
		byte b[] = new byte[] { ( byte ) Integer.parseInt ( m.group ( 1 ) ),
		        ( byte ) Integer.parseInt ( m.group ( 2 ) ),
		        ( byte ) Integer.parseInt ( m.group ( 3 ) ),
		        ( byte ) Integer.parseInt ( m.group ( 4 ) ) };
		return InetAddress.getByAddress ( b );
	}
	
    /**
     * Asks the resolver for location URIs, filters them when single-transport mode is on, and maps
     * each to a TransportHostPort in the order the resolver returned them. An empty result,
     * including one emptied by the filter, throws UnknownHostException naming protocol, host, port
     * and any transport.
     */
    public static TransportHostPort[] resolveDNS ( String protocol, String host, int port, 
            						String transport )
					    throws UnknownHostException
	{
		// This check runs only when assertions are enabled; otherwise a missing resolver fails on
		// the next call.
		assert resolver != null;
		
		Log.d(TAG_RESOLVER, "Resolve: protocol=" + protocol + " host=" + host + " port=" + port + " transport=" + transport);
		
		List<LocationUri> list = resolver.getUriList(protocol, host, port, transport);
		if (dnsSingleTransport)
		{
			list = dnsSingleTransportFilter(protocol, list);
		}
		if (list.isEmpty())
		{
			throw new UnknownHostException(
			        protocol + ":" 
			        + host + ":" + port + (transport != null ? (";transport=" + transport) : "") );
		}

		TransportHostPort[] transportHostPort = new TransportHostPort[list.size()];
		int n = list.size();
		int i;
		for ( i = 0; i < n; i++ )
		{
			LocationUri uri = list.get(i);

			Log.d(TAG_RESOLVER, "#" + i + " location uri=" + uri);

			// The URI transport text must match a Transport constant after upper-casing, or
			// valueOf throws IllegalArgumentException.
			Transport uriTransport  = Transport.valueOf ( uri.getTransport()
			        .toUpperCase () );
		    // A sips URI over TCP is mapped to TLS, so for example sips with transport tcp becomes
		    // Transport.TLS.
		    if ( uri.getProtocol().equalsIgnoreCase("sips")
		            && uriTransport == Transport.TCP )
			{
		    	uriTransport = Transport.TLS;
			}
			InetAddress uriHost = resolveDottedIP ( uri.getAddress() );
			int uriPort = uri.getPort();
			transportHostPort[i] = new TransportHostPort (
			        uriTransport , uriHost , uriPort );
		}
		return transportHostPort;
	}
    
    /**
     * Drops sips results when plain sip was asked for, then keeps only results whose transport
     * equals, ignoring case, that of the first result kept. Example: asked for sip and given
     * [sips/tcp, sip/udp, sip/tcp, sip/udp], it returns the two sip/udp entries. The first entry
     * is skipped as sips and does not fix the transport.
     */
    @SuppressWarnings("unchecked")
	private static List<LocationUri> dnsSingleTransportFilter ( String protocol, List uriList  )
   {
   	List<LocationUri> resultList = new ArrayList<LocationUri>();
   	String firstTransport = null;
   	Iterator itr = uriList.iterator();

   	while ( itr.hasNext() )
   	{

   		LocationUri uri = (LocationUri)(itr.next());

   		if ( protocol.equalsIgnoreCase("sip") 
   				&& uri.getProtocol().equalsIgnoreCase("sips") )
   		{
   			if (Log.isLoggable(TAG_RESOLVER, Log.DEBUG))
   			{
   				Log.d(TAG_RESOLVER, "dnsSingleTransport mode [remove sips: when asked sip:]"
   						+ ", so remove: protocol=" + uri.getProtocol() + " host=" + uri.getAddress() 
   						+ " port=" + uri.getPort() + " transport=" + uri.getTransport());
   			}
   			continue;
   		}
   		if ( firstTransport != null
   				&& !firstTransport.equalsIgnoreCase(uri.getTransport()) )
   		{
   			if (Log.isLoggable(TAG_RESOLVER, Log.DEBUG))
   			{
   				Log.d(TAG_RESOLVER, "dnsSingleTransport mode [use only first transport=" + firstTransport + "]"
   					+ ", so remove: protocol=" + uri.getProtocol() + " host=" + uri.getAddress() 
   					+ " port=" + uri.getPort() + " transport=" + uri.getTransport());
   			}
   			continue;
   		}

   		// The first kept URI fixes the transport for the rest of the list.
   		if ( firstTransport == null )
   		{
   			firstTransport = uri.getTransport();
   		}
   		resultList.add(uri);
   	}
   	return resultList;
   }
    
	/**
	 * A missing port is passed as 0 and a missing transport as null, leaving the choice to the
	 * resolver. An maddr parameter, when present, is resolved instead of the host part.
	 */
	public static TransportHostPort[] resolveURL ( SipURL url )
	        throws SipException
	{
		int port;
		String transport;
		try
		{
			port = url.hasPort() ? url.getPort() : 0;
			transport = url.hasTransport() ? url.getTransport() : null;
			String host = url.hasMAddr() ? url.getMAddr() : url.getHost();
			return resolveDNS ( url.getProtocol() , host , port ,
			        transport );
		}
		catch ( UnknownHostException e )
		{
			throw new SipException ( "Can't get address, unknown host:"
			        + url.getHost() );
		}
	}

	/**
	 * Resolves the URL and gives the new TransportInfo the first listen point of each transport
	 * that appears among its remote addresses. It then asks it to search, from index 0, for a
	 * remote address it can use; if none is found it throws.
	 */
	public static TransportInfo getTI ( SipURL url )
	        throws SipException
	{
		TransportInfo ti = new TransportInfo ( resolveURL ( url ) );
		setFirstListenPoints ( ti );
		if ( !ti.searchUsableRemoteAddress ( 0 ) )
			throw new SipException (
			        "no remote addresses for used listen points:" + ti );
		return ti;
	}

	public static boolean isExceptionFlag ( int flags )
	{
		return ( flags & EXCEPTION ) != 0;
	}

	public static boolean isCreateFlag ( int flags )
	{
		return ( flags & CREATE ) != 0;
	}

	/**
	 * Set by initialize or setCore and cleared by close; a non-null value is what isInitialized
	 * and the listen point add and remove methods test.
	 */
	static CoreInterface core;
	/**
	 * Received checking starts on; rport checking and forced rport start off until initialize
	 * copies values from SipConfiguration.
	 */
	static boolean isViaReceivedCheckOn = true;
	static boolean isViaRPortCheckOn;
	static boolean isForceRPort;
	
	/**
	 * Inclusive port range scanned by automatic listen point allocation for configured entries
	 * whose port is 0.
	 */
	private final static int AUTO_SEARCH_FIRST_PORT = 5060;
	private final static int AUTO_SEARCH_LAST_PORT = 5080;

	/**
	 * Setting core first makes a second call throw instead of configuring the transports twice.
	 * The transports are configured from SipConfiguration before any listen point is opened: UDP
	 * queue and traffic class, TCP/TLS limits, keep-alive and cleaning, TCP connection table, TLS
	 * key store and trusted stores. Then the configured listen points are opened.
	 */
	public static void initialize ( CoreInterface acore )
	        throws SipException
	{
		if ( core != null )
			throw new SipException (
			        "TransportManager is already initialized" );
		
		core = acore;
		
     	setViaReceivedCheck ( SipConfiguration.getViaReceivedCheck() );
     	setViaRPortCheck ( SipConfiguration.getViaRPortCheck() );
     	setForceRPort ( SipConfiguration.getForceRPort() );

     	setDnsSingleTransport ( SipConfiguration.getDnsSingleTransport() );

		int udpQueueMaxSize = SipConfiguration.getUdpQueueMaxSize();
		UdpTransport.createUdpQueue ( udpQueueMaxSize );
		
		int trafficClass = SipConfiguration.getUdpTrafficClass();
		UdpTransport.setTrafficClass ( trafficClass );
		
		TcpTransport.setMaxConnectionsAccepted ( SipConfiguration.getMaxTcpConnections() );
		TlsTransport.setMaxConnectionsAccepted ( SipConfiguration.getMaxTlsConnections() );
		TcpTransport.setKeepAlive ( SipConfiguration.getTcpKeepAlive() );
		TlsTransport.setKeepAlive ( SipConfiguration.getTlsKeepAlive() );
		
		TcpTransport.setCRLFKeepAlive ( SipConfiguration.getTcpCRLFKeepAlive(), 
											SipConfiguration.getTcpCRLFKeepAliveSendPingMs(), 
												SipConfiguration.getTcpCRLFKeepAliveWaitPongMs() );
		
		TcpTransport.setCleaningInterval ( SipConfiguration.getTcpCleaningInterval() );
		TlsTransport.setCleaningInterval ( SipConfiguration.getTlsCleaningInterval() );
		TcpTransport.createConnectionTable();
		
		TlsTransport.setKeyStoreFile ( SipConfiguration.getTlsKeyStoreFile() );
		TlsTransport.setKeyStorePass ( SipConfiguration.getTlsKeyStorePass() );
		TlsTransport.setKeyStoreKeyPass ( SipConfiguration.getTlsKeyStoreKeyPass() );
		
		int n = SipConfiguration.getTlsTrustedNumber();
		for ( int i = 0; i < n; i++ )
		{
			String file = SipConfiguration.getTlsTrustedFile(i);
			
			// The name cacerts stands for the Java runtime's own trust store under
			// java.home/lib/security.
			if ("cacerts".equals(file))
			{
				file = System.getProperty("java.home") 
						+ File.separator + "lib" + File.separator + "security" 
						+ File.separator + "cacerts";
			}
			
			String pass = SipConfiguration.getTlsTrustedPass(i);
			TlsTransport.addTrusted ( file, pass );
		}
		
		// Configured lists are copied into mutable lists because the auto search below replaces
		// the entries it opens with null.
		List<ListenPointConfig> udpAddr = new ArrayList<ListenPointConfig>();
		udpAddr.addAll(SipConfiguration.getListenPoints(Transport.UDP));
		
		List<ListenPointConfig> tcpAddr = new ArrayList<ListenPointConfig>();
		tcpAddr.addAll(SipConfiguration.getListenPoints(Transport.TCP));
		
		List<ListenPointConfig> tlsAddr = new ArrayList<ListenPointConfig>();
		tlsAddr.addAll(SipConfiguration.getListenPoints(Transport.TLS));
		
		List<ListenPointConfig> loopAddr = new ArrayList<ListenPointConfig>();
		loopAddr.addAll(SipConfiguration.getListenPoints(Transport.LOOP));
		
		// Entries with port 0 are opened here and nulled, so the loops below open only entries
		// with fixed ports and skip the nulls.
		addListenPointAutoSearch(udpAddr, tcpAddr, tlsAddr);
		
		for (ListenPointConfig addr : udpAddr)
		{
			if (addr != null)
			{
				UdpTransport.addListenPoint(addr.getHost(), addr.getPort(),
						addr.getSubnetBitsNumber());
			}
		}
		
		for (ListenPointConfig addr : tcpAddr)
		{
			if (addr != null)
			{
				TcpTransport.addListenPoint(addr.getHost(), addr.getPort(),
						addr.getSubnetBitsNumber());
			}
		}
		
		for (ListenPointConfig addr : tlsAddr)
		{
			if (addr != null)
			{
				TlsTransport.addListenPoint(addr.getHost(),
						addr.getPort(), addr.getSubnetBitsNumber());
			}
		}
		
		for (ListenPointConfig addr : loopAddr)
		{
			if (addr != null)
			{
				LoopTransport.addListenPoint(addr.getHost(), addr.getPort(),
						addr.getSubnetBitsNumber());
			}
		}
	}

	/**
	 * Sets the core without the already-initialized check or any transport setup that initialize
	 * performs.
	 */
	public static void setCore(CoreInterface acore) 
	{
		core = acore;
	}

	public static boolean isInitialized() 
	{
		return core != null;
	}

	/**
	 * Removes UDP, TCP and TLS listen points and clears core, so isInitialized turns false and
	 * initialize may be called again.
	 */
	public static boolean close()
	{
	    UdpTransport.removeAllListenPoints();
		TcpTransport.removeAllListenPoints();
		TlsTransport.removeAllListenPoints();
		core=null;
		return true;
	}

	/**
	 * Dispatches to the transport class named by transport and returns its result; false is logged
	 * as the listen point having been already added.
	 */
	public static boolean addListenPoint ( Transport transport ,
	        InetAddress host , int port , int subnetBitsNumber )
	        throws SipException
	{
		if (core == null)
			throw new IllegalStateException("Transport manager no initialized");
		
		boolean result; 
		switch ( transport )
		{
		case UDP:
		    result = UdpTransport.addListenPoint(host, port, subnetBitsNumber);
		    Log.d( TAG_LP, 
					"addListenPoint UDP " + host.getHostAddress() + ":" + port
			        + (result ? "" : " already added"));
			break;
		case TCP:
		    result = TcpTransport.addListenPoint(host, port, subnetBitsNumber);
		    Log.d( TAG_LP, 
					"addListenPoint TCP " + host.getHostAddress() + ":" + port
			        + (result ? "" : " already added"));
			break;
		case TLS:
		    result = TlsTransport.addListenPoint(host, port, subnetBitsNumber);
		    Log.d( TAG_LP, 
					"addListenPoint TLS " + host.getHostAddress() + ":" + port
			        + (result ? "" : " already added"));
			break;
		case LOOP:
		    result = LoopTransport.addListenPoint ( host, port,
					subnetBitsNumber);
		    Log.d( TAG_LP, 
					"addListenPoint LOOP" + host.getHostAddress() + ":" + port
			        + (result ? "" : " already added") );
			break;
		default:
			throw new IllegalArgumentException ( "wrong transport value:"
			        + transport );
		}
		
	    return result;
	}

	/**
	 * Same as the four-argument form with a subnet bits number of 0.
	 */
	public static boolean addListenPoint ( Transport transport ,
	        InetAddress host , int port )
	        throws SipException
	{
		return addListenPoint ( transport , host , port , 0 );
	}

	/**
	 * Runs in two stages. First, UDP and TCP entries on the same host that both have port 0 are
	 * opened together on one shared port. Then each port-0 entry still left is opened alone on the
	 * first free port in 5060 to 5080 for its transport. Every opened entry is set to null in its
	 * list.
	 */
	private static void addListenPointAutoSearch(List<ListenPointConfig> udpAddresses,
			List<ListenPointConfig> tcpAddresses,
			List<ListenPointConfig> tlsAddresses)
			throws SipException 
	{
		addListenPointAutoSearchPairs(udpAddresses, tcpAddresses, tlsAddresses,
				AUTO_SEARCH_FIRST_PORT, AUTO_SEARCH_LAST_PORT);
		
		for (int ix = 0; ix < udpAddresses.size(); ix++) 
		{
			ListenPointConfig addr = udpAddresses.get(ix);
			if ((addr != null) && (addr.getPort() == 0)) 
			{
				udpAddresses.set(ix, null);
				int port = UdpTransport.addListenPointSearchFreePort(
						addr.getHost(), AUTO_SEARCH_FIRST_PORT,
						AUTO_SEARCH_LAST_PORT, addr.getSubnetBitsNumber());
				
				Log.i( TAG_LP, "Found free UDP port= "
						+ port + " in host=" + addr.getHost());
			}
		}

		for ( int ix = 0; ix < tcpAddresses.size(); ix++ )
		{
			ListenPointConfig addr = tcpAddresses.get(ix);
			if ( addr != null && addr.getPort() == 0 )
			{
				tcpAddresses.set ( ix , null );
				int port = TcpTransport.addListenPointSearchFreePort(
									addr.getHost(), 
									AUTO_SEARCH_FIRST_PORT ,
									AUTO_SEARCH_LAST_PORT ,
									addr.getSubnetBitsNumber() ); 
				Log.i( TAG_LP, "Found free TCP port= "
				        + port + " in host=" + addr.getHost() );
			}
		}

		for ( int ix = 0; ix < tlsAddresses.size(); ix++ )
		{
			ListenPointConfig addr = tlsAddresses.get(ix);
			if ( addr != null && addr.getPort() == 0 )
			{
				tlsAddresses.set ( ix , null );
				int port = TlsTransport.addListenPointSearchFreePort(
									addr.getHost(), 
									AUTO_SEARCH_FIRST_PORT ,
									AUTO_SEARCH_LAST_PORT ,
									addr.getSubnetBitsNumber() );
				Log.i( TAG_LP, "Found free TLS port= "
				        + port + " in host=" + addr.getHost() );
			}
		}

	}

	/**
	 * For each UDP entry with port 0, looks for a TCP entry with port 0 on an equal host. On a
	 * match both entries are nulled, and the first TLS port-0 entry on that host is also claimed
	 * and nulled. addListenPointUdpTcpTls then opens them, with the subnet bits number of the UDP
	 * entry.
	 */
	private static void addListenPointAutoSearchPairs(
			List<ListenPointConfig> udpAddresses,
			List<ListenPointConfig> tcpAddresses,
			List<ListenPointConfig> tlsAddresses, int minPort,
			int maxPort) throws SipException
	{
		for (int ixUdp = 0; ixUdp < udpAddresses.size(); ixUdp++)
		{
			ListenPointConfig udpAddr = udpAddresses.get(ixUdp);
			if ((udpAddr != null) && (udpAddr.getPort() == 0))
			{

				for (int ixTcp = 0; ixTcp < tcpAddresses.size(); ixTcp++)
				{
					ListenPointConfig tcpAddr = tcpAddresses.get(ixTcp);
					if ((tcpAddr != null) && (tcpAddr.getPort() == 0)
							&& tcpAddr.getHost().equals(udpAddr.getHost()))
					{
						udpAddresses.set(ixUdp, null);
						tcpAddresses.set(ixTcp, null);
						
						boolean useTls = false;
						
						for (int ixTls = 0; ixTls < tlsAddresses.size(); ixTls++)
						{
							ListenPointConfig tlsAddr = tlsAddresses.get(ixTls);
							if ((tlsAddr != null) && (tlsAddr.getPort() == 0)
									&& tlsAddr.getHost().equals(
											udpAddr.getHost()))
							{
								useTls = true;
								tlsAddresses.set(ixTls, null);
								break;
							}
						}
						addListenPointUdpTcpTls(udpAddr.getHost(), useTls, minPort,
								maxPort, udpAddr.getSubnetBitsNumber());
					}
				}
			}
		}		
	}
	
	/**
	 * Repeatedly takes the first free UDP port from minPort and tries to open TCP on that same
	 * port; with useTls it also opens TLS on port + 1. If TCP or TLS fails, the listen points just
	 * opened are removed and the search restarts from port + 1. Example: UDP gets 5060 but TCP on
	 * 5060 fails; UDP is released, UDP then gets 5061, TCP takes 5061 and TLS takes 5062, so 5061
	 * is returned.
	 */
	public static int addListenPointUdpTcpTls(InetAddress host, boolean useTls , 
								int minPort, int maxPort, int subnetBitsNumber)
						throws SipException
	{
	    
		Log.d( TAG_LP, "try to search the first free UDP/TCP " + (useTls ? " and TLS" : "") 
			+ " ports for host=" + host + " subnet=" + subnetBitsNumber);
		
		while (true)
		{
			int port = UdpTransport.addListenPointSearchFreePort(host, minPort, 
							maxPort, subnetBitsNumber);
		
			try 
			{
				// A false result means TCP already had this port; it is turned into an exception
				// so it takes the same cleanup path as a bind failure.
				if (!TcpTransport.addListenPoint(host, port, subnetBitsNumber))
				{
					throw new SipException ( "already allocated" );
				}
			} 
			catch ( SipException e ) 
			{
				UdpTransport.removeListenPoint(host, port);
				// Once the failed port has reached maxPort no higher port is left to try, and the
				// loop ends in the exception below.
				if (port >= maxPort)
				{
					break;
				}
				minPort = port + 1;
				continue;
			}

			if (useTls) 
			{
				// TLS listens on the port right after the UDP/TCP one
				try 
				{
					TlsTransport.addListenPoint(host, port + 1, 
							subnetBitsNumber);
				} 
				catch ( SipException e ) 
				{
					UdpTransport.removeListenPoint(host, port);
					TcpTransport.removeListenPoint(host, port);
					if (port >= maxPort) 
					{
						break;
					}
					minPort = port + 1;
					continue;
				}
			}
			
			if (Log.isLoggable(TAG_LP, Log.DEBUG))
			{
				StringBuilder sb = new StringBuilder();
				sb.append("found free UDP, TCP port=").append(port);
				if (useTls)
				{
					sb.append(" (and TLS port=").append(port + 1);
				}
				sb.append(" in host=").append(host);
				if (subnetBitsNumber > 0)
				{
					sb.append(" subnet=").append(subnetBitsNumber);
				}
			    Log.d( TAG_LP, sb.toString() );
			}
			return port;
		}
		throw new SipException ( "No free UDP, TCP " + ( useTls ? " and TLS" : "" )
										+ " port in host=" + host);
	}

	/**
	 * Mirror of addListenPoint for UDP, TCP and TLS only; a false result is logged as no such
	 * listener. LOOP and any other value throw IllegalArgumentException.
	 */
	public static boolean removeListenPoint ( Transport transport ,
	        InetAddress host , int port ) throws SipException
	{
		if (core == null)
			throw new IllegalStateException("Transport manager no initialized");
		
		boolean result;
		switch ( transport )
		{
		case UDP:
			result = UdpTransport.removeListenPoint ( host, port );
			Log.d( TAG_LP, 
					        "removeListenPoint UDP "
					                + host.getHostAddress () + ":" + port
					                + ( result ?
					                        ""
					                        : " listener did not exist !" ) );
			break;
		case TCP:
			result = TcpTransport.removeListenPoint ( host, port );
			Log.d( TAG_LP, 
					        "removeListenPoint TCP "
					                + host.getHostAddress () + ":" + port
					                + ( result ?
					                        ""
					                        : " listener did not exist !" ) );
			break;
		case TLS:
			result = TlsTransport.removeListenPoint ( host, port );
			Log.d( TAG_LP, 
					        "removeListenPoint TLS "
					                + host.getHostAddress () + ":" + port
					                + ( result ?
					                        ""
					                        : " listener did not exist !" ) );
			break;
		default:
			throw new IllegalArgumentException ( "wrong transport value="
			        + transport );
		}
		
		return result;
	}


	/**
	 * Joins the four arrays in argument order into one new array; none of them may be null, since
	 * their lengths are read.
	 */
	private static ListenPoint[] concatenateListenPoints ( ListenPoint[] lp1,
			ListenPoint[] lp2, ListenPoint[] lp3, ListenPoint[] lp4 ) 
	{
		ListenPoint[] result = new ListenPoint[lp1.length + lp2.length
				+ lp3.length + lp4.length];

		System.arraycopy(lp1, 0, result, 0, lp1.length);
		System.arraycopy(lp2, 0, result, lp1.length, lp2.length);

		System.arraycopy(lp3, 0, result, lp1.length + lp2.length, lp3.length);
		System.arraycopy(lp4, 0, result, lp1.length + lp2.length + lp3.length,
				lp4.length);
		
		return result;
	}

	/**
	 * Returns the first listen point the transport reports; if it has none, throws, so callers can
	 * rely on a non-null result.
	 */
	public static ListenPoint getFirstListenPoint ( Transport transport )
	        throws SipException
	{
		ListenPoint[] result = getListenPoints ( transport );
		if ( result.length == 0 )
			throw new SipException ( transport.name ()
			        + " transport is not initialized" );
		return result[0];
	}

	/**
	 * Result order is UDP, then TCP, then TLS, then LOOP.
	 */
	public static ListenPoint[] getListenPoints ()
	{
		ListenPoint[] udpLP = UdpTransport.getListenPoints ();
		ListenPoint[] tcpLP = TcpTransport.getListenPoints ();
		ListenPoint[] tlsLP = TlsTransport.getListenPoints ();
		ListenPoint[] loopLP = LoopTransport.getListenPoints();

		return concatenateListenPoints ( udpLP , tcpLP , tlsLP, loopLP );
	}

	public static ListenPoint[] getListenPoints (Transport transport)
	{
		ListenPoint[] listenPoints;
		switch (transport) 
		{
		case UDP:
			listenPoints = UdpTransport.getListenPoints();
			break;
		case TCP:
			listenPoints = TcpTransport.getListenPoints();
			break;
		case TLS:
			listenPoints = TlsTransport.getListenPoints();
			break;
		case LOOP:
			listenPoints = LoopTransport.getListenPoints();
			break;
		default:
			throw new IllegalArgumentException("wrong transport value=" + transport);
		}
		return listenPoints;
	}
	
	public static ListenPoint[] getListenPoints (Transport transport, InetAddress host)
	{
		ListenPoint[] listenPoints;
		switch (transport) 
		{
		case UDP:
			listenPoints = UdpTransport.getListenPoints(host);
			break;
		case TCP:
			listenPoints = TcpTransport.getListenPoints(host);
			break;
		case TLS:
			listenPoints = TlsTransport.getListenPoints(host);
			break;
		case LOOP:
			listenPoints = LoopTransport.getListenPoints(host);
			break;
		default:
			throw new IllegalArgumentException("wrong transport value=" + transport);
		}
		return listenPoints;
	}
	
	public static ListenPoint[] getListenPoints ( InetAddress host )
	{
		ListenPoint[] udpLP = UdpTransport.getListenPoints ( host );
		ListenPoint[] tcpLP = TcpTransport.getListenPoints ( host );
		ListenPoint[] tlsLP = TlsTransport.getListenPoints ( host );
		ListenPoint[] loopLP = LoopTransport.getListenPoints(host);

		return concatenateListenPoints ( udpLP , tcpLP , tlsLP, loopLP );
	}

	public static ListenPoint getListenPoint (
	        Transport transport , InetAddress host , int port )
	{
		ListenPoint listenPoint;
		switch (transport) 
		{
		case UDP:
			listenPoint = UdpTransport.getListenPoint(host, port);
			break;
		case TCP:
			listenPoint = TcpTransport.getListenPoint(host, port);
			break;
		case TLS:
			listenPoint = TlsTransport.getListenPoint(host, port);
			break;
		case LOOP:
			listenPoint = LoopTransport.getListenPoint(host, port);
			break;
		default:
			throw new IllegalArgumentException("wrong transport value=" + transport);
		}
		return listenPoint;
	}

	private final static byte[] localAddr = new byte[4]; 
	
	static 
	{
		localAddr[0] = 127;
		localAddr[1] = 0;
		localAddr[2] = 0;
		localAddr[3] = 1;
	}
	
	/**
	 * Branch is the constant prefix, then Base64 of the host address bytes followed by the low
	 * five bytes of the current time in milliseconds, lowest byte first, then a dash and the
	 * counter. For an IPv4 host that is 4 + 5 = 9 bytes, which Base64 turns into 12 characters.
	 * Slash is replaced with underscore so the value contains no slash.
	 */
	public static String generateUniqueBranch ( InetAddress host )
	{
	    long time = System.currentTimeMillis ();
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream ( 100 );
			Base64EncoderStream encoder = new Base64EncoderStream ( baos );
			byte[] hostAddr;
			
			if (host != null)
			{
				hostAddr = host.getAddress ();
			}
			else
			{
				hostAddr = localAddr;
			}
			
			encoder.write ( hostAddr );
			for ( int i = 0 ; i < 5 ; i++ )
			{
				encoder.write ( ( int ) ( time & 0xff ) );
				time >>= 8;
			}
			encoder.flush ();
			String at = baos.toString ().replace ( '/' , '_' );
			return "z9hG4bK" + at + '-' + unique.getAndIncrement(); 
		}
		catch ( IOException e )
		{
			throw new RuntimeException ( "Can't build unique branch" );
		}
	}

	/**
	 * Requires the TransportInfo to have a current remote address, then builds the Via from the
	 * listen point it currently uses.
	 */
	public static Via getLocalVia ( TransportInfo ti ) throws SipException
	{
		ti.checkCurrentRemoteAddress();
		ListenPoint listenPoint = ti.getCurrentListenPoint();
		return getLocalVia(listenPoint);
	}
	
	public static Via getLocalVia ( ListenPoint listenPoint ) 
			throws SipException
	{
		return getLocalVia(listenPoint.getTransport(), listenPoint.getSocketAddress());
	}
	
	/**
	 * For UDP with a NAT binding set, the mapped address replaces the local one, and a null
	 * mapping throws. The branch is derived from the host that ends up in the Via. An rport
	 * parameter is requested only on UDP and only when rport checking is on.
	 */
	public static Via getLocalVia ( Transport transport, 
			InetSocketAddress localAddress) throws SipException 
	{
		if (natBinding != null && transport == Transport.UDP)
		{
			InetSocketAddress natHostPort = natBinding.getSipBinding(localAddress);
			if (natHostPort == null) 
			{
				throw new SipException("natBindingInterface(" + localAddress + ") returns null");
			}
			localAddress = natHostPort;
		}
		InetAddress host = localAddress.getAddress ();
		int port = ( localAddress ).getPort ();
		Via via = new Via ( transport.name () , host.getHostAddress () ,
		        port );
		via.setBranch ( generateUniqueBranch ( host ) );
		if ( isViaRPortCheckOn && transport == Transport.UDP )
		{
			via.setRPort();
		}
		return via;
	}
	
	/**
	 * Requires a current remote address in the TransportInfo, then builds the Contact from its
	 * current listen point.
	 */
	public static Contact getLocalContact ( TransportInfo ti, String userName )
	        throws SipException
	{
		ti.checkCurrentRemoteAddress();
		ListenPoint listenPoint = ti.getCurrentListenPoint();
		return getLocalContact(listenPoint, userName);
	}
	
	public static Contact getLocalContact ( ListenPoint listenPoint , String userName )
	        throws SipException
	{
		return getLocalContact(listenPoint.getTransport(), listenPoint.getSocketAddress(), userName);
	}

	/**
	 * Applies the same NAT substitution as getLocalVia for UDP. TLS gets a sips URL, and a
	 * transport=tcp parameter is added only for TCP. The port is written only when it differs from
	 * the default for the transport: for example 5060 over UDP is left out, while 5060 over TLS is
	 * written because TLS defaults to 5061.
	 */
	public static Contact getLocalContact ( Transport transport, 
			InetSocketAddress address, String userName)
			         throws SipException 
	{
		if (natBinding != null && transport == Transport.UDP)
		{
			InetSocketAddress natHostPort = natBinding.getSipBinding(address);
			if (natHostPort == null) 
			{
				throw new SipException("natBindingInterface(" + address + ") returns null");
			}
			address = natHostPort;
		}
		SipURL url = new SipURL ();
		url.setProtocol ( transport == Transport.TLS ? "sips" : "sip" );
		url.setHost ( address.getAddress ().getHostAddress () );

		int port = address.getPort ();
		int defaultPort = getDefaultPortForTransport(transport);
		if ( port != defaultPort )
		{
			url.setPort ( port );
		}

		if ( transport == Transport.TCP )
		{
			url.setTransport ( "tcp" );
		}

		if ( userName != null )
		{
			url.setUserName ( userName );
		}

		Contact localContact = new Contact ( new NameAddress ( "" , url ) );
		return localContact;
	}

	/**
	 * UDP, TCP and LOOP use 5060, TLS uses 5061; these defaults decide both when a Contact omits
	 * its port and which port a response goes to when the Via has none.
	 */
	public static int getDefaultPortForTransport ( Transport transport )
	{
		int result;
		switch (transport) 
		{
		case UDP:
			result = 5060;
			break;
		case TCP:
			result = 5060;
			break;
		case TLS:
			result = 5061;
			break;
		case LOOP:
			result = 5060;
			break;
		default:
			throw new IllegalArgumentException("illegal transport "
					+ transport);
		}
		
		return result;
	}

	public static void setViaReceivedCheck ( boolean turnOn )
	{
		isViaReceivedCheckOn = turnOn;
	}
	
	public static boolean getViaReceivedCheck( )
	{
		return isViaReceivedCheckOn;
	}
	
	public static void setViaRPortCheck ( boolean turnOn )
	{
		isViaRPortCheckOn = turnOn;
	}
	
	public static boolean getViaRPortCheck( )
	{
		return isViaRPortCheckOn;
	}

	public static boolean isForceRPort() 
	{
		return isForceRPort;
	}

	public static void setForceRPort(boolean isForceRPort) 
	{
		TransportManager.isForceRPort = isForceRPort;
	}

	/**
	 * Takes the top Via of the request and builds the response TransportInfo from it.
	 */
	public static TransportInfo createResponseTI ( SipRequest request , TransportInfo requestTI )
	        throws SipException
	{
		Via topVia = request.getVia(true);
		return createResponseTI(topVia, requestTI);
	}
	
	/**
	 * Keeps the transport and listen point the request arrived on and derives the destination from
	 * the top Via. The port is chosen in this order: rport (used only when the request came over
	 * UDP), the Via port, then the transport default.
	 */
	public static TransportInfo createResponseTI ( Via topVia, 
			TransportInfo requestTI ) throws SipException
	{
		TransportHostPort remoteAddress = requestTI.getCurrentRemoteAddress();
		Transport transport = remoteAddress.getTransport();
	
		ListenPoint listenPoint = requestTI.getListenPoint(transport);

		// Without a listen point for the arrival transport there is no socket to reply from, so
		// this fails early.
		if ( listenPoint == null )
		{
			throw new IllegalArgumentException (
			        "listen point is not set for transport:"
			                + transport.name() );
		}

		int responsePort;
		if (topVia.hasRPort () && requestTI.isUDP())
		{
			responsePort = topVia.getRPort();
			// An rport value of -1 falls back to the port the request came from; example: a UDP
			// request from port 40000 whose Via has rport -1 is answered on 40000.
			if (responsePort == -1)
			{
				responsePort = requestTI.getCurrentRemoteAddress().getPort();
			}
		}
		else if (topVia.hasPort ())
		{
			responsePort = topVia.getPort();
		}
		else
		{
			responsePort = getDefaultPortForTransport(transport);
		}
		
		InetAddress remoteHost;
		// An maddr is honoured only over UDP; it is resolved as sip over udp at the chosen port
		// and the first result is used. Any failure during resolution becomes a SipException.
		if (requestTI.isUDP() && topVia.hasMAddr())
		{
			String host = topVia.getMAddr ();
			TransportHostPort[] ports;
			try 
			{
				ports = resolveDNS ( "sip", host, responsePort, "udp" );
			}
			catch ( Throwable e ) {
				throw new SipException ( "Can't resolve DNS" + host );
			}
			remoteHost = ports[0].getAddress ();
		}
		else
		{
			remoteHost = remoteAddress.getAddress();
		}
		return new TransportInfo ( remoteHost , responsePort , listenPoint );
	}

	/**
	 * For each transport among the remote addresses that has no listen point yet, takes the first
	 * one registered for it. Transports with no registered listen point are left unset, which is
	 * why getTI then searches for a usable address.
	 */
	public static void setFirstListenPoints ( TransportInfo ti )
	        throws SipException
	{
		if ( ti.remoteAddresses == null )
			throw new SipException ( "TransportInfo did not set remoteAddresses" );
		int len = ti.remoteAddresses.length;
		for ( int ix = 0 ; ix < len ; ix++ )
		{
			Transport transport = ti.remoteAddresses[ix].transport;
			if ( !ti.hasListenPoint(transport) )
			{
				ListenPoint[] lps = getListenPoints(transport);
				if (lps.length > 0)
				{
					ti.setListenPoint (lps[0]);
				}
			}
		}
	}

	/**
	 * Adds received and rport parameters to the top Via of an incoming request. Received is added
	 * only when the check is on and the source IP text differs from the Via host text. An rport is
	 * filled in only for UDP Vias that carry rport with no value, or that lack rport while forced
	 * rport is on.
	 */
	public static void checkViaReceived ( SipRequest request , TransportInfo transportInfo )
	        throws SipException
	{
		long beginOfCheckTime = 0;
		if (Log.isLoggable(TAG_VIA, Log.DEBUG))
		{
			beginOfCheckTime = System.currentTimeMillis();
		}
		Via topVia = request.getVia(true);
		boolean addReceived = false;
		boolean addRPort = false;
		
		if (isViaReceivedCheckOn)
		{
			String remoteIP = transportInfo.getCurrentRemoteAddress().getAddress().getHostAddress();
			String topViaHost = topVia.getHost();
			// The comparison is on text, so a Via holding a host name rather than the source IP
			// always gets a received parameter.
			if (!remoteIP.equals(topViaHost))
			{
				addReceived = true;
			}
			else addReceived = false;
		}
		
		if (topVia.getTransport().equals(Transport.UDP.name())) 
		{			
			if (topVia.hasRPort()) 
			{
				if (topVia.hasRPortWithoutValue()) 
				{
					addRPort = true;
				} 
			}
			else if (TransportManager.isForceRPort())
			{
				addRPort = true;
			}
		}
		
		if(addReceived || addRPort) 
		{
			Via[] vias = request.getVias();
			// The top Via is cloned and the Via array set back on the request rather than changed
			// in place.
			Via newTopVia = (Via)vias[0].clone();
			if (addReceived) 
			{
				newTopVia.setReceived(transportInfo.getCurrentRemoteAddress().getAddress().getHostAddress()); 
			}
			if (addRPort) 
			{
				newTopVia.setRPort(transportInfo.getCurrentRemoteAddress().getPort()); 
			}
			vias[0] = newTopVia;			
			
			// The request may be locked against changes; it is unlocked for the update and locked
			// again only if it was locked before.
			boolean locked = request.unlock();			
			request.setVias(vias);
			if (locked) 
			{
				request.lock();
			}
		}
		
		if (Log.isLoggable(TAG_VIA, Log.DEBUG))
		{
		    Log.d(TAG_VIA, "time: " + (System.currentTimeMillis() - beginOfCheckTime) + " ms");
		}
	}

	/**
	 * Encryption marking and the before-send hook both run before the message is locked, so each
	 * can still change it. The current transport of the TransportInfo then selects the transport
	 * class; without a current remote address this throws.
	 */
	public static void sendMessage ( SipMessage message ,
	        TransportInfo ti , int flags ) throws SipException
	{
		if ( encryptAllOutgoing )
		{
			SipCryptography.setEncrypted ( message );
		}
		
		if (beforeSend != null) {
			beforeSend.beforeSendMessage(message, ti, flags);
		}

		message.lock ();
		Transport transport = ti.getCurrentTransport ();
		if (transport == null) 
		{
			throw new SipException("TransportInfo: no set current remote address");
		}
		
		switch ( transport )
		{
		case UDP:
			UdpTransport.sendMessage ( message , ti , flags );
			break;
		case TCP:
			TcpTransport.sendMessage ( message , ti , flags );
			break;
		case TLS:
			TlsTransport.sendMessage ( message , ti , flags );
			break;
		case LOOP:
			LoopTransport.sendMessage (message, ti, flags );
			break;
		default:
			throw new IllegalArgumentException (
			        "sendMessage: illegal transport "
			                + transport );
		}
	}

	/**
	 * sendResponse can send response to two addresses. If the Via address is
	 * a streamed type (TCP, TLS), the response is first sent over the request's
	 * transport, and only if that fails to the Via address.
	 * 
	 * @param message Response to send
	 * @param requestTI Incoming transport information
	 * @param viaTI Transport info constructed from response's VIA header
	 * @param flags int EXCEPTION or CREATE
	 * @return the transport info the response was sent with
	 */
	public static TransportInfo sendResponse ( SipMessage message ,
	        TransportInfo requestTI , TransportInfo viaTI , int flags )
	        throws SipException
	{
		// Only a stream Via takes the two-step path; otherwise the response goes straight to the
		// Via destination with the caller's flags.
		if ( viaTI.isStream() )
		{
			try
			{
				// EXCEPTION makes a failure on the request connection throw here, so the fallback
				// below can run instead of an error being reported asynchronously.
				sendMessage ( message , requestTI , EXCEPTION );
				return requestTI;
			}
			catch ( SipException e )
			{
				// CREATE is added for the Via destination while keeping the caller's other flag
				// bits.
				sendMessage ( message , viaTI , flags | CREATE );
				return viaTI;
			}
		}
        sendMessage ( message , viaTI , flags );
		return viaTI;
	}

	/**
	 * With the EXCEPTION flag the error becomes a SipException carrying only its message.
	 * Otherwise, if the TransportInfo data is a TransportErrorInterface, it is notified on a new
	 * thread so the transport's own thread is not blocked, and anything it throws is ignored. In
	 * all other cases the error is dropped.
	 */
	static void transportError ( int flags , TransportInfo transportInfo ,
	        final Throwable ex ) throws SipException
	{
		if ( isExceptionFlag ( flags ) )
		{
			throw new SipException ( ex.getMessage() );
		}
		if ( transportInfo.getData() instanceof TransportErrorInterface )
		{
			final TransportErrorInterface tei = ( TransportErrorInterface ) transportInfo
			        .getData();
			Thread t = new Thread ()
			{
				public void run ()
				{
					try
					{
						tei.transportError ( ex );
					}
					catch ( Throwable e )
					{
					}
				}
			};
			t.start ();
		}
	}

	/**
	 * A null transport sums the counter over UDP, TCP, TLS and LOOP; otherwise only the named
	 * transport is read, and send selects which counter.
	 */
	public static long getMessagesNumber ( Transport transport , boolean send )
	{
		long result;
		if (transport == null) 
		{
			result = UdpTransport.getMessagesNumber(send) 
								+ TcpTransport.getMessagesNumber(send)
								+ TlsTransport.getMessagesNumber(send)
								+ LoopTransport.getMessagesNumber(send);
		}
		else
		{
			switch ( transport )
			{
			case UDP:
				result = UdpTransport.getMessagesNumber ( send );
				break;
			case TCP:
				result = TcpTransport.getMessagesNumber ( send );
				break;
			case TLS:
				result = TlsTransport.getMessagesNumber ( send );
				break;
			case LOOP:
				result = LoopTransport.getMessagesNumber(send);
				break;
			default:
				throw new IllegalArgumentException ( "Unknown transport "
				        + transport.name() );
			}
		}
		
		return result;
	}

	/**
	 * A null transport clears the counter on all four transports; otherwise only the named
	 * transport is cleared.
	 */
	public static void clearMessagesNumber ( Transport transport , boolean send )
	{
		if (transport == null) 
		{
			UdpTransport.clearMessagesNumber(send);
			TcpTransport.clearMessagesNumber(send);
			TlsTransport.clearMessagesNumber(send);
			LoopTransport.clearMessagesNumber(send);
		}
		else
		{
			switch ( transport )
			{
			case UDP:
				UdpTransport.clearMessagesNumber ( send );
				break;
			case TCP:
				TcpTransport.clearMessagesNumber ( send );
				break;
			case TLS:
				TlsTransport.clearMessagesNumber ( send );
				break;
			case LOOP:
				LoopTransport.clearMessagesNumber(send);
				break;
			default:
				throw new IllegalArgumentException ( "Unknown transport "
				        + transport.name() );
			}
		}
	}
	
	/**
	 * IPv4 private ranges 10/8, 172.16/12 and 192.168/16, and everything else.
	 */
	enum SubnetType {PRIVATE_10, PRIVATE_172, PRIVATE_192, NON_PRIVATE};  

	public static ListenPoint getBestListenPoint(Transport transport,
			InetAddress address) {
		ListenPoint[] lps = getListenPoints(transport);

		ListenPoint result;
		int len = lps.length;
		if (len == 0) {
			result = null;
		} else if (len == 1) {
			result = lps[0];
		} else {
			int i;
			for (i = 0; i < len; i++) {
				result = lps[i];
				int subnet = result.getSubnetBitsNumber();
				// A listen point with subnet bits 0 ends the subnet step, so listen points after
				// it are never matched by subnet.
				if (subnet == 0) {
					break;
				}
				if (InetAddressUtil.equalsSubnet(result.getAddress(), address,
						subnet)) {
					if (Log.isLoggable(TAG_LP, Log.DEBUG)) {
						Log.d(TAG_LP, "address: " + address + " => "
								                + lps[i]
								                + " (by subnet mask)");
					}
					return result;
				}
			}

			SubnetType addressType = getSubnetType(address);
			SubnetType[] lpTypes = new SubnetType[len];
			for (i = 0; i < lps.length; i++) {
				lpTypes[i] = getSubnetType(lps[i].getAddress());
			}
			for (i = 0; i < len; i++) {
				if (addressType == lpTypes[i]) {
					if (Log.isLoggable(TAG_LP, Log.DEBUG))
							Log.d(TAG_LP, "address: " + address + " => "
								                + lps[i] + " (by subnet type)");
					result = lps[i];
					return result;
				}
			}

			for (i = 0; i < len; i++) {
				if (SubnetType.NON_PRIVATE == lpTypes[i])
				{
					if (Log.isLoggable(TAG_LP, Log.DEBUG))
						Log.d(TAG_LP, "address: " + address + " => "
												+ lps[i] + " (first not private)");
					result = lps[i];
					return result;
				}
			}

			if (Log.isLoggable(TAG_LP, Log.DEBUG)) {
				Log.d(TAG_LP, "address: " + address + " => "
												+ lps[0] + " (1st)");
			}
			result = lps[0];
		}
		return result;
	}

	/**
	 * Classifies by the first two address bytes. 172 counts as private only when the second byte's
	 * upper four bits equal 16, which covers 16 to 31; for example 172.20 is private and 172.32 is
	 * not.
	 */
	private static SubnetType getSubnetType(InetAddress address) {
		SubnetType result;
		byte[] ip = address.getAddress();
		int firstByte = ip[0] & 0xff;
		if (firstByte == 10) {
			result = SubnetType.PRIVATE_10;
		} else {
			int secondByte = ip[1] & 0xff;
			if (firstByte == 192 && secondByte == 168) {
				result = SubnetType.PRIVATE_192;
			} else if (firstByte == 172 && (secondByte & 0xf0) == 16) {
				result = SubnetType.PRIVATE_172;
			} else {
				result = SubnetType.NON_PRIVATE;
			}
		}

		return result;
	}

	/**
	 * Tells whether any listen point of the TransportInfo still has a linked socket; a null
	 * TransportInfo gives false.
	 */
	public static boolean hasLinkedSocket(TransportInfo ti) {
		boolean result;
		if (ti == null) {
			result = false;
		} else {
			result = hasLinkedSocket(ti.listenPoints);
		}
		return result;
	}

	/**
	 * Null arrays and null entries are skipped; true as soon as one entry reports a linked socket.
	 */
	public static boolean hasLinkedSocket(ListenPoint[] lps) {
		boolean result = false;
		if (lps != null) {
			for (int i = 0; i < lps.length; i++) {
				ListenPoint lp = lps[i];
				if (lp != null) {
					if (lp.hasLinkedSocket()) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Re-binds the listen points of a TransportInfo whose sockets were lost; null is ignored.
	 */
	public static void restoreTransportInfo(TransportInfo ti)
			throws SipException {
		if (ti != null) {
			restoreListenPoints(ti.getListenPoints());
		}
	}

	/**
	 * Each entry is replaced in place in the given array by its restored listen point, so callers
	 * must pass the array they keep using.
	 */
	public static void restoreListenPoints(ListenPoint[] lps)
			throws SipException {
		if (lps != null) {
			int size = lps.length;
			for (int i = 0; i < size; i++) {
				lps[i] = restoreListenPoint(lps[i]);
			}
		}
	}

	/**
	 * A listen point that still has a linked socket is kept as is. Otherwise the one now
	 * registered for the same transport, address and port is used; failing that, the best listen
	 * point for that address; failing both, it throws. A null argument returns null.
	 */
	public static ListenPoint restoreListenPoint(ListenPoint lp)
			throws SipException {
		ListenPoint result;
		if (lp == null) {
			result = null;
		} else {
			if (lp.hasLinkedSocket()) {
				result = lp;
			} else {
				result = getListenPoint(lp.getTransport(), lp.getAddress(),
						lp.getPort());
				if (result == null) {
					result = getBestListenPoint(lp.getTransport(),
							lp.getAddress());
					if (result == null) {
						throw new SipException("cannot restore " + lp);
					}
				}
			}
		}
		return result;
	}

}
