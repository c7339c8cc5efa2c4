/*
 * Holds a SIP message as a map from normalized header name to either one SipHeader or an ArrayList
 * of same-name headers, plus a raw byte body, and both serializes and parses it. Headers stay as
 * the raw objects they were stored as until a typed getter asks for them; SipHeader.convert then
 * replaces the map entry with its converted form without marking the message changed. Every
 * mutator first calls change(), which refuses edits while the message is locked and sets a dirty
 * flag. The output methods rebuild the cached byte form only when that flag is set or no cache
 * exists. Parsing reads the start line, then folded header lines one at a time with a one-byte
 * pushback, then the body by Content-Length, and finally locks the message and checks the required
 * headers.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Parsed SIP message with readable headers, but without parsed message body
 */
public abstract class SipMessage implements Cloneable {
    /** SIP version */
    public static final String SIP_VERSION = "2.0";
    /**
     * Terminates the start line, each header line and the blank line before the body in
     * regenerate; when reading, getStartLine and readNextHeader also accept a bare LF.
     */
    private static final byte[] CRLF = {(byte)'\r',(byte)'\n'};
    /**
     * Written between every header name and body, so output always has exactly colon plus one
     * space, even though createSipHeader accepts any run of spaces or tabs, or none, after the
     * colon.
     */
    private static final byte[] COLON = {(byte)':',(byte)' '};

    /**
     * Decides which subclass cast parseBody and messageCheck make; isResponse is simply its
     * negation.
     */
    boolean isRequest;
    public boolean isRequest() { return isRequest; }
    public boolean isResponse() { return !isRequest; }

    /**
     * Cached serialized form built by regenerate; null means it has not been built yet or was
     * cleared by clearResultBuffer or a clone, and either case forces a rebuild on the next output
     * call.
     */
    ByteBuffer resultBuffer;
    /**
     * While true, change() throws, so every mutator that calls it fails before touching anything;
     * parse sets it, and unlock, clone, shallowClone and forceContentLength clear it.
     */
    boolean locked;

    /**
     * Keys are normalized header names; a value is a single SipHeader, or an ArrayList of them
     * with index 0 as the topmost header. Entries may be raw or converted header objects. During
     * request parsing the request-URI string is parked here under the key "<url>" until parseBody
     * removes it.
     */
    Map headersMap = new HashMap();
    /**
     * Null means no body; setBody(byte[]) stores the caller's array reference itself, so later
     * writes into that array show up in the message and its output.
     */
    private byte[] body;
    /**
     * Dirty flag: set by change(), cleared by regenerateIfNeed once the cache is rebuilt. The lazy
     * conversions in the parsed getters write into headersMap without calling change(), so they
     * never set it.
     */
    private boolean changed;

    /**
     * Every mutator calls this before modifying state, so on a locked message the exception is
     * thrown while the message is still untouched.
     */
    void change() throws SipException {
        if (locked) {
            throw new SipException("Message is locked (cannot be changed)");
        }
        changed = true;
    }

    public final void lock() {
        locked = true;
    }

