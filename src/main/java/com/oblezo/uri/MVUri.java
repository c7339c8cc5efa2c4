/*
 * MVUri holds a SIP-style URI split into scheme, user, password, host, port, and two maps of
 * parameters and headers. parse fills these from text, and toString builds the text back. Parsing
 * moves a UriParseState cursor through the input: first the scheme prefix, then the userinfo up to
 * '@', then host and port up to the first ';' or '?'. It then calls parseParameters twice, once
 * for ';' parameters and once for '?'/'&' headers. toString caches its result in body, and every
 * setter goes through change(), which clears that cache and refuses edits after lock().
 */
package com.oblezo.uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xbill.DNS.Address;

public class MVUri  implements Cloneable{
    String  protocol;  
	String  user;  
	String  password;
	String  host;
	/**
	 * -1 means no port. hasPort and toString treat any value of 0 or below as absent, while equals
	 * and hashCode read -1 as 5060.
	 */
	int     port;
	/**
	 * Maps a name to a String value. A null value marks a name written without '=', such as ";lr".
	 * Names filled by parse are lowercased.
	 */
	HashMap parameters = new HashMap();
	HashMap headers    = new HashMap();
	/**
	 * Cached output of toString. It is null until first built and is reset by change().
	 */
	String body;
	/**
	 * Set by lock(). After that, change() throws, so every setter fails.
	 */
	boolean readOnly;

	/** Creates new empty MVUri. */
	public MVUri() {
        port = -1;
	}
	
	/** Creates new MVUri from string. */
	public MVUri(String s) throws UriException {
        port=-1;
		// isHost returns true for any input, so only parse can fail here. A non-numeric port
		// surfaces as NumberFormatException rather than UriException.
		parse(s);        
		if (!isHost(getHost()))
		  throw new UriException("Illegal host name in "+s);
	}

	public Object clone(){
        try{
            // super.clone copies fields shallowly, so both maps are cloned below. Without that,
            // setParameter on the copy would also alter the original.
            MVUri cloned=(MVUri)super.clone();
            cloned.parameters=(HashMap)parameters.clone();
            cloned.headers=(HashMap)headers.clone();
            // The copy is unlocked and has no cached text, so a locked URI can be cloned, edited
            // and printed afresh.
            cloned.body=null;
            cloned.readOnly=false;
            return cloned;
        }catch (CloneNotSupportedException e){
            throw new InternalError(e.getMessage());
        }
     }

   public static boolean isIP(String host)
   {
    // Uses dnsjava's Address.isDottedQuad, which accepts dotted IPv4 text only.
    return Address.isDottedQuad(host);
   }
 
   public static boolean isHost(String host)
   {
	return true;
	}
	
       
    public boolean equals(Object o){
        if (o == null)
            return false;
		if( !(o instanceof MVUri))
            return false;        
        
        MVUri uri=(MVUri)o;                
        if (!strEquals(protocol, uri.protocol)) return false;

        if (!strEquals(user, uri.user)) return false;
        if (!strEquals(password, uri.password)) return false;
        if (!strEquals(host, uri.host)) return false;
         
        // A missing port counts as 5060, so "sip:a@h" equals "sip:a@h:5060". A port of 0 is
        // compared as 0.
        int thisPort = this.port;
        if (thisPort==-1) thisPort=5060;
        int thatPort  = uri.port;
        if (thatPort==-1) thatPort=5060;

        if ( thisPort != thatPort ) return false;
        // Parameter and header names are compared as stored, and their values case-sensitively.
        if (!areParametersEquals(parameters, uri.parameters)) return false;

        return areParametersEquals(headers, uri.headers);
    }

    public int hashCode(){
        // Lowercases each string to agree with the case-insensitive strEquals. The maps are left
        // out, which still gives equal objects equal hashes.
        int result=(protocol != null) ? protocol.toLowerCase().hashCode() : 0;
        result=31 * result + (user != null ? user.toLowerCase().hashCode() : 0);
        result=31 * result + (password != null ? password.toLowerCase().hashCode() : 0);
        result=31 * result + (host != null ? host.toLowerCase().hashCode() : 0);
        result=31 * result + (port == -1 ? 5060 : port);

        return result;
    }

