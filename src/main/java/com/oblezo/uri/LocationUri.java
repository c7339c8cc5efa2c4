/*
 * Holds an immutable contact location (address, port, transport, protocol, priority, weight),
 * built through chained constructors that fill SIP-style defaults. It provides value equality and
 * a "protocol:address:port;transport=..." text form. Equality and hashing use only address, port,
 * transport and protocol, so two locations that differ only in priority or weight are equal and
 * hash alike.
 */
package com.oblezo.uri;

public class LocationUri{
    private final String address;
    private final int port;
    private final String transport;
    private final String protocol;
    private final int priority;
    private final int weight;
    
    public LocationUri(String address){
    	// Defaults are port 5060, udp transport, sip protocol, and 9999 for both priority and
    	// weight.
    	this(address, 5060, "udp", "sip", 9999, 9999);        
    }

    
    public LocationUri(String address, int port, String transport, 
            String protocol){
    	this(address, port, transport, protocol, 9999, 9999);        
    }    

    public LocationUri(String address, int port, String transport, 
            String protocol, int priority, int weight){
        // A null transport or protocol is replaced with udp or sip, so both fields are non-null
        // after construction.
        this.address=address; this.port=port;
        if (transport!=null) this.transport=transport;
        else this.transport="udp";
        if (protocol!=null) this.protocol=protocol;
        else this.protocol="sip";
        this.priority=priority;
        this.weight=weight;
    }
    
    public String getAddress() {return address;}
    public int getPort() {return port;}
    public String getTransport(){return transport;}
    public String getProtocol(){return protocol;}
    public int getPriority(){return priority;}
    public int getWeight(){return weight;}
    public boolean equals(Object o){
        if (this == o) return true;
        if (o==null || getClass()!=o.getClass()) return false;
        
        LocationUri that=(LocationUri)o;
        if (port != that.port) return false;
        if (address != null ? !address.equals(that.address) : that.address != null) return false;
        if (protocol != null ? !protocol.equals(that.protocol) : that.protocol != null) return false;
        if (transport != null ? !transport.equals(that.transport) : that.transport != null) return false;
        return true;

    }
    public int hashCode() {
        int result=address != null ? address.hashCode() : 0;
        result=31 * result + port;
        result=31 * result + (transport != null ? transport.hashCode() : 0);
        result=31 * result + (protocol != null ? protocol.hashCode() : 0);
        return result;
    }
    
    public String toString(){
        StringBuffer sb=new StringBuffer();
        if (protocol!=null) sb.append(protocol).append(':');
        // A null address discards the protocol already appended and returns an empty string;
        // otherwise sip, host, 5060, udp gives sip:host:5060;transport=udp.
        if (address==null) return "";
        sb.append(address); 
        // A port of zero or less leaves out the port part.
        if (port>0) sb.append(':').append(String.valueOf(port));
        sb.append(";transport=").append(transport);

 
        return sb.toString();
    }
    
}
