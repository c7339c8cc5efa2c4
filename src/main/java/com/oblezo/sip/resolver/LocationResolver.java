/*
 * Turns a SIP or SIPS URI string into a sorted, read-only list of LocationUri targets by DNS
 * lookups. The static resolve makes a new resolver for each call, stores the optional DNS server
 * and NAPTR matcher, and calls resolveURI. resolveURI parses the URI into the uri field and picks
 * a stage by whether transport, an IP host and a port are present. The stages chain NAPTR, SRV and
 * A queries through DNSHandler, and each final address goes through addResolved into resolvedUri.
 * That list is then copied, sorted by PriorityComparer and returned.
 */
package com.oblezo.sip.resolver;

import com.oblezo.dns.DNSHandler;
import com.oblezo.dns.DNS_ARecord;
import com.oblezo.dns.DNS_NAPTRRecord;
import com.oblezo.dns.DNS_SRVRecord;
import com.oblezo.mvutil.Log;
import com.oblezo.uri.LocationUri;
import com.oblezo.uri.MVUri;
import com.oblezo.uri.UriException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements URI resolving algorithm using DNS NAPTR, SRV and A queries.
 */
public class LocationResolver
{
	private static final String TAG = "LocationResolver";
	/**
	 * Default ports: 5060 for sip and most fallbacks, 5061 only when the protocol is sips with tls
	 * or tcp transport.
	 */
	public static final int PORT_5060 = 5060;
	public static final int PORT_5061 = 5061;
	
    /** Supported services for server location */
    private static final String[] SUPPORTED_SERVICES =
    {
    	"SIPS+D2T", "SIP+D2T", "SIP+D2U",
    };

	/**
	 * Prefered DNS address for all queries.
	 */
    private String preferedDnsAddress = null;

	/**
	 * RegExp matcher.
	 */
	private String matcher = null;

	/** 
	 * Sets prefered DNS address for all queries.
	 */
	private void setPreferedDnsAddress(String dnsAddress)
	{
		// Set only when resolve gets a non-null address; while null, A and SRV queries use the
		// handler's default search.
		preferedDnsAddress = dnsAddress;
	}

	/**
	 * Sets regexp matcher for NAPTR records.
	 */
	private void setRegExpMatcher(String matcher)
	{
		// Handed to getNextHop for each NAPTR record in doStage42; stays null when resolve gets
		// none.
		this.matcher = matcher;
	}

	/**
	 * Results of the current resolveURI call, filled only through addResolved so equal entries are
	 * kept once.
	 */
	private List<LocationUri> resolvedUri;

    /** SIP URI for resolving */
    private MVUri uri;

	/**
	 * Resolves a SIP URI or tel URI given as a string.
	 *
	 * @param uriStr String representation of URI to be resolved. The URI
	 * could be any URI type supported by <code>com.oblezo.uri.MVUri</code> class.
	 * @return List of resolved URIs sorted by priority and weight.
	 */
	private List<LocationUri> resolveURI(String uriStr, boolean isE164) throws Exception {

		// Emptied at the start of each resolve so the stages below only append to this call's
		// results.
		resolvedUri = new ArrayList<LocationUri>();	

		try {
			uri = new MVUri(uriStr);
			// A URI with no scheme is treated as sip, so later protocol checks always see a value.
			if(!uri.hasProtocol())
				uri.setProtocol("sip");
			Log.d(TAG, "Resolving URI " + uri.toString());
		} catch (Exception e) {
			// Any parse failure is rethrown as a generic Exception; the cause text appears only in
			// the log.
			Log.e(TAG,"Invalid uri format (" + e.getMessage() + ") for " + uriStr);
			throw new Exception("Invalid URI format.");
		}

		// Transport given: an IP host needs no DNS (stage 2), a name goes to SRV/A (stage 1). No
		// transport: IP gets a default transport then stage 2, a name with port gets one then
		// stage 3, a bare name goes to NAPTR (stage 4).
		if (uri.hasTransport()) {
			if (MVUri.isIP(uri.getHost())) {
				doStage2();
			} else {
				doStage1();
			}
    	} else {
		  	if (MVUri.isIP(uri.getHost())) {
				if (uri.getProtocol().equalsIgnoreCase("sip")) {
					// sip defaults to udp and sips to tcp; any other scheme is rejected with
					// UriException.
					uri.setTransport("udp");
				} else if (uri.getProtocol().equalsIgnoreCase("sips")) { 
					uri.setTransport("tcp");
				} else { 
					throw new UriException("Protocol not supported: " + uri.getProtocol() + "."); 
				}
		    	doStage2();
		    } else if (uri.hasPort()) {
				if (uri.getProtocol().equalsIgnoreCase("sip")) {
					uri.setTransport("udp");
				} else if (uri.getProtocol().equalsIgnoreCase("sips")) { 
					uri.setTransport("tcp");
				} else { 
					throw new UriException("Protocol not supported: " + uri.getProtocol() + "."); 
				}
		    	doStage3();
			} else {
		    	doStage4(isE164);
			}
		}

		// Copied before sorting so the returned list is separate from resolvedUri, then wrapped
		// read-only.
		List<LocationUri> res = new ArrayList<LocationUri>();
		res.addAll(resolvedUri);
		Collections.sort(res,new PriorityComparer());
		return Collections.unmodifiableList(res);
	}