    /**
     * Returns the previous state so a caller can unlock temporarily and call lock() again only if
     * the result was true.
     */
    public final boolean unlock() {
        boolean wasLocked = locked;
        locked = false;
        return wasLocked;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Forces the next output call to rebuild even when changed is false; clone relies on this
     * because super.clone copied the cache reference.
     */
    final void clearResultBuffer() {
        resultBuffer = null;
    }

    /** Get map of internal headers (raw or parsed) */
    public final Map getHeadersMap() {
        // Returns the live map itself, so edits made through it skip change(): they ignore the
        // lock and do not mark the cached bytes stale.
        return headersMap;
    }

    /**
     * The base version returns null; regenerate writes whatever a subclass returns here as the
     * first line of the output.
     */
    public String getStartLine() throws SipException {
        return null;
    }
    
    public final byte[] getBodyAsBytes() {
        return body;
    }

    public final String getBodyAsString() {
        // Decodes with the platform default charset, the same one setBody(String) encodes with, so
        // text round-trips through these two methods.
        return body != null ? new String(body) : null;
    }

    public final boolean hasBody() {
        return body != null;
    }

    /**
     * Keeps a Content-Length header but sets it to 0 instead of removing it, so later output still
     * carries "Content-Length: 0".
     */
    public final void removeBody() throws SipException {
        change();
        body = null;
        setContentLength(0);
    }

    public final void setBody(String body) throws SipException {
        // Encodes with the platform default charset before storing bytes.
        setBody(body.getBytes());
    }

    /**
     * Content-Length follows the byte count, not the character count: with a UTF-8 default
     * charset, setBody("é") stores 2 bytes and sets "2". A null array fails at body.length;
     * removeBody is the way to clear the body.
     */
    public final void setBody(byte[] body) throws SipException {
        change();
        this.body = body;
        setContentLength(body.length);
    }

    public final void setBody(String body, String contentType) throws SipException {
        setBody(body.getBytes(), contentType);
    }

    /**
     * The body and its length are set first, so if building the ContentType from the string
     * throws, the new body and Content-Length stay in place.
     */
    public final void setBody(byte[] body, String contentType) throws SipException {
        setBody(body);
        setContentType(new ContentType(contentType));
    }

    public final SipHeader getHeader(String name, boolean top) {
        // Normalizes the name and returns the stored object as is, raw or already converted; no
        // conversion is triggered here.
        return getHeaderNorm(SipHeader.getNormalizedName(name), top);
    }

    /**
     * Returns null when absent. For a list, top picks index 0 and otherwise the last element: with
     * [v1, v2, v3] and top false the result is v3.
     */
    private SipHeader getHeaderNorm(String normalizedName, boolean top) {
        Object obj = headersMap.get(normalizedName);
        if (obj == null || obj instanceof SipHeader) {
            return (SipHeader)obj;
        } else {
            ArrayList list = (ArrayList)obj;
            return (SipHeader)list.get(top ? 0 : list.size()-1);
        }
    }
    
    /** Get headers with given name without parsing them */
    public final SipHeader[] getHeaders(String name) {
        return getHeadersNorm(SipHeader.getNormalizedName(name));
    }

    /**
     * Always returns a new array and never null, zero-length when the name is absent. Its element
     * type is SipHeader, so a cast to a subtype array such as Via[] would fail;
     * getParsedHeadersNorm builds typed arrays for that.
     */
    private SipHeader[] getHeadersNorm(String normalizedName) {
        Object obj = headersMap.get(normalizedName);
        SipHeader[] headers;
        if (obj == null) {
            headers = new SipHeader[0];
        } else if (obj instanceof SipHeader) {
            headers = new SipHeader[] {(SipHeader)obj};
        } else {
            ArrayList list = (ArrayList)obj;
            headers = new SipHeader[list.size()];
            list.toArray(headers);
        }
        return headers;
    }

    /** Is message has header with given name */
    public final boolean hasHeader(String name) {
        return hasHeaderNorm(SipHeader.getNormalizedName(name));
    }
    
    private boolean hasHeaderNorm(String normalizedName) {
        // Tests presence only and converts nothing; a key holding an entry of any shape counts.
        return headersMap.containsKey(normalizedName);
    }
    
    /** Add header to message headers list */
    public final void addHeader(SipHeader header, boolean top) throws SipException {
        change();
        String name = header.getNormalizedName();
        Object savedObject = headersMap.get(name);
        if (savedObject == null) {
            headersMap.put(name, header);
        } else if (savedObject instanceof SipHeader) {
            ArrayList list = new ArrayList();
            if (top) {
                list.add(header);
                list.add(savedObject);
            } else {
                list.add(savedObject);
                list.add(header);
            }
            headersMap.put(name, list);
        } else {
            if (top) {
                ((ArrayList)savedObject).add(0, header);
            } else {
                ((ArrayList)savedObject).add(header);
            }
        }
    }

    /** Add headers list in message headers */
    public final void addHeaders(List headers, boolean top) throws SipException {
        // change() runs before the empty check, so even an empty list fails on a locked message
        // and marks the message changed.
        change();
        if (headers.size() == 0) { return; }
        // The name check covers the whole list before any map edit, so a mixed-name list throws
        // with headersMap unchanged.
        String name = ((SipHeader)headers.get(0)).getNormalizedName();
        int size = headers.size();
        for (int i=1;i<size;i++) {
            String currentName = ((SipHeader)headers.get(i)).getNormalizedName();
            if (!name.equals(currentName)) {
                throw new SipException("addHeaders: different header names:"+name+" and "+currentName);
            }
        }
        Object savedObject = headersMap.get(name);
        if (savedObject == null) {
            // A one-element list is stored unwrapped, keeping the rule that an entry with one
            // header is a bare SipHeader, which every reader tests for first.
            if (headers.size() == 1) {
                headersMap.put(name, headers.get(0));
            } else {
                // The headers are copied into a new ArrayList, so the stored list is not the
                // caller's List object.
                ArrayList list = new ArrayList();
                list.addAll(headers);
                headersMap.put(name, list);
            }
        } else if (savedObject instanceof SipHeader) {
            ArrayList list = new ArrayList();
            // For an existing bare header s and headers [a, b]: top gives [a, b, s], otherwise [s,
            // a, b].
            if (!top) {
                list.add(savedObject);
            }
            list.addAll(headers);
            if (top) {
                list.add(savedObject);
            }
            headersMap.put(name, list);
        } else {
            ArrayList list = (ArrayList)savedObject;
            if (top) {
                // addAll at index 0 keeps the inserted block in its own order on top: adding [a,
                // b] to [x, y] gives [a, b, x, y].
                list.addAll(0, headers);
            } else {
                list.addAll(headers);
            }
        }
    }
    
    /** Add headers in message headers */
    public final void addHeaders(SipHeader[] headers, boolean top) throws SipException {
        // Same rules as the List variant: empty input returns after change(), and mixed names
        // throw before the map is touched.
        change();
        if (headers.length == 0) { return; }
        String name = headers[0].getNormalizedName();
        for (int i=1;i<headers.length;i++) {
            if (!name.equals(headers[i].getNormalizedName())) {
                throw new SipException("addHeaders with different headers: "+name+" and "+headers[i].getNormalizedName());
            }
        }
        Object savedObject = headersMap.get(name);
        if (savedObject == null) {
            if (headers.length == 1) {
                headersMap.put(name, headers[0]);
            } else {
                ArrayList list = new ArrayList();
                for (int i=0;i<headers.length;i++) {
                    list.add(headers[i]);
                }
                headersMap.put(name, list);
            }
        } else if (savedObject instanceof SipHeader) {
            ArrayList list = new ArrayList();
            if (!top) {
                list.add(savedObject);
            }
            for (int i=0;i<headers.length;i++) {
                list.add(headers[i]);
            }
            if (top) {
                list.add(savedObject);
            }
            headersMap.put(name, list);
        } else {
            List list = (List)savedObject;
            if (top) {
                // Inserting each header at its own increasing index keeps the array's order ahead
                // of the existing ones: [a, b] added to [x] gives [a, b, x].
                for (int i=0;i<headers.length;i++) {
                    list.add(i, headers[i]);
                }
            } else {
                for (int i=0;i<headers.length;i++) {
                    list.add(headers[i]);
                }
            }
        }
    }
    
    /** Set header header to message headers and 'clear' old header by same name */
    public final void setHeader(SipHeader header) throws SipException {
        // Replaces the whole entry for the header's own normalized name, discarding any list held
        // there.
        change();
        headersMap.put(header.getNormalizedName(), header);
    }
    
    /** Set headers values to message and 'clear' old headers by same name */
    public final void setHeaders(SipHeader[] headers) throws SipException {
        // Keyed by the first header's normalized name; the remaining headers' names are not
        // compared. An empty array leaves the map as it was, whereas setHeadersNorm removes the
        // entry.
        change();
        if (headers.length != 0) {
            if (headers.length == 1) {
                headersMap.put(headers[0].getNormalizedName(), headers[0]);
            } else {
                ArrayList list = new ArrayList();
                for (int i=0,size=headers.length;i<size;i++) {
                    list.add(headers[i]);
                }
                headersMap.put(headers[0].getNormalizedName(), list);
            }            
        }        
    }
    
    /**
     * The key comes from the normalizedName argument, not from the headers. Zero headers removes
     * the entry, one is stored bare and more become an ArrayList in array order.
     */
    private void setHeadersNorm(SipHeader[] headers, String normalizedName) throws SipException {
        change();
        if (headers.length == 0) {
            headersMap.remove(normalizedName);
        } else if (headers.length == 1) {
            headersMap.put(normalizedName, headers[0]);
        } else {
            ArrayList list = new ArrayList();
            for (int i=0,size=headers.length;i<size;i++) {
                list.add(headers[i]);
            }
            headersMap.put(normalizedName, list);
        }        
    }

    /** Remove headers with name from message */
    public final void removeHeaders(String name) throws SipException {
        removeHeadersNorm(SipHeader.getNormalizedName(name));
    }
    
    private void removeHeadersNorm(String normalizedName) throws SipException {
        // Drops the whole entry for the name, single or list; an absent name changes nothing in
        // the map.
        change();
        headersMap.remove(normalizedName);
    }
    
    /** Remove top or bottom header with given name */
    public final void removeHeader(String headerName, boolean top) throws SipException {
        removeHeaderNorm(SipHeader.getNormalizedName(headerName), top);
    }
    
    /**
     * The entry is converted and stored in its converted form before one header is dropped. A bare
     * header or a list of at most one removes the key; otherwise the top or bottom element goes:
     * [a, b, c] with top false leaves [a, b].
     */
    private void removeHeaderNorm(String normalizedName, boolean top) throws SipException {
        change();
        Object rawobj = headersMap.get(normalizedName);
        Object obj = SipHeader.convert(normalizedName, rawobj);
        if (rawobj != obj) {
            headersMap.put(normalizedName, obj);
        }
        if (obj != null) {
            if (obj instanceof SipHeader) {
                headersMap.remove(normalizedName);
            } else {
                List list = (ArrayList)obj;
                if (list.size() <= 1) {
                    headersMap.remove(normalizedName);
                } else {
                    list.remove(top ? 0 : list.size()-1);
                }
            }
        }
    }
    
    /** Get parsed header. Return null if this header doesn't exist */
    public final SipHeader getParsedHeader(String name, boolean top) throws SipException {
        // Names SipHeader.getNormalizedNameOrNull does not recognize fall back to a lookup under
        // the lower-cased name with no conversion; recognized names are converted and the
        // converted entry is cached.
        String normalizedName = SipHeader.getNormalizedNameOrNull(name);
        return (normalizedName == null) ?
            getHeaderNorm(name.toLowerCase(), top) :
            (SipHeader)getParsedHeaderNorm(normalizedName, top);
    }
    
    /**
     * The whole entry, single or list, is converted once and written back only when convert
     * returns a new object, so later calls get the converted headers directly. The direct put
     * skips change(), which lets this run on a locked message without invalidating the cached
     * bytes. Returns null when absent.
     */
    private Object getParsedHeaderNorm(String normalizedName, boolean top) throws SipException {
        Object raw = headersMap.get(normalizedName);
        Object object;
        if (raw == null) {
            object = null;
        } else {
            object = SipHeader.convert(normalizedName, raw);
            if (object != raw) {
                headersMap.put(normalizedName, object);
            }
            if (object instanceof ArrayList) {
                ArrayList list = (ArrayList)object;
                object = list.get(top ? 0 : list.size()-1);
            }
        }
        return object;
    }

    /** Get parsed headers */
    public final SipHeader[] getParsedHeaders(String name) throws SipException {        
        SipHeader[] result;
        String normalizedName = SipHeader.getNormalizedNameOrNull(name);
        if (normalizedName == null) {
            result = getHeadersNorm(name.toLowerCase());
        } else {
            SipHeader[] emptyArr = SipHeader.getEmptyArray(normalizedName);
            result = (emptyArr == null) ?
                getHeadersNorm(normalizedName) :
                getParsedHeadersNorm(normalizedName, emptyArr);
        }
        return result;
    }

    /**
     * emptyArr serves as both the empty result and the element-type template: Array.newInstance
     * builds, for example, a Via[2] for two Via headers, so the typed getters' casts succeed. When
     * the header is absent the shared emptyArr instance itself is returned.
     */
    private SipHeader[] getParsedHeadersNorm(String normalizedName, SipHeader[] emptyArr) throws SipException {
        SipHeader[] result;
        Object raw = headersMap.get(normalizedName);
        if (raw == null) {
            result = emptyArr;
        } else {
            Object converted = SipHeader.convert(normalizedName, raw);
            if (converted != raw) {
                headersMap.put(normalizedName, converted);
            }
            if (converted instanceof ArrayList) {
                ArrayList list = (ArrayList)converted;
                Object[] arr = (Object[])Array.newInstance(emptyArr.getClass().getComponentType(), list.size());
                result = (SipHeader[])list.toArray(arr);
            } else {
                Object[] arr = (Object[])Array.newInstance(emptyArr.getClass().getComponentType(), 1);
                arr[0] = converted;
                result = (SipHeader[])arr;
            }
        }
        return result;
    }
    
    /** Parse all SIP headers */
    public final void deepParsing() throws SipException {
        // Each key is converted through getParsedHeaderNorm; passing top true still converts a
        // whole list. Its put replaces the value of an existing key, which HashMap does not treat
        // as a structural change, so this iterator stays valid.
        Iterator itr = headersMap.keySet().iterator();
        while (itr.hasNext()) {
            String key = (String)itr.next();
            getParsedHeaderNorm(key, true);
        }
    }
    

    //////////////////////////////////// Accept-Encoding
    
    /** Set Accept-Encoding value */
    public final void setAcceptEncoding(AcceptEncoding[] ae) throws SipException {
        // Setters of the multi-valued headers go through setHeadersNorm, so an empty array removes
        // the header and the key is always the fixed name, whatever names the passed headers
        // carry.
        setHeadersNorm(ae, "Accept-Encoding");
    }

    /** Get top or bottom Accept-Encoding header */
    public final AcceptEncoding getAcceptEncoding(boolean top) throws SipException {
        // top true returns index 0 of the list, false the last; null when the header is absent.
        return (AcceptEncoding)getParsedHeaderNorm("Accept-Encoding", top);
    }
    
    /** Get all Accept-Encoding headers */
    public final AcceptEncoding[] getAcceptEncodings() throws SipException {
        // The SipHeader.acceptEncoding0 template makes the returned array an AcceptEncoding[], so
        // this cast holds; with no header that template itself comes back.
        return (AcceptEncoding[])getParsedHeadersNorm("Accept-Encoding", SipHeader.acceptEncoding0);
    }
    
    /** Is <code>Accept-Encoding</code> present in message */
    public final boolean hasAcceptEncoding() {
        return hasHeaderNorm("Accept-Encoding");
    }

    /** Remove all Accept-Encoding headers */
    public final void removeAcceptEncodings() throws SipException {
        removeHeadersNorm("Accept-Encoding");
    }

    
    //////////////////////////////////// Accept-Language
    
    /** Set Accept-Language value */
    public final void setAcceptLanguage(AcceptLanguage[] ae) throws SipException {
        setHeadersNorm(ae, "Accept-Language");
    }
    
    /** Get top or bottom Accept-Language header */
    public final AcceptLanguage getAcceptLanguage(boolean top) throws SipException {
        return (AcceptLanguage)getParsedHeaderNorm("Accept-Language", top);
    }

    /** Get all Accept-Language headers */
    public final AcceptLanguage[] getAcceptLanguages() throws SipException {
        return (AcceptLanguage[])getParsedHeadersNorm("Accept-Language", SipHeader.acceptLanguage0);
    }

    /** Is <code>Accept-Language</code> present in message */
    public final boolean hasAcceptLanguage() {
        return hasHeaderNorm("Accept-Language");
    }

    /** Remove all Accept-Language headers */
    public final void removeAcceptLanguage() throws SipException {
        removeHeadersNorm("Accept-Language");
    }
    
    
    //////////////////////////////////// P-Preferred-Identity
 
    /** Set P-Preferred-Identity value */
    public final void setPPreferredIdentity(PPreferredIdentity[] ppi) throws SipException {
        // Same scheme as the sections above: the array setter uses the fixed key, and the getters
        // convert lazily and cache the result.
        setHeadersNorm(ppi, "P-Preferred-Identity");
    }
    
    public final PPreferredIdentity getPPreferredIdentity(boolean top) throws SipException {
        return (PPreferredIdentity)getParsedHeaderNorm("P-Preferred-Identity", top);
    }

    /** Get P-Preferred-Identity headers */
    public final PPreferredIdentity[] getPPreferredIdentities() throws SipException {
        return (PPreferredIdentity[])getParsedHeadersNorm("P-Preferred-Identity", SipHeader.pPreferredIdentity0);
    }

    /** Is <code>P-Preferred-Identity</code> present in message */
    public final boolean hasPPreferredIdentity() {
        return hasHeaderNorm("P-Preferred-Identity");
    }
    
    /** Remove all P-Preferred-Identity headers */
    public final void removePPreferredIdentity() throws SipException {
        removeHeadersNorm("P-Preferred-Identity");
    }    
  
 
     //////////////////////////////////// P-Asserted-Identity
 
    /** Set P-Asserted-Identity value */
    public final void setPAssertedIdentity(PAssertedIdentity[] pai) throws SipException {
        setHeadersNorm(pai, "P-Asserted-Identity");
    }
    
    public final PAssertedIdentity getPAssertedIdentity(boolean top) throws SipException {
        return (PAssertedIdentity)getParsedHeaderNorm("P-Asserted-Identity", top);
    }

    /** Get P-Asserted-Identity headers */
    public final PAssertedIdentity[] getPAssertedIdentities() throws SipException {
        return (PAssertedIdentity[])getParsedHeadersNorm("P-Asserted-Identity", SipHeader.pAssertedIdentity0);
    }

    /** Is <code>P-Asserted-Identity</code> present in message */
    public final boolean hasPAssertedIdentity() {
        return hasHeaderNorm("P-Asserted-Identity");
    }
    
    /** Remove all P-Asserted-Identity headers */
    public final void removePAssertedIdentity() throws SipException {
        removeHeadersNorm("P-Asserted-Identity");
    }    
    
    //////////////////////////////////// Privacy
    
    /** Set Privacy */ 
    public final void setPrivacy(Privacy privacy) throws SipException {
        // setHeader keys by the header's own normalized name while getPrivacy reads the fixed key
        // "Privacy"; the two meet only when these agree. The single-header setters below share
        // this behavior.
        setHeader(privacy);
    }
    
    public final Privacy getPrivacy() throws SipException {
        // Always the top header; any further Privacy headers are reachable only through
        // getParsedHeaders.
        return (Privacy)getParsedHeaderNorm("Privacy", true);
    }
    
    /** Is <code>privacy</code> present in message */
    public final boolean hasPrivacy() {
        return hasHeaderNorm("Privacy");
    }
    
    /** Remove all Privacy headers */
    public final void removePrivacy() throws SipException {
        removeHeadersNorm("Privacy");
    }
    

    //////////////////////////////////// Allow
    
    /** Set Allow value */ 
    public final void setAllow(Allow[] ae) throws SipException {
        setHeadersNorm(ae, "Allow");
    }
    
    public final Allow getAllow(boolean top) throws SipException {
        return (Allow)getParsedHeaderNorm("Allow", top);
    }

    /** Get Allow headers */
    public final Allow[] getAllows() throws SipException {
        return (Allow[])getParsedHeadersNorm("Allow", SipHeader.allow0);
    }

    /** Is <code>allow</code> present in message */
    public final boolean hasAllow() {
        return hasHeaderNorm("Allow");
    }
    
    /** Remove all ALLOW headers */
    public final void removeAllow() throws SipException {
        removeHeadersNorm("Allow");
    }

    
    //////////////////////////////////// Allow-Events
    
    /** Set AllowEvents value */ 
    public final void setAllowEvents(AllowEvents[] ae) throws SipException {
        setHeadersNorm(ae, "Allow-Events");
    }
    
    public final AllowEvents getAllowEvents(boolean top) throws SipException {
        return (AllowEvents)getParsedHeaderNorm("Allow-Events", top);
    }

    /** Get AllowEvents headers */
    public final AllowEvents[] getAllowEvents() throws SipException {
        return (AllowEvents[])getParsedHeadersNorm("Allow-Events", SipHeader.allowEvents0);
    }

    /** Is <code>allow-events</code> present in message */
    public final boolean hasAllowEvents() {
        return hasHeaderNorm("Allow-Events");
    }
    
    /** Remove all allow-events headers */
    public final void removeAllowEvents() throws SipException {
        removeHeadersNorm("Allow-Events");
    }

    //////////////////////////////////// Alert-Info
    
    /** Set AlertInfo value */ 
    public final void setAlertInfo(AlertInfo[] ae) throws SipException {
        setHeadersNorm(ae, "Alert-Info");
    }
    
    public final AlertInfo getAlertInfo(boolean top) throws SipException {
        return (AlertInfo)getParsedHeaderNorm("Alert-Info", top);
    }

    /** Get AlertInfo headers */
    public final AlertInfo[] getAlertInfos() throws SipException {
        return (AlertInfo[])getParsedHeadersNorm("Alert-Info", SipHeader.alertInfo0);
    }

    /** Is <code>alertInfo</code> present in message */
    public final boolean hasAlertInfo() {
        return hasHeaderNorm("Alert-Info");
    }
    
    /** Remove all alert-info headers */
    public final void removeAlertInfo() throws SipException {
        removeHeadersNorm("Alert-Info");
    }

    //////////////////////////////////// Error-Info
    
    /** Set ErrorInfo value */ 
    public final void setErrorInfo(ErrorInfo[] ae) throws SipException {
        setHeadersNorm(ae, "Error-Info");
    }
    
    public final ErrorInfo getErrorInfo(boolean top) throws SipException {
        return (ErrorInfo)getParsedHeaderNorm("Error-Info", top);
    }

    /** Get ErrorInfo headers */
    public final ErrorInfo[] getErrorInfos() throws SipException {
        return (ErrorInfo[])getParsedHeadersNorm("Error-Info", SipHeader.errorInfo0);
    }

    /** Is <code>errorInfo</code> present in message */
    public final boolean hasErrorInfo() {
        return hasHeaderNorm("Error-Info");
    }
    
    /** Remove all error-info headers */
    public final void removeErrorInfo() throws SipException {
        removeHeadersNorm("Error-Info");
    }

    //////////////////////////////////// Call-Info
    
    /** Set CallInfo value */ 
    public final void setCallInfo(CallInfo[] ae) throws SipException {
        setHeadersNorm(ae, "Call-Info");
    }
    
    public final CallInfo getCallInfo(boolean top) throws SipException {
        return (CallInfo)getParsedHeaderNorm("Call-Info", top);
    }

    /** Get CallInfo headers */
    public final CallInfo[] getCallInfos() throws SipException {
        return (CallInfo[])getParsedHeadersNorm("Call-Info", SipHeader.callInfo0);
    }

    /** Is <code>callInfo</code> present in message */
    public final boolean hasCallInfo() {
        return hasHeaderNorm("Call-Info");
    }
    
    /** Remove all call-info headers */
    public final void removeCallInfo() throws SipException {
        removeHeadersNorm("Call-Info");
    }

    //////////////////////////////////// Content-Encoding
    
    /** Set ContentEncoding value */ 
    public final void setContentEncoding(ContentEncoding[] ae) throws SipException {
        setHeadersNorm(ae, "Content-Encoding");
    }
    
    public final ContentEncoding getContentEncoding(boolean top) throws SipException {
        return (ContentEncoding)getParsedHeaderNorm("Content-Encoding", top);
    }

    /** Get ContentEncoding headers */
    public final ContentEncoding[] getContentEncodings() throws SipException {
        return (ContentEncoding[])getParsedHeadersNorm("Content-Encoding", SipHeader.contentEncoding0);
    }

    /** Is <code>contentEncoding</code> present in message */
    public final boolean hasContentEncoding() {
        return hasHeaderNorm("Content-Encoding");
    }
    
    /** Remove all content-encoding headers */
    public final void removeContentEncoding() throws SipException {
        removeHeadersNorm("Content-Encoding");
    }

    //////////////////////////////////// Content-Language
    
    /** Set ContentLanguage value */ 
    public final void setContentLanguage(ContentLanguage[] ae) throws SipException {
        setHeadersNorm(ae, "Content-Language");
    }
    
    public final ContentLanguage getContentLanguage(boolean top) throws SipException {
        return (ContentLanguage)getParsedHeaderNorm("Content-Language", top);
    }

    /** Get ContentLanguage headers */
    public final ContentLanguage[] getContentLanguages() throws SipException {
        return (ContentLanguage[])getParsedHeadersNorm("Content-Language", SipHeader.contentLanguage0);
    }

    /** Is <code>contentLanguage</code> present in message */
    public final boolean hasContentLanguage() {
        return hasHeaderNorm("Content-Language");
    }
    
    /** Remove all content-language headers */
    public final void removeContentLanguage() throws SipException {
        removeHeadersNorm("Content-Language");
    }

    //////////////////////////////////// In-Reply-To
    
    /** Set InReplyTo value */ 
    public final void setInReplyTo(InReplyTo[] ae) throws SipException {
        setHeadersNorm(ae, "In-Reply-To");
    }
    
    public final InReplyTo getInReplyTo(boolean top) throws SipException {
        return (InReplyTo)getParsedHeaderNorm("In-Reply-To", top);
    }

    /** Get InReplyTo headers */
    public final InReplyTo[] getInReplyTos() throws SipException {
        return (InReplyTo[])getParsedHeadersNorm("In-Reply-To", SipHeader.inReplyTo0);
    }
    
    /** Is <code>in-reply-to</code> present in message */
    public final boolean hasInReplyTo() {
        return hasHeaderNorm("In-Reply-To");
    }
    
    /** Remove all in-reply-to headers */
    public final void removeInReplyTo() throws SipException {
        removeHeadersNorm("In-Reply-To");
    }

    
    //////////////////////////////////// Timestamp
    
    /** Set Timestamp */
    public final void setTimeStamp(TimeStamp timestamp) throws SipException {
        // The map key used by the getter and the has and remove methods is "Timestamp", spelled
        // differently from the method names.
        setHeader(timestamp);
    }
    
    /** Get Timestamp or null */ 
    public final TimeStamp getTimeStamp() throws SipException {
        return (TimeStamp)getParsedHeaderNorm("Timestamp", true);
    }
    
    /** Is <code>Timestamp</code> present in message */
    public final boolean hasTimeStamp() {
        return hasHeaderNorm("Timestamp");
    }
    
    /** Remove all Timestamp headers */
    public final void removeTimeStamp() throws SipException {
        removeHeadersNorm("Timestamp");
    }
    
    
    //////////////////////////////////// Retry-After

    /** Set RetryAfter */
    public final void setRetryAfter(RetryAfter retryAfter) throws SipException {
        setHeader(retryAfter);
    }
    
    /** Get RetryAfter or null */ 
    public final RetryAfter getRetryAfter() throws SipException {
        return (RetryAfter)getParsedHeaderNorm("Retry-After", true);
    }
    
    /** Is <code>retry-after</code> present in message */
    public final boolean hasRetryAfter() {
        return hasHeaderNorm("Retry-After");
    }
    
    /** Remove all Retry-After headers */
    public final void removeRetryAfter() throws SipException {
        removeHeadersNorm("Retry-After");
    }


    //////////////////////////////////// Warning

    /** Set Warning */
    public final void setWarning(Warning warning) throws SipException {
        // Replaces every existing Warning with this one; setWarnings below replaces them with an
        // array instead.
        setHeader(warning);
    }
    
    public final void setWarnings(Warning[] warnings) throws SipException {
        setHeadersNorm(warnings, "Warning");
    }
    
    /** Get top or bottom Warning header or null */ 
    public final Warning getWarning(boolean top) throws SipException {
        return (Warning)getParsedHeaderNorm("Warning", top);
    }
    
    /** Get Warning headers */
    public final Warning[] getWarnings() throws SipException {
        return (Warning[])getParsedHeadersNorm("Warning", SipHeader.warning0);
    }
    
    /** Is <code>warning</code> present in message */
    public final boolean hasWarning() {
        return hasHeaderNorm("Warning");
    }
    
    /** Remove all Warning headers */
    public final void removeWarnings() throws SipException {
        removeHeadersNorm("Warning");
    }
    
    //////////////////////////////////// Subject
    
    /** Set Subject */
    public final void setSubject(String subject) throws SipException {
        // Stored as a plain SipHeader body, so getSubject later returns the same text without
        // conversion. The other string-valued headers down to MIME-Version follow this pattern.
        SipHeader sbj = new SipHeader("Subject", subject);
        setHeader(sbj);
    }
    
    /** Is <code>Subject</code> present in message */
    public final boolean hasSubject() {
        return hasHeaderNorm("Subject");
    }
    
    /** Get subject or null if not exist */
    public final String getSubject() {
        // Reads the raw body of the top header only, so nothing is converted or cached.
        SipHeader header = getHeaderNorm("Subject", true);
        return header == null ? null : header.getBody();
    }
    
    /** Remove all Subject headers */
    public final void removeSubject() throws SipException {
        removeHeadersNorm("Subject");
    }
    
    //////////////////////////////////// Organization
    
    /** Set Organization */
    public final void setOrganization(String organization) throws SipException {
        SipHeader org = new SipHeader("Organization", organization);
        setHeader(org);
    }
    
    /** Is <code>Organization</code> present in message */
    public final boolean hasOrganization() {
        return hasHeaderNorm("Organization");
    }
    
    /** Get Organization or null if not exist */
    public final String getOrganization() {
        SipHeader header = getHeaderNorm("Organization", true);
        return header == null ? null : header.getBody();
    }
    
    /** Remove all Organization headers */
    public final void removeOrganization() throws SipException {
        removeHeadersNorm("Organization");
    }
    
    //////////////////////////////////// User-Agent
    
    /** Set UserAgent */
    public final void setUserAgent(String userAgent) throws SipException {
        SipHeader ua = new SipHeader("User-Agent", userAgent);
        setHeader(ua);
    }
    
    /** Is <code>UserAgent</code> present in message */
    public final boolean hasUserAgent() {
        return hasHeaderNorm("User-Agent");
    }
    
    /** Get UserAgent or null if not exist */
    public final String getUserAgent() {
        SipHeader header = getHeaderNorm("User-Agent", true);
        return header == null ? null : header.getBody();
    }
    
    /** Remove all UserAgent headers */
    public final void removeUserAgent() throws SipException {
        removeHeadersNorm("User-Agent");
    }
    
    //////////////////////////////////// Server
    
    /** Set Server header */
    public final void setServer(String server) throws SipException {
        SipHeader srv = new SipHeader("Server", server);
        setHeader(srv);
    }
    
    /** Is <code>ServerHeader</code> present in message */
    public final boolean hasServer() {
        return hasHeaderNorm("Server");
    }
    
    /** Get Server header or null if not exist */
    public final String getServer() {
        SipHeader header = getHeaderNorm("Server", true);
        return header == null ? null : header.getBody();
    }
    
    /** Remove all Server headers */
    public final void removeServer() throws SipException {
        removeHeadersNorm("Server");
    }
    
    //////////////////////////////////// Priority
    
    /** Set Priority */
    public final void setPriority(String priority) throws SipException {
        SipHeader pr = new SipHeader("Priority", priority);
        setHeader(pr);
    }
    
    /** Is <code>Priority</code> present in message */
    public final boolean hasPriority() {
        return hasHeaderNorm("Priority");
    }
    
    /** Get Priority or null if not exist */
    public final String getPriority() {
        SipHeader header = getHeaderNorm("Priority", true);
        return header == null ? null : header.getBody();
    }
    
    /** Remove all Priority headers */
    public final void removePriority() throws SipException {
        removeHeadersNorm("Priority");
    }

    //////////////////////////////////// MIME-Version
    
    /** Set Mime-Version */
    public final void setMimeVersion(String mimeVersion) throws SipException {
        SipHeader mv = new SipHeader("MIME-Version", mimeVersion);
        setHeader(mv);
    }
    
    /** Is <code>Mime-Version</code> present in message */
    public final boolean hasMimeVersion() {
        return hasHeaderNorm("MIME-Version");
    }
    
    /** Get Mime-Version or null if not exist */
    public final String getMimeVersion() {
        SipHeader header = getHeaderNorm("MIME-Version", true);
        return header == null ? null : header.getBody();
    }
    
    /** Remove all Mime-Version headers */
    public final void removeMimeVersion() throws SipException {
        removeHeadersNorm("MIME-Version");
    }    
    
    //////////////////////////////////// Contact
    
    /** Set Contact header value */
    public final void setContact(Contact contact) throws SipException {
        // Replaces all Contact headers with this one; use setContacts to store several.
        setHeader(contact);
    }

    public final void setContacts(Contact[] contact) throws SipException {
        setHeadersNorm(contact, "Contact");
    }
    
    /** Get Contact header */
    public final Contact getContact(boolean top) throws SipException {
        return (Contact)getParsedHeaderNorm("Contact", top);
    }

    /** Get Contact headers */
    public final Contact[] getContacts() throws SipException {
        return (Contact[])getParsedHeadersNorm("Contact", SipHeader.contact0);
    }

    /** Is <code>contact</code> present in message */
    public final boolean hasContact() {
        return hasHeaderNorm("Contact");
    }
    
    /** Remove all contact headers */
    public final void removeContacts() throws SipException {
        removeHeadersNorm("Contact");
    }
    
    //////////////////////////////////// Diversion
    
    /** Set Diversion header value */
    public final void setDiversions(Diversion[] diversion) throws SipException {
        setHeadersNorm(diversion, "Diversion");
    }
    
    /** Get Diversion */
    public final Diversion getDiversion(boolean top) throws SipException {
        return (Diversion)getParsedHeaderNorm("Diversion", top);
    }

    /** Get Diversion */
    public final Diversion[] getDiversions() throws SipException {
        return (Diversion[])getParsedHeadersNorm("Diversion", SipHeader.diversion0);
    }
    
    /** Is <code>diversion</code> present in message */
    public final boolean hasDiversion() {
        return hasHeaderNorm("Diversion");
    }
    
    /** Remove all diversion headers */
    public final void removeDiversions() throws SipException {
        removeHeadersNorm("Diversion");
    }
    
    //////////////////////////////////// Accept
    
    /** Set Accept header value */
    public final void setAccepts(Accept[] accept) throws SipException {
        setHeadersNorm(accept, "Accept");
    }
    
    /** Get Accept */
    public final Accept getAccept(boolean top) throws SipException {
        return (Accept)getParsedHeaderNorm("Accept", top);
    }
    
    public final Accept[] getAccepts() throws SipException {
        return (Accept[])getParsedHeadersNorm("Accept", SipHeader.accept0);
    }

    /** Is <code>accept</code> present in message */
    public final boolean hasAccept() {
        return hasHeaderNorm("Accept");
    }
    
    /** Remove all accept headers */
    public final void removeAccepts() throws SipException {
        removeHeadersNorm("Accept");
    }
    
    //////////////////////////////////// Content-Disposition
    
    /** Set Content-Disposition header value */
    public final void setContentDisposition(ContentDisposition[] cd) throws SipException {
        setHeadersNorm(cd, "Content-Disposition");
    }
    
    /** Get Content-Disposition */
    public final ContentDisposition getContentDisposition(boolean top) throws SipException {
        return (ContentDisposition)getParsedHeaderNorm("Content-Disposition", top);
    }
    
    public final ContentDisposition[] getContentDispositions() throws SipException {
        return (ContentDisposition[])getParsedHeadersNorm("Content-Disposition", SipHeader.contentDisposition0);
    }

    /** Is <code>contentDisposition</code> present in message */
    public final boolean hasContentDisposition() {
        return hasHeaderNorm("Content-Disposition");
    }
    
    /** Remove all content-disposition headers */
    public final void removeContentDisposition() throws SipException {
        removeHeadersNorm("Content-Disposition");
    }


    //////////////////////////////////// Via
    
    /** Set via header value */
    public final void setVia(Via via) throws SipException {
        setHeader(via);
    }
    
    /** Set via header value */
    public final void setVias(Via[] via) throws SipException {
        setHeadersNorm(via, "Via");
    }
    
    /** Get Via header */
    public final Via getVia(boolean top) throws SipException {
        // top true gives the first Via in the list, the one regenerate writes first.
        return (Via)getParsedHeaderNorm("Via", top);
    }
    
    public final Via[] getVias() throws SipException {
        return (Via[])getParsedHeadersNorm("Via", SipHeader.via0);
    }

    /** Is <code>via</code> present in message */
    public final boolean hasVia() {
        return hasHeaderNorm("Via");
    }
    
    /** Remove all via headers */
    public final void removeVias() throws SipException {
        removeHeadersNorm("Via");
    }
        
    //////////////////////////////////// History-Info
    
    /** Set history-info header value */ 
    public final void setHistoryInfo(HistoryInfo hi) throws SipException {
        setHeader(hi);
    }
    
    public final void setHistoryInfos(HistoryInfo[] hi) throws SipException {
        setHeadersNorm(hi, "History-Info");
    }
    
    /** Get history-info header */
    public final HistoryInfo getHistoryInfo(boolean top) throws SipException {
        return (HistoryInfo)getParsedHeaderNorm("History-Info", top);
    }

    /** Get history-info headers */
    public final HistoryInfo[] getHistoryInfos() throws SipException {
        return (HistoryInfo[])getParsedHeadersNorm("History-Info", SipHeader.historyInfo0);
    }

    /** Is history-info header present in message */
    public final boolean hasHistoryInfo() {
        return hasHeaderNorm("History-Info");
    }
    
    /** Remove all history-info headers */
    public final void removeHistoryInfo() throws SipException {
        removeHeadersNorm("History-Info");
    }
    
    //////////////////////////////////// Date
    
    /** Set SipDate header value */
    public final void setDate(SipDate date) throws SipException {
        setHeader(date);
    }
    
    /** Get SipDate header or null */
    public final SipDate getDate() throws SipException {
        return (SipDate)getParsedHeaderNorm("Date", true);
    }
    
    /** Is <code>date</code> header present in message */
    public final boolean hasDate() {
        return hasHeaderNorm("Date");
    }
    
    /** Remove date header (all) */
    public final void removeDate() throws SipException {
        removeHeadersNorm("Date");
    }
        
    //////////////////////////////////// Route
    
    /** Set Route header value */
    public final void setRoute(Route route) throws SipException {
        setHeader(route);
    }
    
    /** Set Route headers value */
    public final void setRoutes(Route[] routes) throws SipException {
        setHeadersNorm(routes, "Route");
    }
    
    /** Get Route header */
    public final Route getRoute(boolean top) throws SipException {
        return (Route)getParsedHeaderNorm("Route", top);
    }
    
    /** Get Route headers */
    public final Route[] getRoutes() throws SipException {
        return (Route[])getParsedHeadersNorm("Route", SipHeader.route0);
    }

    /** Is <kbd>route</kbd> header present in message */
    public final boolean hasRoute() {
        return hasHeaderNorm("Route");
    }
    
    /** Remove all route headers */
    public final void removeRoutes() throws SipException {
        removeHeadersNorm("Route");
    }
    
    //////////////////////////////////// Record-Route
    
    /** Set Record-Route header value */
    public final void setRecordRoute(RecordRoute rr) throws SipException {
        setHeader(rr);
    }
    
    /** Set Record-Route headers value */
    public final void setRecordRoutes(RecordRoute[] rrs) throws SipException {
        setHeadersNorm(rrs, "Record-Route");
    }

    /** Get Record-Route header */
    public final RecordRoute getRecordRoute(boolean top) throws SipException {
        return (RecordRoute)getParsedHeaderNorm("Record-Route", top);
    }
    
    public final RecordRoute[] getRecordRoutes() throws SipException {
        return (RecordRoute[])getParsedHeadersNorm("Record-Route", SipHeader.recordRoute0);
    }
    
    /** Is <kbd>RecordRoute</kbd> header present in message */
    public final boolean hasRecordRoute() {
        return hasHeaderNorm("Record-Route");
    }
    
    /** Remove all Record-Route headers */
    public final void removeRecordRoutes() throws SipException {
        removeHeadersNorm("Record-Route");
    }
    
    //////////////////////////////////// Call-ID
    
    /** Set CallIdHeader */
    public final void setCallId(String callId) throws SipException {
        // Call-ID is kept as a raw string header; there is no typed Call-ID object here.
        setHeader(new SipHeader("Call-ID", callId));
    }
    
    /** Get call-id or null if not exist */
    public final String getCallId() {
        // Returns the top header's raw body; messageCheck treats a null result as a missing
        // Call-ID.
        SipHeader header = getHeaderNorm("Call-ID", true);
        return header == null ? null : header.getBody();
    }
    
    //////////////////////////////////// Content-Length
    
    /** 
     * Add 'Content-Length: 0' header to the message if not exist.
     * The message is unlocked before the header is added.
     */
    public final void forceContentLength() throws SipException {
        // When the header is missing, the unlock is not undone afterwards, so a locked message
        // comes out unlocked; when it is present, nothing changes, lock state included. writeTo
        // calls this before every write.
        if (! hasContentLength()) {
            unlock();
            setContentLength(0);
        }
    }
    
    /** Set Content-Length header value */
    public final void setContentLength(int contentLength) throws SipException {
        // Stored as the decimal string of the value: setContentLength(120) stores "120".
        if (contentLength < 0) {
            throw new SipException("Negative Content-Length: "+contentLength);
        }
        setHeader(new SipHeader("Content-Length", String.valueOf(contentLength)));
    }

    /**
     * Get 'ContentLength' header value or 0 as default.
     * @throws SipException If 'Content-Length' header contains invalid value
     */
    public final int getContentLength() throws SipException {
        // An absent header reads as 0. Otherwise the body is trimmed and parsed: " 42 " gives 42,
        // while "-1" or "abc" ends in SipException "Illegal Content-Length: ..." carrying the
        // trimmed text.
        int n;
        SipHeader header = getHeaderNorm("Content-Length", true);
        if (header == null) {
            n = 0;
        } else {
            String value = null;
            try {
                value = header.getBody().trim();
                n = Integer.parseInt(value);
                if (n < 0) {
                    throw new NumberFormatException("negative value");
                }
            } catch (NumberFormatException e) {
                throw new SipException("Illegal Content-Length: "+value);
            }
        }
        return n;
    }

    public final boolean hasContentLength() {
        return hasHeaderNorm("Content-Length");
    }

    //////////////////////////////////// Content-Type
    
    /** Set Content-Type header value */
    public final void setContentType(ContentType contentType) throws SipException {
        setHeader(contentType);
    }

    /**
     * Converted lazily like other typed headers; setBody with a content-type string fills this
     * header.
     */
    public final ContentType getContentType() throws SipException {
        return (ContentType)getParsedHeaderNorm("Content-Type", true);
    }

    /** Is <code>Content-Type</code> present in message */
    public final boolean hasContentType() {
        return hasHeaderNorm("Content-Type");
    }
    
    /** Remove Content-Type header (all) */
    public final void removeContentType() throws SipException {
        removeHeadersNorm("Content-Type");
    }
    
    //////////////////////////////////// CSeq
    
    public final boolean hasCSeq() {
        return hasHeaderNorm("CSeq");
    }
    
    public final void setCSeq(CSeq cseq) throws SipException {
        setHeader(cseq);
    }

    public final CSeq getCSeq() throws SipException {
        // Always the top CSeq; messageCheck compares its method with the request line.
        return (CSeq)getParsedHeaderNorm("CSeq", true);
    }

    //////////////////////////////////// From

    public final void setFrom(From from) throws SipException {
        setHeader(from);
    }
    
    public final From getFrom() throws SipException {
        // From and To are read from the top entry only, and regenerate treats both as mandatory.
        return (From)getParsedHeaderNorm("From", true);
    }
    
    //////////////////////////////////// To
    
    public final void setTo(To to) throws SipException {
        setHeader(to);
    }
    
    public final To getTo() throws SipException {
        return (To)getParsedHeaderNorm("To", true);
    }
    
    //////////////////////////////////// Expires
    
    public final void setExpires(Expires expires) throws SipException {
        setHeader(expires);
    }
    
    public final Expires getExpires() throws SipException {
        return (Expires)getParsedHeaderNorm("Expires", true);
    }
    
    public final boolean hasExpires() {
        return hasHeaderNorm("Expires");
    }

    //////////////////////////////////// MinExpires
    
    public final void setMinExpires(MinExpires minExpires) throws SipException {
        setHeader(minExpires);
    }
    
    public final MinExpires getMinExpires() throws SipException {
        return (MinExpires)getParsedHeaderNorm("Min-Expires", true);
    }
    
    public final boolean hasMinExpires() {
        return hasHeaderNorm("Min-Expires");
    }

    //////////////////////////////////// Authorization
    
    public final void setAuthorization(Authorization authorization) throws SipException {
        setHeader(authorization);
    }
    
    public final void setAuthorizations(Authorization[] authorizations) throws SipException {
        setHeadersNorm(authorizations, "Authorization");
    }
    
    public final Authorization getAuthorization(boolean top) throws SipException {
        // The top or bottom Authorization is chosen the same way as for the other multi-valued
        // headers.
        return (Authorization)getParsedHeaderNorm("Authorization", top);
    }

    public final Authorization[] getAuthorizations() throws SipException {
        return (Authorization[])getParsedHeadersNorm("Authorization", SipHeader.authorization0);
    }

    /** Is <code>authorization</code> present in message */
    public final boolean hasAuthorization() {
        return hasHeaderNorm("Authorization");
    }
    
    /** Remove all authorization headers */
    public final void removeAuthorizations() throws SipException {
        removeHeadersNorm("Authorization");
    }
    
    //////////////////////////////////// ProxyAuthorization
    
    public final void setProxyAuthorization(ProxyAuthorization proxyAuthorization) throws SipException {
        setHeader(proxyAuthorization);
    }
    
    public final void setProxyAuthorizations(ProxyAuthorization[] proxyAuthorizations) throws SipException {
        setHeadersNorm(proxyAuthorizations, "Proxy-Authorization");
    }
    
    public final ProxyAuthorization getProxyAuthorization(boolean top) throws SipException {
        return (ProxyAuthorization)getParsedHeaderNorm("Proxy-Authorization", top);
    }

    public final ProxyAuthorization[] getProxyAuthorizations() throws SipException {
        return (ProxyAuthorization[])getParsedHeadersNorm(
            "Proxy-Authorization", SipHeader.proxyAuthorization0
        );
    }

    /** Is <code>proxyAuthorization</code> present in message */
    public final boolean hasProxyAuthorization() {
        return hasHeaderNorm("Proxy-Authorization");
    }
    
    /** Remove all proxyAuthorization headers */
    public final void removeProxyAuthorizations() throws SipException {
        removeHeadersNorm("Proxy-Authorization");
    }
    
    //////////////////////////////////// MaxForwards
        
    public final void setMaxForwards(MaxForwards maxForwards) throws SipException {
        setHeader(maxForwards);
    }

    public final MaxForwards getMaxForwards() throws SipException {
        return (MaxForwards)getParsedHeaderNorm("Max-Forwards", true);
    }

    /** Is <code>MaxForwards</code> present in message */
    public final boolean hasMaxForwards() {
        return hasHeaderNorm("Max-Forwards");
    }
    
    /** Remove all MaxForwards headers */
    public final void removeMaxForwards() throws SipException {
        removeHeadersNorm("Max-Forwards");
    }

    //////////////////////////////////// Require
    
    public final void setRequire(Require require) throws SipException {
        setHeader(require);
    }
    
    public final void setRequires(Require[] require) throws SipException {
        setHeadersNorm(require, "Require");
    }
    
    /**
     * Require has only an array getter; an absent header yields the empty template from
     * SipHeader.require0.
     */
    public final Require[] getRequires() throws SipException {
        return (Require[])getParsedHeadersNorm("Require", SipHeader.require0);
    }

    /** Is <kbd>require</kbd> header present in message */
    public final boolean hasRequire() {
        return hasHeaderNorm("Require");
    }
    
    /** Remove all Require headers */
    public final void removeRequire() throws SipException {
        removeHeadersNorm("Require");
    }

    //////////////////////////////////// ProxyRequire
    
    public final void setProxyRequire(ProxyRequire proxyRequire) throws SipException {
        setHeader(proxyRequire);
    }

    public final void setProxyRequires(ProxyRequire[] proxyRequire) throws SipException {
        setHeadersNorm(proxyRequire, "Proxy-Require");
    }

    public final ProxyRequire[] getProxyRequires() throws SipException {
        return (ProxyRequire[])getParsedHeadersNorm("Proxy-Require", SipHeader.proxyRequire0);
    }
    
    /** Is <code>ProxyRequire</code> present in message */
    public final boolean hasProxyRequire() {
        return hasHeaderNorm("Proxy-Require");
    }
    
    /** Remove all ProxyRequire headers */
    public final void removeProxyRequire() throws SipException {
        removeHeadersNorm("Proxy-Require");
    }

    //////////////////////////////////// WWWAuthenticate

    public final void setWWWAuthenticate(WWWAuthenticate wa) throws SipException {
        setHeader(wa);
    }
    
    public final void setWWWAuthenticates(WWWAuthenticate[] was) throws SipException {
        setHeadersNorm(was, "WWW-Authenticate");
    }
    
    public final WWWAuthenticate getWWWAuthenticate(boolean top) throws SipException {
        return (WWWAuthenticate)getParsedHeaderNorm("WWW-Authenticate", top);
    }

    public final WWWAuthenticate[] getWWWAuthenticates() throws SipException {
        return (WWWAuthenticate[])getParsedHeadersNorm("WWW-Authenticate", SipHeader.wwwAuthenticate0);
    }

    /** Is <code>WWWAuthenticate</code> present in message */
    public final boolean hasWWWAuthenticate() {
        return hasHeaderNorm("WWW-Authenticate");
    }
    
    /** Remove all WWWAuthenticate headers */
    public final void removeWWWAuthenticates() throws SipException {
        removeHeadersNorm("WWW-Authenticate");
    }
    
    //////////////////////////////////// ProxyAuthenticate
    
    public final void setProxyAuthenticate(ProxyAuthenticate pa) throws SipException {
        setHeader(pa);
    }
    
    public final void setProxyAuthenticates(ProxyAuthenticate[] pas) throws SipException {
        setHeadersNorm(pas, "Proxy-Authenticate");
    }
    
    public final ProxyAuthenticate getProxyAuthenticate(boolean top) throws SipException {
        return (ProxyAuthenticate)getParsedHeaderNorm("Proxy-Authenticate", top);
    }

    public final ProxyAuthenticate[] getProxyAuthenticates() throws SipException {
        return (ProxyAuthenticate[])getParsedHeadersNorm(
            "Proxy-Authenticate", SipHeader.proxyAuthenticate0
        );
    }

    /** Is <code>ProxyAuthenticate</code> present in message */
    public final boolean hasProxyAuthenticate() {
        return hasHeaderNorm("Proxy-Authenticate");
    }
    
    /** Remove all ProxyAuthenticate headers */
    public final void removeProxyAuthenticates() throws SipException {
        removeHeadersNorm("Proxy-Authenticate");
    }
    
    //////////////////////////////////// Unsupported
    
    public final void setUnsupported(Unsupported[] unsupported) throws SipException {
        setHeadersNorm(unsupported, "Unsupported");
    }
    
    public final Unsupported[] getUnsupported() throws SipException {
        return (Unsupported[])getParsedHeadersNorm("Unsupported", SipHeader.unsupported0);
    }

    /** Is <code>Unsupported</code> present in message */
    public final boolean hasUnsupported() {
        return hasHeaderNorm("Unsupported");
    }
    
    /** Remove all Unsupported headers */
    public final void removeUnsupported() throws SipException {
        removeHeadersNorm("Unsupported");
    }

    //////////////////////////////////// Supported

    public final void setSupported(Supported[] supported) throws SipException {
        setHeadersNorm(supported, "Supported");
    }
    
    public final Supported[] getSupported() throws SipException {
        return (Supported[])getParsedHeadersNorm("Supported", SipHeader.supported0);
    }
    
    /** Is <code>Supported</code> present in message */
    public final boolean hasSupported() {
        return hasHeaderNorm("Supported");
    }
    
    /** Remove all Supported headers */
    public final void removeSupported() throws SipException {
        removeHeadersNorm("Supported");
    }

    //////////////////////////////////// Refer-To

    public final void setReferTo(ReferTo referTo) throws SipException {
        setHeader(referTo);
    }
    
    public final void setReferTos(ReferTo[] referTo) throws SipException {
        setHeadersNorm(referTo, "Refer-To");
    }
    
    public final ReferTo getReferTo(boolean top) throws SipException {
        return (ReferTo)getParsedHeaderNorm("Refer-To", top);
    }

    /**
     * This overload returns every Refer-To, while getReferTo(boolean) returns just one end of the
     * list.
     */
    public final ReferTo[] getReferTo() throws SipException {
        return (ReferTo[])getParsedHeadersNorm("Refer-To", SipHeader.referTo0);
    }

    /** Is <code>ReferTo</code> present in message */
    public final boolean hasReferTo() {
        return hasHeaderNorm("Refer-To");
    }
    
    /** Remove all ReferTo headers */
    public final void removeReferTo() throws SipException {
        removeHeadersNorm("Refer-To");
    }

    //////////////////////////////////// Referred-By

    public final void setReferredBy(ReferredBy referredBy) throws SipException {
        setHeader(referredBy);
    }
    
    public final ReferredBy getReferredBy() throws SipException {
        return (ReferredBy)getParsedHeaderNorm("Referred-By", true);
    }
    
    /** Is <code>ReferredBy</code> present in message */
    public final boolean hasReferredBy() {
        return hasHeaderNorm("Referred-By");
    }
    
    /** Remove all ReferredBy headers */
    public final void removeReferredBy() throws SipException {
        removeHeadersNorm("Referred-By");
    }

    //////////////////////////////////// Replaces

    public final void setReplaces(Replaces replaces) throws SipException {
        setHeader(replaces);
    }
    
    public final Replaces getReplaces() throws SipException {
        return (Replaces)getParsedHeaderNorm("Replaces", true);
    }
    
    /** Is <code>Replaces</code> present in message */
    public final boolean hasReplaces() {
        return hasHeaderNorm("Replaces");
    }
    
    /** Remove all Replaces headers */
    public final void removeReplaces() throws SipException {
        removeHeadersNorm("Replaces");
    }

    //////////////////////////////////// Event
    
    public final void setEvent(Event event) throws SipException {
        setHeader(event);
    }
    
    public final void setEvents(Event[] events) throws SipException {
        setHeadersNorm(events, "Event");
    }
    
    public final Event getEvent(boolean top) throws SipException {
        // With several Event headers, top selects index 0 and otherwise the last.
        return (Event)getParsedHeaderNorm("Event", top);
    }

    public final Event[] getEvents() throws SipException {
        return (Event[])getParsedHeadersNorm("Event", SipHeader.event0);
    }

    /** Is <code>Event</code> present in message */
    public final boolean hasEvent() {
        return hasHeaderNorm("Event");
    }
    
    /** Remove all Event headers */
    public final void removeEvents() throws SipException {
        removeHeadersNorm("Event");
    }
    
    //////////////////////////////////// Reason

    public final void setReason(Reason reason) throws SipException {
        setHeader(reason);
    }
    
    public final void setReasons(Reason[] reasons) throws SipException {
        setHeadersNorm(reasons, "Reason");
    }
    
    public final Reason getReason(boolean top) throws SipException {
        return (Reason)getParsedHeaderNorm("Reason", top);
    }
    
    public final Reason[] getReasons() throws SipException {
        return (Reason[])getParsedHeadersNorm("Reason", SipHeader.reason0);
    }

    /** Is <code>Reason</code> present in message */
    public final boolean hasReason() {
        return hasHeaderNorm("Reason");
    }
    
    /** Remove all Reason headers */
    public final void removeReasons() throws SipException {
        removeHeadersNorm("Reason");
    }


    //////////////////////////////////// RSeq

    public final boolean hasRSeq() {
        return hasHeaderNorm("RSeq");
    }
    
    public final void setRSeq(RSeq rseq) throws SipException {
        setHeader(rseq);
    }

    public final RSeq getRSeq() throws SipException {
        return (RSeq)getParsedHeaderNorm("RSeq", true);
    }
    
    public final void removeRSeq() throws SipException {
        removeHeadersNorm("RSeq");
    }
    
    //////////////////////////////////// RAck

    public final boolean hasRAck() {
        return hasHeaderNorm("RAck");
    }
    
    public final void setRAck(RAck rack) throws SipException {
        setHeader(rack);
    }

    public final RAck getRAck() throws SipException {
        return (RAck)getParsedHeaderNorm("RAck", true);
    }
    
    public final void removeRAck() throws SipException {
        removeHeadersNorm("RAck");
    }
    
    //////////////////////////////////// Subscription-State

    public final boolean hasSubscriptionState() {
        return hasHeaderNorm("Subscription-State");
    }
    
    public final void setSubscriptionState(SubscriptionState ss) throws SipException {
        setHeader(ss);
    }

    public final SubscriptionState getSubscriptionState() throws SipException {
        return (SubscriptionState)getParsedHeaderNorm("Subscription-State", true);
    }

    public final void removeSubscriptionState() throws SipException {
        removeHeadersNorm("Subscription-State");
    }

    //////////////////////////////////// Session-Expires

    public final boolean hasSessionExpires() {
        return hasHeaderNorm("Session-Expires");
    }
    
    public final void setSessionExpires(SessionExpires se) throws SipException {
        setHeader(se);
    }

    public final SessionExpires getSessionExpires() throws SipException {
        return (SessionExpires)getParsedHeaderNorm("Session-Expires", true);
    }

    public final void removeSessionExpires() throws SipException {
        removeHeadersNorm("Session-Expires");
    }

    //////////////////////////////////// Min-SE

    public final boolean hasMinSE() {
        return hasHeaderNorm("Min-SE");
    }
    
    public final void setMinSE(MinSE minSE) throws SipException {
        setHeader(minSE);
    }

    public final MinSE getMinSE() throws SipException {
        return (MinSE)getParsedHeaderNorm("Min-SE", true);
    }

    public final void removeMinSE() throws SipException {
        removeHeadersNorm("Min-SE");
    }

    //////////////////////////////////// Accept-Contact
    
    public final void setAcceptContact(AcceptContact acceptContact) throws SipException {
        setHeader(acceptContact);
    }
    
    public final void setAcceptContacts(AcceptContact[] acceptContacts) throws SipException {
        setHeadersNorm(acceptContacts, "Accept-Contact");
    }
    
    public final AcceptContact getAcceptContact(boolean top) throws SipException {
        return (AcceptContact)getParsedHeaderNorm("Accept-Contact", top);
    }

    public final AcceptContact[] getAcceptContacts() throws SipException {
        return (AcceptContact[])getParsedHeadersNorm("Accept-Contact", SipHeader.acceptContact0);
    }

    /** Is <code>AcceptContact</code> present in message */
    public final boolean hasAcceptContact() {
        return hasHeaderNorm("Accept-Contact");
    }
    
    /** Remove all AcceptContact headers */
    public final void removeAcceptContacts() throws SipException {
        removeHeadersNorm("Accept-Contact");
    }

    //////////////////////////////////// Reject-Contact
    
    public final void setRejectContact(RejectContact rejectContact) throws SipException {
        setHeader(rejectContact);
    }
    
    public final void setRejectContacts(RejectContact[] rejectContacts) throws SipException {
        setHeadersNorm(rejectContacts, "Reject-Contact");
    }
    
    public final RejectContact getRejectContact(boolean top) throws SipException {
        return (RejectContact)getParsedHeaderNorm("Reject-Contact", top);
    }

    public final RejectContact[] getRejectContacts() throws SipException {
        return (RejectContact[])getParsedHeadersNorm("Reject-Contact", SipHeader.rejectContact0);
    }

    /** Is <code>RejectContact</code> present in message */
    public final boolean hasRejectContact() {
        return hasHeaderNorm("Reject-Contact");
    }
    
    /** Remove all RejectContact headers */
    public final void removeRejectContacts() throws SipException {
        removeHeadersNorm("Reject-Contact");
    }

    //////////////////////////////////// Request-Disposition
    
    public final void setRequestDisposition(RequestDisposition requestDisposition) throws SipException {
        setHeader(requestDisposition);
    }
    
    public final void setRequestDispositions(RequestDisposition[] requestDispositions) throws SipException {
        setHeadersNorm(requestDispositions, "Request-Disposition");
    }
    
    public final RequestDisposition getRequestDisposition(boolean top) throws SipException {
        return (RequestDisposition)getParsedHeaderNorm("Request-Disposition", top);
    }

    public final RequestDisposition[] getRequestDispositions() throws SipException {
        return (RequestDisposition[])getParsedHeadersNorm("Request-Disposition", SipHeader.requestDisposition0);
    }

    /** Is <code>RequestDisposition</code> present in message */
    public final boolean hasRequestDisposition() {
        return hasHeaderNorm("Request-Disposition");
    }
    
    /** Remove all RequestDisposition headers */
    public final void removeRequestDispositions() throws SipException {
        removeHeadersNorm("Request-Disposition");
    }
    
    
    //////////////////////////////////// Message output
    
    public final void writeTo(OutputStream os) throws SipException, IOException {
        // Forcing Content-Length first marks the message changed when it adds the header, so the
        // following regenerateIfNeed rebuilds with it included before the cached bytes are
        // written.
        forceContentLength();
        regenerateIfNeed();
        resultBuffer.writeTo(os);
    }

    public final byte[] getMessageAsBytesInternalBuffer() throws SipException {
        // Rebuilds if needed and returns what resultBuffer.buffer() gives; createSipHeader reads
        // buffer() bounded by size(), so pair this with getMessageLength to know how many bytes
        // count.
        regenerateIfNeed();
        return resultBuffer.buffer();
    }

    /** Get length of message result buffer */
    public final int getMessageLength() throws SipException {
        regenerateIfNeed();
        return resultBuffer.size();
    }

    /** Get copy of message buffer */
    public final byte[] getMessageAsBytes() throws SipException {        
        // Unlike writeTo, this does not force Content-Length, so a message without that header
        // serializes without it.
        regenerateIfNeed();
        return resultBuffer.getTrimArray();
    }
    
    /** 
     * Create readable message string.
     * This method does not throw any exceptions
     */
    @Override
    public final String toString() {
        String text;
        try {
            // Any Throwable, including the SipException for a missing To, From, Call-ID or CSeq,
            // turns into the exception's own text as the result.
            regenerateIfNeed();
            text = resultBuffer.readUTF8(0, resultBuffer.size());
        } catch (Throwable e) {
            text = e.toString();
        }
        return text;
    }

    /**
     * A null entry writes nothing. With concatenate, a list becomes one line under the first
     * header's name with bodies joined by a comma and no space: Route [<sip:a>, <sip:b>] becomes
     * "Route: <sip:a>,<sip:b>" plus CRLF. Otherwise each header gets its own line in list order.
     */
    private void writeHeader(Object headerOrArrayList, boolean concatenate) {
        if (headerOrArrayList != null) {
            if (headerOrArrayList instanceof SipHeader) {
                SipHeader h = (SipHeader)headerOrArrayList;
                resultBuffer.writeUTF8(h.getName());
                resultBuffer.write(COLON);
                resultBuffer.writeUTF8(h.getBody());
                resultBuffer.write(CRLF);
            } else {
                List list = (List)headerOrArrayList;
                if (concatenate) {
                    SipHeader h = (SipHeader)list.get(0);
                    resultBuffer.writeUTF8(h.getName());
                    resultBuffer.write(COLON);
                    int n = list.size();
                    for (int i=0;i<n;i++) {
                        SipHeader h1 = (SipHeader)list.get(i);
                        resultBuffer.writeUTF8(h1.getBody());
                        if (i != n-1) { 
                            resultBuffer.write(',');
                        }
                    }
                    resultBuffer.write(CRLF);
                } else {
                    int n = list.size();
                    for (int i=0;i<n;i++) {
                        SipHeader h = (SipHeader)list.get(i);
                        resultBuffer.writeUTF8(h.getName());
                        resultBuffer.write(COLON);
                        resultBuffer.writeUTF8(h.getBody());
                        resultBuffer.write(CRLF);
                    }
                }
            }
        }
    }

    public final void regenerateIfNeed() throws SipException {
        // Rebuilds when no cache exists or a mutator ran since the last build; changed is cleared
        // only after regenerate returns.
        if (resultBuffer == null || changed) {
            regenerate();
            changed = false;
        }
    }

    /**
     * Fixed output order: start line, Via, To, From, Call-ID, CSeq, Contact, Route, Record-Route,
     * the remaining headers, Content-Type, Content-Length, a blank line, then the body. A missing
     * To, From, Call-ID or CSeq throws SipException.
     */
    void regenerate() throws SipException {
        // A fresh buffer is built on every call, so nothing from an earlier serialization carries
        // over.
        resultBuffer = new ByteBuffer(2048);
        
        resultBuffer.writeUTF8(getStartLine());
        resultBuffer.write(CRLF);
        
        Object value = headersMap.get("Via");
        writeHeader(value, false);

        value = headersMap.get("To");
        // To, From, Call-ID and CSeq are mandatory here, while Via, Contact, Route and
        // Record-Route are written only when present.
        if (value == null) { throw new SipException("SipMessage without 'To'"); }
        writeHeader(value, false);

        value = headersMap.get("From");
        if (value == null) { throw new SipException("SipMessage without 'From'"); }
        writeHeader(value, false);

        value = headersMap.get("Call-ID");
        if (value == null) { throw new SipException("SipMessage without 'Call-ID'"); }
        writeHeader(value, false);

        value = headersMap.get("CSeq");
        if (value == null) { throw new SipException("SipMessage without 'CSeq'"); }
        writeHeader(value, false);

        value = headersMap.get("Contact");
        writeHeader(value, false);

        value = headersMap.get("Route");
        // Route and Record-Route lists are written as one comma-joined line each.
        writeHeader(value, true);

        value = headersMap.get("Record-Route");
        writeHeader(value, true);

        // HashMap iteration order is unspecified, so these headers can come out in any order
        // between runs. For a list, its first header decides both isBasicHeader and isConcatHeader
        // for the whole entry.
        Iterator i = headersMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            value = entry.getValue();
            SipHeader header;
            if (value instanceof SipHeader) {
                header = (SipHeader)value;
            } else {
                header = (SipHeader)((ArrayList)value).get(0);
            }
            if (!SipHeader.isBasicHeader(header)) {
                writeHeader(value, SipHeader.isConcatHeader(header));
            }
        }
        
        // Content-Type and Content-Length are placed last, just before the blank line that ends
        // the headers.
        value = headersMap.get("Content-Type");
        writeHeader(value, false);

        value = headersMap.get("Content-Length");
        writeHeader(value, false);

        resultBuffer.write(CRLF);
        
        // The body is written only when the Content-Length header says more than 0, and in full
        // regardless of that number; a malformed value throws here.
        int contentLength = getContentLength();
        if (contentLength > 0) {
            resultBuffer.write(getBodyAsBytes());
        }
    }
    //////////////////////////////////////////////////////////////////////////