    private static boolean areParametersEquals(Map params1, Map params2){
        // The sizes are checked first, so walking only params1 and looking each key up in params2
        // is enough.
        if (params1.size()!=params2.size()) return false;                

        for (Iterator i=params1.entrySet().iterator(); i.hasNext();){                        
            Map.Entry entry=(Map.Entry)i.next();
            Object key=entry.getKey();          
            String value=(String)entry.getValue();
            if (value==null){                        
                // get returns null both for a missing key and for a null value, so containsKey is
                // needed to tell them apart.
                if (!params2.containsKey(key) || 
                    params2.get(key)!=null)
                    return false;
            } else {
                if (value.equals(params2.get(key))){
                    // pass
                } else {
                    return false;
                }            
            }
        }
        return true;
    }
    

	/**
	 * Two nulls are equal, and null never equals a non-null value. Otherwise the strings are
	 * compared ignoring case, and equalsIgnoreCase returns false for a null s2.
	 */
	private boolean strEquals(String s1, String s2) {
		if(s1 != null) {
			if(!s1.equalsIgnoreCase(s2)) {
				 return false;
			}
		}
		else if(s2 != null) {          
          return false;
		}
		return true;
	}
    
    

        /* Returns normalized URI. */
    String getNormalized(){
        StringBuffer sb=new StringBuffer();
        String scheme=getProtocol();
      
        if (scheme!=null){
            sb.append(scheme.toLowerCase());            
            sb.append(':');
            sb.append("//");
        }
      
        sb.append(getUserName());
        if (hasUserPassword()){
            sb.append(':');
            sb.append(getUserPassword());
        }
        sb.append('@');
        sb.append(getHost().toLowerCase());
        if (hasPort()){
            sb.append(':');
            sb.append(getPort());
        }
      
        return sb.toString();
    }
	
	
	void change() throws UriException {
		// The check comes before clearing, so a locked URI keeps its cached body.
		if(readOnly)
			throw new UriException("The MVUri can't be changed, make a clone and change it");
		// Dropping the cache makes the next toString reflect the edit that follows.
		body=null;
	}
    
	void lock()
	{
    	readOnly = true;
	}  
    
    
	/** Gets protocol name. */
	public String getProtocol(){
		return protocol;
	}
    
	/** Checks if URI has schema protocol. */
	public boolean hasProtocol(){
		return protocol!=null;
	}    
    
	/** Sets protocol name. */
	public void setProtocol(String protocol) throws UriException{
    	change();
		// Null or empty input leaves the current protocol unchanged. Only removeProtocol clears
		// it. The user and password setters behave the same way.
		if (protocol==null  ||  protocol.length()==0){
        }
        else{
            this.protocol=protocol;
        }
    }
  
    public void removeProtocol() throws UriException{
    	change();
        protocol=null;
    }
  
  
    // ----------------------- USERNAME -----------------------    
    public String getUserName(){
        return user;
    }
  
    /** Check if URI has user name specified. */
    public boolean hasUserName(){
        return user!=null;
    }
  
  
    /** Sets user name. */
    public void setUserName(String user) throws UriException{
    	change();
        if (user==null  ||  user.length()==0){
        }
        else{
            this.user=user;
        }
    }
  
    /**
     * removes user name
     */
    public void removeUserName() throws UriException{
    	change();
        user=null;
    }
  
  
  
    // ----------------------- USER PASSWORD -----------------------    
    public String getUserPassword(){
        return password;
    }
  
    /** Checks if URI has user password specified. */
    public boolean hasUserPassword(){
        return password!=null;
    }

    /** Sets user password. */
    public void setUserPassword(String password) throws UriException{
    	change();
        if (password==null  ||  password.length()==0){
            // don't do anything
        }
        else{
            this.password=password;
        }
    }
  
    /** Removes user password. */
    public void removeUserPassword() throws UriException{
    	change();
        password=null;
    }
  
  
    // ----------------------- HOST -----------------------    
  
    /** Gets host name. */
    public String getHost(){
        return host;
    }
  
    /** Sets host name. */
    public void setHost(String host) throws UriException{
    	change();
        // Accepts null. toString then returns "".
        this.host=host;
    }
  
  
    // ----------------------- PORT -----------------------    
  
    /** Get port number. */
    public int getPort(){
        return port;
    }
  
    /** Checks if URI has port specified. */
    public boolean hasPort(){
        return port>0;
    }
  
    /** Sets port number. */
    public void setPort(int port) throws UriException{
    	change();
        this.port=port;
    }
  
    /** Removes port number from URI */
    public void removePort() throws UriException{
    	change();
        // Stores 0 rather than -1. hasPort reads this as no port, but equals compares it as port
        // 0, not 5060.
        port=0;
    }
  
  
  