	/**
	 * With an explicit port the host is A-resolved directly with priority -1; otherwise an SRV
	 * name is built, e.g. sip, tcp and host example.com give "_sip._tcp.example.com".
	 */
	private void doStage1() {
		if (uri.hasPort()) {
			doAquery(uri.getHost(), uri.getPort(), uri.getProtocol(), uri.getTransport(), -1, 0);
		} else {
			// prepare string for SRV query
			String queryAddress = "_"+uri.getProtocol()+"._"+uri.getTransport()+".";
			String domain = uri.getHost();
			queryAddress += domain;
			DNS_SRVRecord[] srvRec = doSRVquery(queryAddress);				

			if (srvRec != null && srvRec.length != 0) {
				for (int i = 0; i < srvRec.length; i++) {
					// Each SRV target is A-resolved, carrying the SRV port, priority and weight
					// into the results.
					doAquery(srvRec[i].getTarget(), srvRec[i].getPort(), uri.getProtocol(), uri.getTransport(), srvRec[i].getPriority(), srvRec[i].getWeight());
				}
			} else {  // perform standard procedure
				// Fallback port: sips with tcp or tls gives 5061; sip with tcp gives 5060.
				int port = PORT_5060;
		       	if (uri.getProtocol().equalsIgnoreCase("sips") && (uri.getTransport().equalsIgnoreCase("tls") || uri.getTransport().equalsIgnoreCase("tcp"))) {
		          	port = PORT_5061;
		        }
				
		        doAquery(uri.getHost(), port, uri.getProtocol(), uri.getTransport(), -1, 0); 
			}
		}
	}
	
