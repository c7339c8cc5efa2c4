package com.oblezo.dns;

import com.oblezo.dns.dnsjava.JAVA_DNSHandler;

import java.util.Arrays;
import java.util.Comparator;

/**
 * DNS queries (A, SRV, NAPTR) used by the SIP location resolver.
 * The only implementation is the dnsjava based JAVA_DNSHandler.
 */
public abstract class DNSHandler
{
	private static DNSHandler handler;

	/**
	 * @return the DNS handler (a JAVA_DNSHandler, created on first use)
	 */
	public static synchronized DNSHandler getHandler()
	{
		if (handler == null) {
			handler = new JAVA_DNSHandler();
		}
		return handler;
	}

	public abstract DNS_ARecord[] searchARecords( String domain ) throws Exception;

	/**
	 * @param dns DNS server to ask, null for the default ones
	 */
	public abstract DNS_ARecord[] searchARecords( String domain, String dns ) throws Exception;

	public abstract DNS_SRVRecord[] searchSRVRecords( String domain ) throws Exception;

	public abstract DNS_SRVRecord[] searchSRVRecords( String domain, String dns ) throws Exception;

	/**
	 * @param service NAPTR service to keep (e.g. "SIP+D2U")
	 * @param dns DNS server to ask, null for the default ones
	 * @param flag NAPTR flag to keep, null for any
	 */
	public abstract DNS_NAPTRRecord[] searchNAPTRRecords( String domain, String service, String dns, String flag ) throws Exception;

	/**
	 * Sorts SRV records by priority (lowest first), records of the same priority
	 * by weight (highest first).
	 */
	protected DNS_SRVRecord[] sortSRVRecords( DNS_SRVRecord[] records )
	{
		Arrays.sort(records, new Comparator<DNS_SRVRecord>() {
			public int compare(DNS_SRVRecord a, DNS_SRVRecord b) {
				if (a.getPriority() != b.getPriority()) {
					return a.getPriority() < b.getPriority() ? -1 : 1;
				}
				return b.getWeight() < a.getWeight() ? -1 : (b.getWeight() == a.getWeight() ? 0 : 1);
			}
		});
		return records;
	}

	/**
	 * Sorts NAPTR records by order, records of the same order by preference
	 * (lowest first for both, RFC 3403).
	 */
	protected DNS_NAPTRRecord[] sortNAPTRRecords( DNS_NAPTRRecord[] records )
	{
		Arrays.sort(records, new Comparator<DNS_NAPTRRecord>() {
			public int compare(DNS_NAPTRRecord a, DNS_NAPTRRecord b) {
				if (a.getOrder() != b.getOrder()) {
					return a.getOrder() < b.getOrder() ? -1 : 1;
				}
				return a.getPreference() < b.getPreference() ? -1 : (a.getPreference() == b.getPreference() ? 0 : 1);
			}
		});
		return records;
	}
}
