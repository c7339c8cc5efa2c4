/*
 * Resolves A, SRV and NAPTR records through the dnsjava library and converts them into the
 * program's own record types. The static settings (server list, timeout, A-lookup order) are only
 * read when a handler is constructed or a search runs, so they must be set first to take effect.
 * The constructor installs a process-wide default resolver for Lookup, while each search can
 * instead use a one-off SimpleResolver for the given server. When no records come back, the result
 * is null, and SRV and NAPTR results are passed through the parent's sort methods.
 */
package com.oblezo.dns.dnsjava;

import com.oblezo.dns.DNSHandler;
import com.oblezo.dns.DNS_ARecord;
import com.oblezo.dns.DNS_NAPTRRecord;
import com.oblezo.dns.DNS_SRVRecord;
import com.oblezo.mvutil.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public class JAVA_DNSHandler extends DNSHandler
{
	private final static String TAG = "DNS";
	/**
	 * "DNS" queries DNS first and falls back to the local lookup; any other value reverses that
	 * order.
	 */
	private static String DNS_A_QUERY_DEFAULT = "DNS";    

	/**
	 * Seconds, applied both to the default resolver and to each per-call SimpleResolver.
	 */
	static int timeOut = 30;
	/**
	 * When null, the constructor uses the no-argument ExtendedResolver instead of an explicit
	 * server list.
	 */
	static String[] localDNS = null;
	/**
	 * sets local DNS to use by the JAVA implementation
	 * @param inlocal_dns dns servers array
	 */
	public static void setLocalDNS(String[] inlocal_dns){
		localDNS = inlocal_dns;
	}
	
	/**
	 * sets the resolver timeout
	 * @param inTimeout timeout in seconds
	 */
	public static void setTimeout(int inTimeout){
		timeOut = inTimeout;
	}
	
	/**
	 * sets A records query to LOCAL or DNS default
	 * @param inUseLocal
	 */
	public static void setAQueryDefault(boolean inUseLocal){
		DNS_A_QUERY_DEFAULT = inUseLocal?"LOCAL":"DNS";
	}

	public JAVA_DNSHandler()
	{
		// Lookup.setDefaultResolver is static, so each new handler replaces the resolver used by
		// every default Lookup. On UnknownHostException the previous default stays in place and
		// the error is only logged.
		try {
			Resolver simpleResolver = new SimpleResolver();
			
			ExtendedResolver ext_resolver;
			
			if (localDNS != null){
				ext_resolver = new ExtendedResolver(localDNS);
			}
			else{
				ext_resolver = new ExtendedResolver();
			}	
			
			// Adds a no-argument SimpleResolver as one more server beside those in the
			// ExtendedResolver.
			ext_resolver.addResolver(simpleResolver);			
			ext_resolver.setTimeout(timeOut);
			Lookup.setDefaultResolver(ext_resolver);
		}
		catch (UnknownHostException e){
			Log.e(TAG, "unknown host", e);
		}
	}


	@Override
	public DNS_ARecord[] searchARecords( String domain ) throws Exception
	{
		return searchARecords( domain, null );
	}

	@Override
	public DNS_ARecord[] searchARecords( String domain, String dns ) throws Exception
	{
		DNS_ARecord[] a_rec = null;
		
		// A fallback happens only on a null result. An exception thrown by searchDNSARecords
		// propagates without the local lookup being tried.
		if (DNS_A_QUERY_DEFAULT.equalsIgnoreCase("DNS")){
			Log.d(TAG,"Going to check " + domain + " on DNS");
			a_rec = searchDNSARecords( domain, dns );
			if(a_rec == null){
				Log.d(TAG,"Not found on DNS, Going to check " + domain + " on local");
				a_rec = searchLocalARecords( domain );
			}
		}else{
			Log.d(TAG,"Going to check " + domain + " on LOCAL");
			a_rec = searchLocalARecords( domain );
			if (a_rec == null){
				Log.d(TAG,"Not found on LOCAL, Going to check " + domain + " on DNS");
				a_rec = searchDNSARecords( domain, dns );
			}
		}

		return a_rec;
	}

	private DNS_ARecord[] searchLocalARecords( String domain ) throws Exception
	{
		DNS_ARecord[] a_rec = null;
		InetAddress[] iadd = null;
		
		// Any failure here is logged and treated as no match, so the method returns null.
		try{
			iadd = InetAddress.getAllByName(domain);
		}
		catch(Exception e){
			Log.w(TAG, "Inet Address resolving did not find a match.", e);
		}
		
		if( iadd != null && iadd.length != 0 ) 
		{
			// There is one record per address, and getAllByName may also return IPv6 addresses.
			a_rec = new DNS_ARecord[ iadd.length ];
			for( int i_count = 0; i_count < iadd.length; i_count++ )
			{
				a_rec[i_count] = new DNS_ARecord(iadd[i_count].getHostAddress());
				Log.d(TAG,"Found:" + iadd[i_count].getHostAddress());
			}
		}
		else
		{
			Log.d(TAG,"No A records found.");
		}

		return a_rec;
	}
	
	private DNS_ARecord[] searchDNSARecords( String domain ) throws Exception
	{
		return searchDNSARecords( domain, null );
	}
	
	private DNS_ARecord[] searchDNSARecords( String domain, String dns ) throws Exception
	{
		DNS_ARecord[] a_rec = null;

		Log.d(TAG,"Requesting A records for domain: " + domain + ".");

		Lookup l;
		
		l = new Lookup(domain, Type.A);
		
		// With a null dns, the Lookup keeps the default resolver installed by the constructor.
		if (dns != null){
			SimpleResolver res = new SimpleResolver(dns);
			res.setTimeout(timeOut);
			l.setResolver(res);
		}

		l.setCredibility(1);
		// run returns null when there is no answer, so both null and empty give a null result.
		Record[] records = l.run();
		if( records == null || records.length == 0 ) 
		{            
			Log.d(TAG,"No A records found by DNS Querry.");
		}
		else
		{
			a_rec = new DNS_ARecord[ records.length ];
			for( int i_count = 0; i_count < records.length; i_count++ )
			{  
				// The cast relies on a Type.A lookup returning only ARecord entries.
				ARecord ar = (ARecord)records[i_count];
				a_rec[i_count] = new DNS_ARecord(ar.getAddress().getHostAddress());
				Log.d(TAG,"Found:" + ar.toString());
			}
		}

		return a_rec;
	}


	@Override
	public DNS_SRVRecord[] searchSRVRecords( String domain ) throws Exception 
	{
		return searchSRVRecords( domain, null );
	}
	
	@Override
	public DNS_SRVRecord[] searchSRVRecords( String domain, String dns ) throws Exception
	{
		DNS_SRVRecord[] srv_rec = null;

		Log.d(TAG,"Requesting SRV records for domain: " + domain + ".");

		Lookup l = new Lookup(domain, Type.SRV);
		
		if (dns != null){
			SimpleResolver res = new SimpleResolver(dns);
			res.setTimeout(timeOut);
			l.setResolver(res);
		}
		
		Record[] records = l.run();

		if( records == null || records.length == 0 ) 
		{
			Log.d(TAG,"No SRV records found.");
		}
		else
		{
			srv_rec = new DNS_SRVRecord[ records.length ];
			for( int i_count = 0; i_count < records.length; i_count++ )
			{  
				SRVRecord sr = (SRVRecord)records[i_count];
				// The target Name is stored in its string form.
				srv_rec[i_count] = new DNS_SRVRecord(sr.getPriority(), sr.getWeight(), sr.getPort(), sr.getTarget().toString());
				Log.d(TAG,"Found:" + sr.toString());
			}
			// Ordering is delegated to sortSRVRecords in DNSHandler.
			srv_rec = sortSRVRecords(srv_rec);
		}

		return srv_rec;
	}


	@Override
	public DNS_NAPTRRecord[] searchNAPTRRecords(String domain, String inService, String dns, String inFlag)
	throws Exception{
		DNS_NAPTRRecord[] NAPTRrecords = null;

		Log.d(TAG,"Requesting NAPTR records for domain: " + domain + " and service: " + inService);

		Lookup l = new Lookup(domain, Type.NAPTR);
		if (dns != null){
			SimpleResolver res = new SimpleResolver(dns);
			res.setTimeout(timeOut);
			l.setResolver(res);
		}

		Record[] records = l.run();
		
		if( records == null || records.length == 0 ) 
		{
			Log.d(TAG,"No NAPTR records found.");
		}
		else
		{
			// keep only records matching service and flag, then copy them into an array of the real size
			int real_no_of_records = 0;
			DNS_NAPTRRecord[] tmp_naptr_rec = new DNS_NAPTRRecord[ records.length ];
			for( int i_count = 0; i_count < records.length; i_count++ )
			{  
				NAPTRRecord nar = (NAPTRRecord)records[i_count];
				// The service must match case-insensitively in full, a null inService matches
				// nothing, and a null inFlag accepts any flag. For example, with records for
				// "E2U+sip" and "E2U+h323" and inService "e2u+sip", only the first is kept.
				if(nar.getService().equalsIgnoreCase(inService) && (inFlag == null || nar.getFlags().equalsIgnoreCase(inFlag))){
					tmp_naptr_rec[real_no_of_records] = new DNS_NAPTRRecord(nar.getOrder(), nar.getPreference(), nar.getFlags(), nar.getService(), nar.getRegexp(), nar.getReplacement().toString());
					real_no_of_records += 1;
				}
			}

			// If records came back but none matched, the result is an empty array rather than
			// null.
			NAPTRrecords = new DNS_NAPTRRecord[ real_no_of_records ];
			for(int j_count = 0; j_count < real_no_of_records; j_count++){
				NAPTRrecords[j_count] = tmp_naptr_rec[j_count];
				Log.d(TAG,"Found:" + NAPTRrecords[j_count].toString());
			}
			
			// NAPTR ordering is delegated to sortNAPTRRecords in DNSHandler.
			NAPTRrecords = sortNAPTRRecords(NAPTRrecords);

		}

		return NAPTRrecords;
	}
}