    /**
     * The 'keepAliveCRLF' parameter allows a keep alive CRLF sent by the remote
     * peer before a message; null is returned in that case.
     */
    public static SipMessage parse(InputStream is, boolean keepAliveCRLF) throws IOException, SipException {
        SipMessage message;
        message = parseHeaders(is, keepAliveCRLF);
        if (message == null) {
            message = null;
        } else {
            message.parseBody(is);
            message.lock(); //Message parsed => must be unmodifiable
            message.messageCheck();
        }
        return message;
    }
    
    public static SipMessage parseHeaders(InputStream is, boolean keepAliveCRLF) throws IOException, SipException {
        // One scratch buffer is reset and reused for the start line and every header, and the
        // one-byte pushback slot is shared across readNextHeader calls so a byte read past a
        // header's end is not lost.
        ByteBuffer tmpBuffer = new ByteBuffer(1024);
        byte[] ungetc = new byte[1];

        SipMessage message;
        message = parseStartLine(is, tmpBuffer, keepAliveCRLF);
        if (message != null) {
            while (true) {
                SipHeader header = readNextHeader(is, ungetc, tmpBuffer);
                if (header == null) { break; }
                // Each header is appended at the bottom, preserving wire order; the message is not
                // locked yet, so addHeader's change() succeeds.
                message.addHeader(header, false);
            }
        }
        // Null only when the start line turned out to be a keep-alive CRLF.
        return message;
    }