    // ----------------------- RAW PARAMETERS -----------------------    
  
    /** Gets parameter value. */
    public String getParameter(String name){
        // Returns null both for an absent name and for a name without a value. hasParameter tells
        // these apart.
        return (String)parameters.get(name);
    }
  
    /** Gets all parameters. */
    public HashMap getParameters(){
        // Returns the live map. Edits made through it skip change(), so neither the readOnly check
        // nor clearing the cache applies.
        return parameters;
    }
  
    /** Checks if given parameter exist. */
    public boolean hasParameter(String name){
        return parameters.containsKey(name);
    }
    /** Sets parameter value. */
    public void setParameter(String name, String value) throws UriException{
    	change();        
        parameters.put(name, value);
    }
    /** Removes parameter. */
    public void removeParameter(String name) throws UriException{
    	change();        
        parameters.remove(name);
    }
  
  
  
    // ----------------------- RAW HEADERS -----------------------    
    /** Gets header value. */
    public String getHeader(String name){
        return (String)headers.get(name);
    }

    public HashMap getHeaders(){
        return headers;
    }
  
    /** Checks if given header exist. */
    public boolean hasHeader(String name){
        return headers.containsKey(name);
    }

    /** Sets header value. */
    public void setHeader(String name, String value) throws UriException{
    	change();        
        headers.put(name, value);
    }
  
    /** Removes header. */
    public void removeHeader(String name) throws UriException{
    	change();
        headers.remove(name);
    }



    // ----------------------- method parameter -----------------------
    public String getMethod(){
        // The key is lowercase, matching how parseParameters stores names.
        return getParameter("method");
    }

    public boolean hasMethod(){
        return hasParameter("method");
    }

    /** Sets method parameter. */
    public void setMethod(String method) throws UriException{
        setParameter("method", method);
    }

    public void removeMethod() throws UriException{
        removeParameter("method");
    }


    // ----------------------- TRANSPORT parameter -----------------------
    public String getTransport(){
        return getParameter("transport");
    }

    public boolean hasTransport(){
        return hasParameter("transport");
    }

    /** Sets transport parameter */
    public void setTransport(String transport) throws UriException{
        setParameter("transport", transport);
    }

    public void removeTransport() throws UriException{
        removeParameter("transport");
    }



    // ----------------------- TTL parameter -----------------------
    public int getTTL(){
        String ttl=getParameter("ttl");
        if (ttl!=null){
            // A non-numeric value throws NumberFormatException. A name present without a value
            // returns -1, the same as an absent one.
            return Integer.parseInt(ttl);
        }
        return -1;     
    }

    public boolean hasTTL(){
        return hasParameter("ttl");
    }

    /** Sets ttl parameter value */
    public void setTTL(int ttl) throws UriException{        
        setParameter("ttl", Integer.toString(ttl));
    }

    public void removeTTL() throws UriException{
        removeParameter("ttl");
    }    

	/** Converts URI to string. */
	public String toString(){
		// Reuses the cached text until change() clears it.
		if (body==null){
			StringBuffer sb=new StringBuffer();
			// Only ':' follows the scheme, unlike the "//" that getNormalized adds.
			if (protocol!=null) sb.append(protocol).append(':');
            
			if (user!=null){            
                sb.append(user);
                if (password!=null){                
                    sb.append(':').append(password);
                }
                sb.append('@');
			}
            // Returns early without caching, so a null host gives "" on every call.
            if (host==null) return "";
			sb.append(host);
			if (port>0) sb.append(':').append(String.valueOf(port));
           
            // parameters
			for(Iterator i=parameters.entrySet().iterator(); i.hasNext();){
				Map.Entry entry=(Map.Entry)i.next();
				String param=(String)entry.getKey();
				String value=(String)entry.getValue();
				sb.append(';').append(param);
				if (value!=null){
					sb.append('=').append(value);
				}
			}
          
            // headers
			char sep='?';
			// The first header is preceded by '?' and each later one by '&'.
			for(Iterator i=headers.entrySet().iterator(); i.hasNext();){
				Map.Entry entry=(Map.Entry)i.next();
				String param=(String)entry.getKey();
				String value=(String)entry.getValue();
				sb.append(sep).append(param);
				if (value!=null){
					sb.append('=').append(value);
				}
				sep='&';
			}
          
			
			body=sb.toString();
		}

		return body;
	}


	void parse(String s) throws UriException {
		parse(new UriParseState(s));
	}
  