	/**
	 * Uses the IP as is with no DNS; a missing port is written into the uri field, and sips over
	 * udp throws.
	 */
	private void doStage2() throws UriException {
		if (!uri.hasPort()) {
			String transport = uri.getTransport();
			String protocol = uri.getProtocol();
			if (protocol.equalsIgnoreCase("sip") && (transport.equalsIgnoreCase("tcp") 
				|| transport.equalsIgnoreCase("udp") 
				|| transport.equalsIgnoreCase("sctp")))
			{
				uri.setPort(PORT_5060);
			} else if (protocol.equalsIgnoreCase("sips") && (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) { 
				uri.setPort(PORT_5061);
			} else {
				throw new UriException("Protocol with transport not supported: " + transport + " " + protocol + "."); 
			}
		}
		LocationUri locationUri = new LocationUri(uri.getHost(), uri.getPort(), uri.getTransport(), uri.getProtocol());
		addResolved(locationUri);
	}

	/**
	 * Uses priority 0 instead of -1, so these entries are ordered by priority rather than being
	 * placed last.
	 */
	private void doStage3() {
		doAquery(uri.getHost(), uri.getPort(), uri.getProtocol(), uri.getTransport(), 0, 0);
	}

	/**
	 * Builds NAPTR service names, e.g. protocol sips, not E.164, gives "SIPS+D2T" and "SIPS+D2U";
	 * E.164 uses E2T/E2U.
	 */
	private void doStage4(boolean isE164) {
		String serviceTCP;
		String serviceUDP;
		if (isE164)
		{
			serviceTCP = uri.getProtocol()+"+E2T";
			serviceUDP = uri.getProtocol()+"+E2U";
		} else
		{
			serviceTCP = uri.getProtocol()+"+D2T";
			serviceUDP = uri.getProtocol()+"+D2U";
		}
		
		serviceTCP = serviceTCP.toUpperCase();
		serviceUDP = serviceUDP.toUpperCase();
		
		DNS_NAPTRRecord[] naptrRecTcp = doNAPTRquery(uri.getHost(),serviceTCP); 
		DNS_NAPTRRecord[] naptrRecUdp = doNAPTRquery(uri.getHost(),serviceUDP); 

		// If either NAPTR query returned records they are processed; otherwise SRV is tried for
		// each supported service.
		if (((naptrRecTcp != null) && naptrRecTcp.length != 0) || ((naptrRecUdp != null) && naptrRecUdp.length != 0)) {
			// mergeArrays puts the UDP records ahead of the TCP ones, though the final order comes
			// from the sort.
			Object[] naptrRec = mergeArrays(naptrRecTcp, naptrRecUdp);
			doStage42(naptrRec);
		}
		else
		{
			doStage41();
		}
	}

	private void doStage41() {
		// The three services map to (sips, tcp), (sip, tcp) and (sip, udp), each giving one SRV
		// query such as "_sips._tcp." plus the host.
		for (int i = 0; i < SUPPORTED_SERVICES.length; i++) {
			String protocol = "sip";
			String transport = "udp";
			String service = SUPPORTED_SERVICES[i].toLowerCase();

			if (service.startsWith("sips"))
				protocol = "sips";
			if (service.endsWith("d2t"))
				transport = "tcp";

			// prepare string for SRV query
			String queryAddress = "_"+protocol+"._"+transport+".";
			String domain = uri.getHost();
			queryAddress += domain;

			DNS_SRVRecord[] srvRec = doSRVquery(queryAddress);

			if (srvRec != null && srvRec.length != 0) {
				for (int j = 0; j < srvRec.length; j++) {
					doAquery(srvRec[j].getTarget(), srvRec[j].getPort(), protocol, transport, srvRec[j].getPriority(), srvRec[j].getWeight());
				}
			} else {  // perform standard procedure
				int port = PORT_5060;
				// The fallback resets transport from the protocol alone, so (sip, tcp) falls back
				// to udp/5060, the same arguments as (sip, udp).
				transport = "udp";
		       	if (protocol.equalsIgnoreCase("sips")) {
		          	transport = "tcp";
		        }
		       	// After the reset above, this holds exactly when the protocol is sips.
		       	if (protocol.equalsIgnoreCase("sips") && (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) {
					port = PORT_5061;
		        }
				
		        doAquery(uri.getHost(), port, protocol, transport, -1, 0);  // priority and weight are set to be <= 0
			}
		}
	}
	
	private void doStage42(Object[] naptrRecs) {
		for (int i = 0; i < naptrRecs.length; i++) {
			DNS_NAPTRRecord naptrRec = (DNS_NAPTRRecord)naptrRecs[i];
			String flag = naptrRec.getFlags();

			// Flag "u": the record rewrites to a full URI, which is parsed; a null destination is
			// ignored and an unparsable one is logged and skipped.
			if (flag.equalsIgnoreCase("u")) {  // URI is present in the answer
				String destination = naptrRec.getNextHop(matcher);

				if (destination != null) {  // only a sips: or sip: URI is expected here
					MVUri uri = null;
					try {
						uri = new MVUri(destination);
					} catch (UriException e) {
						Log.e(TAG, "Invalid NAPTR destination uri: " + destination, e);
						continue;
					}		
					
					// adding to the list of resolved URIs
					LocationUri locationUri = new LocationUri(uri.getUserName()+"@"+uri.getHost(), uri.getPort(),
						uri.getTransport(), uri.getProtocol());

					// Stored without any A lookup, with host set to user name, "@" and host, plus
					// the NAPTR URI's own port, transport and protocol.
					addResolved(locationUri);
				}
			} else {
				String protocol = "sip";
				String transport = "udp";
				// Service text sets protocol and transport, e.g. "SIPS+D2T" gives sips/tcp and
				// "SIP+D2U" gives sip/udp.
				String service = naptrRec.getService().toLowerCase();

				if (service.startsWith("sips"))
					protocol = "sips";
				if (service.endsWith("d2t"))
					transport = "tcp";

				// Flag "a": transport and port come from the protocol alone, overriding the
				// service-derived transport, and the next hop is A-resolved.
				if (flag.equalsIgnoreCase("a")) {  // doing whole stage2 on result of A record
					int port = PORT_5060;
					transport = "udp";
			       	if (protocol.equalsIgnoreCase("sips")) {
			          	transport = "tcp";
			        }
			       	if (protocol.equalsIgnoreCase("sips") && (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) {
						port = PORT_5061;
			        }

					String destination = naptrRec.getNextHop(matcher);

					// priority and weight are set to be <= 0
					doAquery(destination, port, protocol, transport, -1, 0);
				} else if (flag.equalsIgnoreCase("s") || flag.trim().length() == 0) { // doing whole stage1 on result of SRV record
					// an empty flag is handled the same way

					DNS_SRVRecord[] srvRec = doSRVquery(naptrRec.getReplacement());

					// Flag "s" or blank: SRV is queried on the replacement name; without results
					// the fallback resolves the original host, not the replacement.
					if (srvRec != null && srvRec.length != 0) {
						for (int j = 0; j < srvRec.length; j++) {
							doAquery(srvRec[j].getTarget(), srvRec[j].getPort(), protocol, transport, srvRec[j].getPriority(), srvRec[j].getWeight());
						}
					} else {  // perform standard procedure
						int port = PORT_5060;
						transport = "udp";
				       	if (protocol.equalsIgnoreCase("sips")) {
				          	transport = "tcp";
				        }
				       	if (protocol.equalsIgnoreCase("sips") && (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) {
							port = PORT_5061;
				        }
				       	
						
				        doAquery(this.uri.getHost(), port, protocol, transport, -1, 0);  // priority and weight are set to be <= 0
					}
				} else {
					// Records with any other flag add nothing.
					Log.e(TAG, "*** Unknown flag received in NAPTR record: " + flag);	
				}
			}
		}
	}

	private void addResolved(LocationUri locationUri) {
		// Created lazily so addResolved works even when resolvedUri was not yet set.
		if (resolvedUri == null) {
			resolvedUri = new ArrayList<LocationUri>();
		}
		
		if (!resolvedUri.contains(locationUri))
			resolvedUri.add(locationUri);
	}

	/**
	 * Adds one LocationUri per A record address with the given port, transport, protocol, priority
	 * and weight; failures are logged and nothing is thrown.
	 */
	private void doAquery(String address, int port, String protocol, String transport, int priority, int weight) {
		DNSHandler handler = null;
		try {
			handler = DNSHandler.getHandler();
		} catch (Exception e) {
			Log.e(TAG,"Failed to perform A query", e);
		}	

		DNS_ARecord[] foundARec = null;

		try {
			// The preferred server is used when set, else the handler's default lookup.
			if(preferedDnsAddress != null) {
				foundARec = handler.searchARecords(address, preferedDnsAddress);	
			} else {
				foundARec = handler.searchARecords(address); 
			}
		} catch (Exception ex) {
			Log.e(TAG, "problems reaching local DNS server", ex);
		}

		if (foundARec != null)
		{
			for (int j = 0; j < foundARec.length; j++)
			{
				try {
					LocationUri locationUri = new LocationUri(foundARec[j].getAddress(), port, transport, protocol, priority, weight);
					addResolved(locationUri);
				} catch (Exception e)
				{
					Log.e(TAG, "Failed to add resolved uri to list of uris found: " + e.getMessage());
				}
			}
		}			
	}

	/**
	 * Returns null when no handler is available or the query fails; callers treat null like an
	 * empty answer and fall back.
	 */
	private DNS_SRVRecord[] doSRVquery(String address) {
		DNSHandler handler = null;

		try {
			handler = DNSHandler.getHandler();
			if (handler == null) {
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG,"Failed to perform SRV query", e);
			return null;
		}

		DNS_SRVRecord[] srvRec= null;

		try {
			if(preferedDnsAddress != null) {
				srvRec = handler.searchSRVRecords(address, preferedDnsAddress);
			} else {
				srvRec = handler.searchSRVRecords(address);
			}
		} catch (Exception ex) {
			Log.e(TAG, "problems reaching local DNS server", ex);
		}

		return srvRec;
	}

	private DNS_NAPTRRecord[] doNAPTRquery(String address, String service) {
		DNS_NAPTRRecord[] naptrRec = null;
		DNSHandler handler = null;

		try {
			handler = DNSHandler.getHandler();
		} catch (Exception e) {
			Log.e(TAG,"Failed to perform NAPTR query", e);
		}			
		
		if (handler != null) {
			try {
				// The preferred address is passed even when null.
				naptrRec = handler.searchNAPTRRecords(address, service, preferedDnsAddress, null);
			} catch (Exception e) {
				Log.e(TAG, "problems reaching local DNS server", e);
			}
		}
		return naptrRec;
	}

	/**
	 * Both null gives null, one null returns the other array itself, else a new array with arr2
	 * first, e.g. two TCP and one UDP record give [udp, tcp, tcp].
	 */
	private static Object[] mergeArrays(Object[] arr1, Object[] arr2) {
		Object[] arrNew = null;

		if (arr1 == null && arr2 == null) {
			arrNew = null;
		} else if (arr1 == null) {
			arrNew = arr2;
		} else if (arr2 == null) {
			arrNew = arr1;
		} else {
			arrNew = new Object[arr1.length + arr2.length];
	
			System.arraycopy(arr2, 0, arrNew, 0, arr2.length);
			System.arraycopy(arr1, 0, arrNew, arr2.length, arr1.length);
		}

		return arrNew;
	}
	
	public static List<LocationUri> resolve(String uriStr) throws Exception {
		// Not E.164, default DNS server, no NAPTR matcher.
		return resolve(uriStr, false, null, null);
    }

	/**
	 * Resolve method that passes a cached DNS address and a regexp matcher.
	 */
    public static List<LocationUri> resolve(String uriStr, boolean isE164, String preferedDnsAddress, String regExpMatcher) throws Exception {
    	// A fresh instance per call keeps the uri and result fields from carrying over between
    	// calls.
    	LocationResolver resolver= new LocationResolver();

    	if(preferedDnsAddress != null) 
    		resolver.setPreferedDnsAddress(preferedDnsAddress);

    	if(regExpMatcher != null) 
    		resolver.setRegExpMatcher(regExpMatcher);

    	// Parse and unsupported-protocol exceptions propagate to the caller.
    	List<LocationUri> vResolved = resolver.resolveURI(uriStr, isE164);

    	Log.d(TAG, "Resolved result: " + uriStr + " --> " + vResolved);
    	return vResolved;
    }

	/**
	 * Priority -1 goes after others, lower priority first, and equal priority puts higher weight
	 * first, e.g. (10,5), (-1,0), (10,60) sorts to (10,60), (10,5), (-1,0).
	 */
	private static class PriorityComparer implements Comparator {
		public int compare(Object a, Object b) {
			LocationUri uria = (LocationUri)a;
			LocationUri urib = (LocationUri)b;
			return compareURI(uria, urib);
		}

		private static int compareURI(LocationUri a, LocationUri b) {
			if (a.getPriority() == -1)
				return 1;
			if (b.getPriority() == -1)
				return -1;
			if (a.getPriority() > b.getPriority())
				return 1;
			if (a.getPriority() == b.getPriority()) {
				if (a.getWeight() > b.getWeight())
					return -1;
				if (a.getWeight() < b.getWeight())
					return 1;
				return 0;
			}
			return -1;
		}
	}

}