    public final void parseBody(InputStream is) throws IOException, SipException {
        if (isRequest()) { //Parse request-line params
            // The request-URI parked under "<url>" by parseStartLine is removed here, so it never
            // shows up as a header in output or in iteration.
            String strURL = (String)headersMap.remove("<url>");
            SipRequest request = (SipRequest)this;
            request.setRequestURL(new SipURL(strURL));
        }
        // Reads the body only when Content-Length is above 0; if the stream ends early the stored
        // body is shorter, and parse does not compare lengths itself.
        int contentLength = getContentLength();
        if (contentLength > 0) {
            body = readBody(is, contentLength);
        }
    }

    /**
     * Read up to contentLength bytes from the stream, growing the result only
     * as data actually arrives. Returns fewer bytes if EOF is reached first.
     */
    private static byte[] readBody(InputStream is, int contentLength) throws IOException {
        // Memory allocated up front is capped at 8192 bytes whatever length is declared. For 20000
        // the loop asks for at most 8192, 8192 and 3616 bytes, and each read may return fewer.
        int chunkSize = Math.min(contentLength, 8192);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = contentLength;
        while (remaining > 0) {
            int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
            // EOF stops the loop and returns what arrived, possibly fewer bytes than
            // contentLength.
            if (n == -1) {
                break;
            }
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    public final void messageCheck() throws SipException {
        // Call-ID is checked through its raw body, while From, To and CSeq go through conversion,
        // so a malformed one can throw from its converter before these null checks.
        String callId = getCallId();
        if (callId == null) {
            throw new SipException("message without header Call-ID");
        }
        From from = getFrom();
        if (from == null) {
            throw new SipException("message without header From");
        }
        To to = getTo();
        if (to == null) {
            throw new SipException("message without header To");
        }
        CSeq cseq = getCSeq();
        if (cseq == null) {
            throw new SipException("message without header CSeq");
        }
        if (isRequest()) {
            SipRequest request = (SipRequest)this;
            String requestLineMethod = request.getMethod();
            String cseqMethod = cseq.getMethod();
            // The comparison is case-sensitive: a request line method "INVITE" with CSeq method
            // "invite" is rejected.
            if (!requestLineMethod.equals(cseqMethod)) {
                throw new SipException(
                    "Request line method is '"+requestLineMethod+
                    "',but CSeq method is different: '"+cseqMethod+'\''
                );
            }
        }
    }
    
    /**
     * A Content-Length of 0 passes whatever body is set; any other value requires a body of
     * exactly that many bytes, longer or shorter both fail.
     */
    public final void checkBodyLength() throws SipException {
        int contentLength = getContentLength();
        if (contentLength != 0) {
            if (body == null) {
                throw new SipException("Content-Length:"+contentLength+", but body is null");
            }
            int actualBodyLength = body.length;
            if (actualBodyLength != contentLength) {
                throw new SipException("Body is shorted than ContentLength: "+contentLength+
                                       " real length:"+actualBodyLength+"\nBody:\""+new String(body)+'\"');
            }
        }
    }

    /**
     * Reads one line byte by byte. CR bytes are never stored, and the LF that ends a non-empty
     * line is kept in the result. EOF before any text throws IOException; EOF in the middle of a
     * line throws SipException with the partial text.
     */
    private static String getStartLine(InputStream is, ByteBuffer out, boolean checkCRLF) throws IOException, SipException {
        out.reset();
        boolean start = true;
        boolean isPrevCR = false;
        while (true) {
            int b = is.read();
            if (b < 0) {
                if (start) { //After last CRLF EOF in normal state
                    throw new IOException("EOF (before new message)");
                } else {
                    throw new SipException("Unexpected EOF during reading start line: \""+out.readUTF8()+'\"');
                }
            }
            
            switch (b) {
              case '\r':
                isPrevCR = true;
                break;
              
              case '\n':
                String s;
                // Once any text has been seen, LF ends the line: "INVITE sip:a SIP/2.0\r\n" comes
                // back as "INVITE sip:a SIP/2.0\n".
                if (!start) {
                    out.write(b);
                    s = out.readUTF8();
                } else if (! checkCRLF) {
                    break;
                } else if (! isPrevCR) {
                    isPrevCR = false;
                    break;
                } else {
                    // CR followed by LF before any text is a keep-alive: "\r\n" yields null
                    // instead of a line.
                    return null;
                }
                return s;
                
                default:
                    // The first byte other than CR or LF ends the leading-blank phase, after which
                    // CR and LF no longer decide anything until the closing LF.
                    if (start) { start = false; }
                    out.write(b);
            }
        }
    }

    /*
     * Return newly parsed SipMessage with startLine parsed or null if checkCRLF
     * and CRLF has been received from connection
     */
    static SipMessage parseStartLine(InputStream is, ByteBuffer out, boolean keepAliveCRLF) throws IOException, SipException {
        String startLine = getStartLine(is, out, keepAliveCRLF);
        SipMessage message;
        if (startLine == null) {
            message = null;
        } else {
            StringTokenizer tok = new StringTokenizer(startLine);
            int nTokens = tok.countTokens();
            if (nTokens < 2) {
                throw new SipException("Bad start line: '" + startLine + "'");
            }
            String s1 = tok.nextToken();
            String s2 = tok.nextToken();
            if (s1.toUpperCase().startsWith("SIP/")) {
                SipResponse response = new SipResponse();
                message = response;
                int statusCode;
                try {
                    // "SIP/2.0 abc OK" fails here with the offending token in the message.
                    statusCode = Integer.parseInt(s2);
                } catch (NumberFormatException e) {
                    throw new SipException("Response status line, must be number, not: "+s2);
                }
                response.setStatusCode(statusCode);
                if (nTokens > 2) {
                    // nextToken("\n") switches the delimiter and returns the rest of the line
                    // including the leading space, which trim removes: "SIP/2.0 180 Ringing Now\n"
                    // gives the phrase "Ringing Now".
                    String s3 = tok.nextToken("\n").trim();
                    response.setReasonPhrase(s3);
                } else {
                    response.setReasonPhrase("");
                }
            } else {
                // A request line needs three tokens; the third is counted but its content is never
                // examined. The URI is stored as a string under "<url>" and parsed only in
                // parseBody.
                if (nTokens < 3) {
                    throw new SipException("Bad request line: '" + startLine + "'");
                }
                SipRequest request = new SipRequest();
                message = request;
                request.setMethod(s1);
                request.headersMap.put("<url>", s2);
            }
        }
        return message;
    }
    
    /**
     * Same parsing as parseStartLine, but it fills this existing instance, which must already be
     * the matching subclass or the cast fails. With keep-alive checking off, as readExternal calls
     * it, getStartLine never returns null.
     */
    private void parseStartLine2(InputStream is, ByteBuffer out, boolean keepAliveCRLF) throws IOException, SipException {
        String startLine = getStartLine(is, out, keepAliveCRLF);
        if (startLine != null) {
            StringTokenizer tok = new StringTokenizer(startLine);
            int nTokens = tok.countTokens();
            if (nTokens < 2) {
                throw new SipException("Bad start line: '" + startLine + "'");
            }
            String s1 = tok.nextToken();
            String s2 = tok.nextToken();
            if (s1.toUpperCase().startsWith("SIP/")) {
                SipResponse response = (SipResponse)this;
                int statusCode;
                try {
                    statusCode = Integer.parseInt(s2);
                } catch (NumberFormatException e) {
                    throw new SipException("Response status line, must be number, not: "+s2);
                }
                response.setStatusCode(statusCode);
                if (nTokens > 2) {
                    String s3 = tok.nextToken("\n").trim();
                    response.setReasonPhrase(s3);
                } else {
                    response.setReasonPhrase("");
                }
            } else {
                if (nTokens < 3) {
                    throw new SipException("Bad request line: '"+startLine+"'");
                }
                SipRequest request = (SipRequest)this;
                request.setMethod(s1);
                request.headersMap.put("<url>", s2);
            }
        }
    }

    private static int ungetcRead(InputStream is, byte[] ungetc) throws IOException {
        int b;
        // A zero slot means nothing is pushed back. Otherwise the stored byte is returned as 0 to
        // 255 and the slot is cleared: a stored -61 comes back as 195.
        if (ungetc[0] == 0) {
            b = is.read();
        } else {
            byte c = ungetc[0];
            ungetc[0] = 0;
            b = c & 0xff;
        }
        return b;
    }
    
    /**
     * State machine for one header, unfolding continuation lines. Returns null at the empty line
     * that ends the headers or at EOF before any header; otherwise returns the header and may
     * leave the first byte of the next line in ungetc.
     */
    static SipHeader readNextHeader(InputStream is, byte[] ungetc, ByteBuffer out) throws IOException, SipException {
        SipHeader header = null;
        int parseState = BEFORE_HEADER;
        out.reset();

        // Only the first byte can come from the pushback slot, since the slot is filled only when
        // this call ends; later bytes come straight from the stream.
        int c = ungetcRead(is, ungetc);
        header:
        while (true) {
            switch (parseState) {
              case BEFORE_HEADER: // First character in header
                switch (c) {
                  case -1:    // EOF -> end header parsing
                  // An empty line, CRLF or bare LF, ends the header list with a null result.
                  case '\n':  // Empty line -> end of headers
                    break header;
                  // A line may not open with whitespace when there is no preceding header to
                  // continue.
                  case ' ':   // Continuation line without a header
                  case '\t':
                    throw new SipException("header continue in BEFORE_HEADER state");
                  case '\r':
                    parseState = CR_BEFORE_HEADER;
                    break;
                  default:
                    out.write(c);
                    parseState = IN_HEADER;
                    break;
                }
                break;
        
              case IN_HEADER:
                switch (c) {
                  // EOF inside a header still returns that header; the next call then meets EOF in
                  // BEFORE_HEADER and returns null.
                  case -1:   // EOF -> create header & end header parsing
                    header = createSipHeader(out, 0, out.size());
                    break header;
                  case '\r':
                    parseState = CR_AFTER_HEADER;
                    break;
                  // A bare LF ends a header line just as CRLF does.
                  case '\n': // Maybe header has been read
                    parseState = CRLF_AFTER_HEADER;
                    break;
                  default:
                    out.write(c);
                }
                break;
       
              case CR_AFTER_HEADER: // IN_HEADER.[CR]
                // After a CR only LF may follow; CR CR and CR followed by any other byte are
                // rejected.
                switch (c) {
                  case -1:
                    header = createSipHeader(out, 0, out.size());
                    break header;
                  case '\n':
                    parseState = CRLF_AFTER_HEADER;
                    break;
                  case '\r':
                    throw new SipException("Illegal end of header: CR CR");
                  default:
                    throw new SipException("Illegal end of header: CR");
                }
                break;
        
              case CRLF_AFTER_HEADER: // IN_HEADER.[CR].[LF]
                switch (c) {
                  case -1:
                    header = createSipHeader(out, 0, out.size());
                    break header;
                  // Folding: the line break is dropped and the leading space or tab is kept, so
                  // "Subject: a\r\n b" becomes "Subject: a b".
                  case ' ':
                  case '\t':
                    out.write(c);
                    parseState = IN_HEADER;
                    break;
                  default:
                    // Any other byte starts the next line and is pushed back. For "Via: x\r\n\r\n"
                    // the CR is pushed back, and the next call goes CR to CR_BEFORE_HEADER, then
                    // LF, and returns null.
                    ungetc[0] = (byte)c;
                    header = createSipHeader(out, 0, out.size());
                    break header;
                }
                break;
        
              case CR_BEFORE_HEADER:
                // The blank line must be CRLF or end at EOF; CR followed by anything else is
                // rejected.
                switch (c) {
                  case -1:
                  case '\n':
                    break header;
                  default:
                    throw new SipException("Illegal end of header list: should be CRLF CRLF");
                }
            }
            c = is.read();
        }
        return header;
    }
    
    /**
     * Splits at the first colon only, so "Contact: <sip:a@b:5060>" has the name "Contact"; a line
     * without a colon throws.
     */
    private static SipHeader createSipHeader(ByteBuffer byteBuffer, int offset, int length) throws SipException {
        int ixColon = -1; // Name:Body
        int end = offset+length;
        byte[] buffer = byteBuffer.buffer();
        for (int i=offset;i<end;i++) {
            if (buffer[i] == ':') {
                ixColon = i;
                break;
            }
        }        
        if (ixColon == -1) {
            throw new SipException("Header without ':'");
        }
        // The name is decoded with the platform default charset and trimmed, while the value is
        // decoded as UTF-8.
        String name = new String(buffer, offset, ixColon-offset).trim();
        int ixBody = ixColon+1; // Skip spaces
        // Spaces and tabs after the colon are skipped, bounded by end, so an empty value gives a
        // zero-length read.
        while (ixBody < end && (buffer[ixBody] == ' ' || buffer[ixBody] == '\t')) {
            ixBody++;
        }
        // The length is what remains after the skipped part: for "To: a" with length 5, the colon
        // is at 2, ixBody is 4 and one byte is read, giving "a".
        String value = byteBuffer.readUTF8(ixBody, length-(ixBody-offset));
        return new SipHeader(name, value);
    }
    
    /**
     * Fill bytes buffer by content from input stream. This method returns count of read bytes.<br>
     * This method returns when buffer is filled or when EOF has received from stream.
     */
    private static int readExactly(InputStream is, byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (true) {
            int size = is.read(buffer, offset, length);
            if (size == -1) {
                return offset;
            } else if ((length -= size) == 0) {
                return offset+size;
            } else {
                offset += size;
            }
        }
    }
 
    public static SipMessage parse(byte[] buffer, int offset, int length) throws IOException, SipException {
        // Keep-alive checking is off, so leading blank lines are skipped and the result is a
        // message or an exception, never null.
        return parse(new ByteArrayInputStream(buffer, offset, length), false);
    }

    public static SipMessage parse(byte[] buffer) throws IOException, SipException {
        return parse(buffer, 0, buffer.length);
    }
    
    /** 
     * Parse message from buffer, but does NOT perform messageCheck after
     * parsing. Use this method for invalid message parsing for debug.
     */
    public static SipMessage parseWithoutCheck(byte[] buffer) throws IOException, SipException {
        // Skips lock and messageCheck, so the result stays editable and may lack the required
        // headers; with keep-alive checking off, parseHeaders does not return null here.
        ByteArrayInputStream is = new ByteArrayInputStream(buffer, 0, buffer.length);
        SipMessage message = parseHeaders(is, false);
        message.parseBody(is);
        return message;
    }
    
    /**
     * Deep objects cloning. 'resultBuffer' is cleared in the copy and the copy is unlocked
     */
    @Override
    public Object clone() {
        SipMessage message;
        try {
            // super.clone copies fields by reference, so the cache, the map and the body are each
            // replaced below; changed is copied as is.
            message = (SipMessage)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        // The copied cache reference is dropped so the copy rebuilds its own bytes instead of
        // sharing the original's buffer.
        message.clearResultBuffer();
        message.unlock();
        // HashMap.clone is shallow: both maps share the same values until the loop below replaces
        // them.
        message.headersMap = (Map)((HashMap)headersMap).clone();

        // The copy gets its own body array, so writing into one body does not affect the other.
        if (this.body != null) {
            message.body = new byte[this.body.length];
            System.arraycopy(this.body, 0, message.body, 0, this.body.length);
        }
        Iterator i = message.headersMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            Object obj = entry.getValue();
            if (obj instanceof SipHeader) {
                SipHeader header = (SipHeader)obj;
                // Entry.setValue during iteration is not a structural change, so the iterator
                // stays valid.
                entry.setValue(header.clone());
            } else if (obj instanceof ArrayList) {
                ArrayList list = (ArrayList)((ArrayList)obj).clone();
                for (int j=0;j<list.size();j++) {
                    SipHeader header = (SipHeader)list.get(j);
                    list.set(j, header.clone());
                }
                entry.setValue(list);
           }
        }
        return message;
    }

    /**
     * Shallow object cloning: header objects are shared, header lists are copied
     */
    public Object shallowClone() {
        SipMessage message;
        try {
            message = (SipMessage)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        message.clearResultBuffer();
        message.unlock();
        message.headersMap = (Map)((HashMap)headersMap).clone();

        if (this.body != null) {
            message.body = new byte[this.body.length];
            System.arraycopy(this.body, 0, message.body, 0, this.body.length);
        }
        Iterator i = message.headersMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            Object obj = entry.getValue();
            if (obj instanceof ArrayList) {
                // Each list is copied so that list-level edits in the copy, such as addHeader or
                // removeHeader, leave the original's list alone.
                ArrayList list = (ArrayList)((ArrayList)obj).clone();
                entry.setValue(list);
           }
        }
        return message;
    }

    /////////////////////////////////////////////////////////////
    
    /**
     * Debug dump of the message headers
     */
    public final String toStringDebug() {
        StringBuilder sb = new StringBuilder();
        sb.append("--------- message debug -----------\n");
        Iterator i = headersMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            Object obj = entry.getValue();
            if (obj instanceof SipHeader) {
                SipHeader header = (SipHeader)obj;
                sb.append('(');
                sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                sb.append(header.readOnly ? "~ " : " ");
                sb.append(key).append(") ");
                sb.append(header.toString());
                sb.append('\n');
            } else if (obj instanceof ArrayList) {
                ArrayList list = (ArrayList)obj;
                for (int j=0; j < list.size(); j++) {
                    SipHeader header = (SipHeader)list.get(j);
                    sb.append('[');
                    sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                    sb.append(header.readOnly ? "~ " : " ");
                    sb.append(key).append("] ");
                    sb.append(header.toString());
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Debug dump comparing header references with those of another message
     */
    public final String compareHeadersDebug(SipMessage other) {
        StringBuilder sb = new StringBuilder();
        sb.append("--------- message compare -----------\n");
        Iterator i = headersMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String key = (String)entry.getKey();
            Object obj = entry.getValue();
            Object otherObj = other.headersMap.get(key);
            if (obj instanceof SipHeader) {
                SipHeader header = (SipHeader)obj;
                sb.append('(');
                sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                sb.append(header.readOnly ? "~ " : " ");
                sb.append(key).append(") ");
                sb.append(header.toString());
                if (obj == otherObj) {
                    sb.append(" /== ref/");
                } else {
                    sb.append(" /!= ref/");
                }
                sb.append("\n");
            } else if (obj instanceof ArrayList) {
                ArrayList list = (ArrayList)obj;
                if (obj == otherObj) {
                    sb.append(" ArrayList entry /==ref/\n");
                } else {
                    sb.append(" ArrayList entry /!=ref/\n");
                }
                for (int j=0; j < list.size(); j++) {
                    SipHeader header = (SipHeader)list.get(j);
                    sb.append('[');
                    sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                    sb.append(header.readOnly ? "~ " : " ");
                    sb.append(key).append("] ");
                    sb.append(header.toString());
                    // List elements are compared by index against the other message's list under
                    // the same key.
                    if (otherObj instanceof ArrayList) {
                        ArrayList otherList = (ArrayList)otherObj;
                        SipHeader otherHeader = (SipHeader)otherList.get(j);
                        if (otherHeader == header) {
                            sb.append(" /==ref/");
                        } else {
                            sb.append(" /!=ref/");
                        }
                    } else {
                        sb.append("other entry is not array list");
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    protected void readExternal(ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
        // The length prefix is read unsigned, so 0 to 65535 bytes are accepted.
        int len = in.readUnsignedShort();
        byte[] bytes = new byte[len];
        in.readFully(bytes);

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ByteBuffer tmpBuffer = new ByteBuffer(len);
        byte[] ungetc = new byte[1];
        try {
            // Parses into this instance with the same header loop as parseHeaders; unlike parse,
            // it neither locks nor runs messageCheck afterwards.
            parseStartLine2(bis, tmpBuffer, false);
            while (true) {
                SipHeader header = readNextHeader(bis, ungetc, tmpBuffer);
                if (header == null) { break; }
                addHeader(header, false);
            }
            parseBody(bis);
        } catch (SipException e) {
            // Only the message text of the SipException is carried over into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    protected void writeExternal(ObjectOutput out) throws java.io.IOException {
        try {
            // Serialized through getMessageAsBytes, so Content-Length is not forced here.
            byte[] bytes = getMessageAsBytes();
            // writeShort keeps the low 16 bits and readExternal reads them back unsigned, so
            // lengths up to 65535 round-trip.
            out.writeShort(bytes.length);
            out.write(bytes);
        } catch (SipException e) {
            throw new IOException(e.getMessage());
        }
    }

    public abstract String toShortString(boolean isPrecise);

    /**
     * Parser states for readNextHeader. BEFORE_HEADER is at the start of a line with no header
     * text yet.
     */
    private static final int BEFORE_HEADER = 0;        // BEFORE_HEADER -> IN_HEADER
    /**
     * Collecting header bytes until CR or LF.
     */
    private static final int IN_HEADER = 1;            // IN_HEADER -> CR_AFTER_HEADER
    /**
     * A CR has ended a header line and an LF must follow.
     */
    private static final int CR_AFTER_HEADER = 2;      // CR_AFTER_HEADER -> CRLF_AFTER_HEADER -> IN_HEADER
    /**
     * The line break is complete; a following space or tab continues the header, and any other
     * byte ends it.
     */
    private static final int CRLF_AFTER_HEADER = 3;    // continuation -> IN_HEADER, otherwise header is complete
    /**
     * A CR at the start of a line, which must be followed by LF to end the header list.
     */
    private static final int CR_BEFORE_HEADER = 4;     // BEFORE_HEADER -> end
}