    void parse (UriParseState s) throws UriException {
    	s.skipSpaces();
	
	    int ix;
	    // indexOfIgnoreCase searches the whole remainder, so comparing with pos accepts the scheme
	    // only at the cursor. An unknown scheme leaves protocol null and pos where it was.
	    if (s.indexOfIgnoreCase("sip:")==s.pos) {
	      protocol="sip"; s.pos+=4;
	    } else if (s.indexOfIgnoreCase("sips:")==s.pos) {
	      protocol="sips"; s.pos+=5;
	    } else if (s.indexOfIgnoreCase("tel:")==s.pos) {
	      protocol="tel"; s.pos+=4;
	    } else if (s.indexOfIgnoreCase("http:")==s.pos) {
	      protocol="http"; s.pos+=5;
	    } else if (s.indexOfIgnoreCase("mailto:")==s.pos) {
	      protocol="mailto"; s.pos+=7;
	    } else if (s.indexOfIgnoreCase("scp:")==s.pos) {
	      protocol="scp"; s.pos+=4;
	    }
	    
	    // Searches the whole remainder for '@'. In "sip:alice:pw@host", auth is "alice:pw", giving
	    // user "alice" and password "pw".
	    ix=s.indexOf('@');
	    if (ix!=-1) {
	      String auth=s.substring(s.pos,ix); s.pos=ix+1; ix=auth.indexOf(':');
	      if (ix!=-1) {
	        user=auth.substring(0,ix);
		password=auth.substring(ix+1);
	      }
	      else user=auth;
	    }
	    
	    // The host part ends at the first ';', or if there is none at the first '?', or else at
	    // the end. "sip:bob@h:5070;transport=udp" gives hostport "h:5070" and port 5070.
	    int ix_end = s.indexOf(';');
	    if (ix_end==-1) ix_end = s.indexOf('?');
	    if (ix_end==-1) ix_end = s.length();
	    String hostport=s.substring(s.pos,ix_end);
	    ix=hostport.indexOf(':');
	    if (ix!=-1) {
	      host=hostport.substring(0,ix); port=Integer.parseInt(hostport.substring(ix+1));
	    }
	    else host=hostport;
	    // Leaves the cursor on the delimiter, which parseParameters expects to see first.
	    s.pos = ix_end;
	    
	    // The order matters: the parameter loop stops at the first character that is not ';', and
	    // the header loop then starts from there.
	    parseParameters(s, true); // parameters
	    parseParameters(s, false); // headers
	  }
  
    /**
    * Param type:
    *  true - parameters: starts with ; (semiclon)
    *  false - URI headers: starts with ? (question mark) or &amp;
    */
    void parseParameters(UriParseState s, boolean uriParam) throws UriException{
        // parameters/headers
        char c;

        s.skipSpaces();

        while(s.isNotEOL()){
        	c=s.curChar();
        	// The loop continues only while the next character is this mode's delimiter. Anything
        	// else ends the section.
        	if (uriParam ? c==';' : (c=='&' || c=='?')) {
        		s.pos++;
        	    s.skipSpaces();
        	    // parse parameter
        	    int pos=s.pos, len=0;
        	    while(s.isNotEOL()){
        	    	c=s.curChar();
        	    	// The cursor moves past the character that ended the name, and c holds that
        	    	// character for the value check below.
        	    	s.pos++;
        	    	if (c=='=' || c==';' || c==' ' || c=='\t' || c=='?' || c=='&') break;
		          len++;
		        }
		        // An empty name, as in ";;" or ";=x", is rejected.
		        if (len<=0) throw new UriException("BAD parameter name");
		        String name=s.substring(pos,pos+len);
        
		    // parse value
		    len=0;
		    if (c=='=') {
		      pos=s.pos;
		      while(s.isNotEOL()){
		              c=s.curChar();
  		        // ';' ends a value only for parameters. In headers it stays part of the value.
  		        if (c==' ' || c=='\t' || c=='&' || c=='?'  ||
                    (uriParam && c==';')){
                    break;
                }
  		        len++;
		        s.pos++;
		      }
		    }
		    else s.pos--;
		    String value=null;
		    // The value stays null when there is no '=' or nothing after it, so ";lr" stores lr
		    // mapped to null. Names are lowercased below, and values are kept as written.
		    if (len>0) value=s.substring(pos,pos+len);
		    
		    // set parameter/header
		    if (uriParam) parameters.put(name.toLowerCase(),value);
		    else headers.put(name.toLowerCase(),value);
		    	} else break;
        }
    }
}
