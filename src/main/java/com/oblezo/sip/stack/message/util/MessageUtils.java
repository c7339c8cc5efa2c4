/*
 * Static helpers copy headers and the body between SipMessage objects and add or remove single
 * Supported and Require option values. Option changes build a header from the option string, read
 * the current array of that header from the message and, through hasHeader or removeHeader,
 * compare entries with equals before writing the result back.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Supported;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;

public abstract class
MessageUtils {

    public static
    void
    copyHeaders(SipMessage as_Src,SipMessage as_Dst,Set<String> as_Headers) throws SipException {
        // Headers are fetched per name from the source; a null set copies every header name.
        Map hm=as_Src.getHeadersMap();
        for(Object o:hm.keySet()) {
            String s_HeaderName=(String)o;
            if(as_Headers==null||as_Headers.contains(s_HeaderName)) {
                SipHeader[] headers=as_Src.getHeaders(s_HeaderName);
                as_Dst.setHeaders(headers);
                
            }
        }
    }

    public static
    void
    copyHeadersExclude(SipMessage as_Src, SipMessage as_Dst, Set<String> as_Exclude)
            throws SipException {
        Map hm = as_Src.getHeadersMap();
        for (Object o : hm.keySet()) {
            String s_HeaderName = (String)o;
            // A null exclusion set excludes nothing, so every header name is copied.
            if (as_Exclude == null || !as_Exclude.contains(s_HeaderName)) {
                SipHeader[] headers = as_Src.getHeaders(s_HeaderName);
                as_Dst.setHeaders(headers);
            }
        }
    }

    public static
    void
    copyBody(SipMessage as_Src,SipMessage as_Dst) throws SipException {
       
        // Body and content type are checked separately; if the source has neither, the destination
        // is left as it was.
        if(as_Src.hasBody()) {
            as_Dst.setBody(as_Src.getBodyAsBytes());
           
        }
        if(as_Src.hasContentType()){
            as_Dst.setContentType(as_Src.getContentType());
        }
    }

    public static
    boolean
    hasHeader(SipHeader[] a,SipHeader as_Header) {
        
        

        boolean result;

        final int len=a.length;
        int i;
        // Linear scan using the header's equals; an empty array returns false.
        for(i=0;i<len;i++) {            
            if(as_Header.equals(a[i])) {                
                result=true;
                return result;
            }
        }
        result=false;
        return result;
       
    }

    public static SipHeader[] removeHeader(SipHeader[] a, SipHeader as_Header) {
        SipHeader[] retval;
        

        final int len = a.length;
        int index = -1;
        int i;
        // Only the first equal entry is located, so a later duplicate stays in the result.
        for (i = 0; i < len; i++) {
            if (as_Header.equals(a[i])) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            // With no match the input array itself is returned, not a copy.
            retval = a;
            
        }
        else {
            // Keep the runtime component type so callers can cast back
            Class clazz = a.getClass();
            Class typeCl = clazz.getComponentType();
            SipHeader[] na = (SipHeader[])Array.newInstance(typeCl, len - 1); 
            // For example, with len 4 and index 1, a[0] goes to na[0], then the two entries a[2]
            // and a[3] go to na[1] and na[2].
            System.arraycopy(a,0,na,0,index);
            System.arraycopy(a,index + 1,na,index,len - index - 1);
            retval = na;   
        }
        return retval;
    }

    public static
    void
    removeSupported(SipMessage as_Req,String as_Option) throws SipException {
        Supported option = new Supported(as_Option);
        Supported[] s = as_Req.getSupported();
        // The cast holds because removeHeader returns either the input array or a new array with
        // the same component type.
        s=(Supported[])removeHeader(s,option);
        as_Req.setSupported(s);
    }

    public static
    void
    setSupported(SipMessage as_Req,String as_Option) throws SipException {
        Supported option = new Supported(as_Option);
        Supported[] s = as_Req.getSupported();
        // Adding only when no equal entry exists keeps repeated calls from adding the same option
        // twice.
        if(!hasHeader(s,option)) {
            as_Req.addHeader(option,false);
        }
    }

    public static
    void
    removeRequire(SipMessage as_Req, String as_Option) throws SipException {
        Require option = new Require(as_Option);
        Require[] s = as_Req.getRequires();
        s = (Require[])removeHeader(s, option);
        as_Req.setRequires(s);
    }

    public static
    void
    setRequire(SipMessage as_Req,String as_Option) throws SipException {
        Require option=new Require(as_Option);
        Require[] s = as_Req.getRequires();
        // Same duplicate check as setSupported, applied to Require headers.
        if(!hasHeader(s,option)) {
            as_Req.addHeader(option,false);
            
        }
    }
    

}
