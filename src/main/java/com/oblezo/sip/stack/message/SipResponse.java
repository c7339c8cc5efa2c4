/*
 * Represents a SIP response. It adds a status code and a reason phrase to the message state it
 * inherits from SipMessage. The static getReasonPhrase(int) maps a code to standard text and is
 * separate from the instance's own phrase, which only setReasonPhrase fills. getStartLine and
 * toShortString render the two fields. The isStatusCode* predicates classify the stored code by
 * its hundreds range. Both setters call the inherited change() before they write a field.
 * readExternal and writeExternal hand all of their work to SipMessage.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Response structure for the stack: a SIP message carrying a status code and
 * a reason phrase.
 */

public class SipResponse extends SipMessage implements Externalizable, SipResponseStatusCodes {
    /**
     * Fixed stream identifier that Java serialization compares when it reads an instance back.
     */
    private static final long serialVersionUID = 5229806991312331630L;

    /**
     * status code for the Response
     */
    private int statusCode;

    /**
     * reason phrase for the status code of the Response.
     */
    private String reasonPhrase;

    public SipResponse() {
        // Marks the inherited message state as a response. statusCode starts at 0 and reasonPhrase
        // at null until the setters run, so getStartLine on a new object yields "SIP/2.0 0 null".
        isRequest = false;
    }

    /**
     * converts a status code into its standard textual description.
     *
     * @param statusCode status code to be converted to text.
     * @return the reason phrase corresponding to the status code.
     */
    public static String getReasonPhrase(int statusCode) {
        // Named constants and a few literal codes are matched first. Any other code falls to the
        // default branch, which returns generic text for its hundreds range. The result is never
        // null, so callers can use it directly as a phrase.
        String retval;
        switch (statusCode) {
            case SC_TRYING: {
                retval = "Trying";
                break;
            }

            case SC_RINGING: {
                retval = "Ringing";
                break;
            }

            case SC_CALL_FORWARDED: {
                retval = "Call Forwarded";
                break;
            }

            case SC_QUEUED: {
                retval = "Queued";
                break;
            }
            // Matched by its literal value instead of a named constant, as are the cases for 485
            // and 513.
            case 183: {
                retval = "Session Progress";
                break;
            }

            case SC_SUCCESS: {
                retval = "OK";
                break;
            }

            case SC_ACCEPTED: {
                retval = "Accepted";
                break;
            }

            case SC_MULTIPLE_CHOICES: {
                retval = "Multiple Choices";
                break;
            }

            case SC_MOVED_PERMANENTLY: {
                retval = "Moved Permanently";
                break;
            }

            case SC_MOVED_TEMPORARILY: {
                retval = "Moved Temporarily";
                break;
            }

            case SC_USE_PROXY: {
                retval = "Use Proxy";
                break;
            }

            case SC_ALTERNATIVE_SERVICE: {
                retval = "Alternative Service";
                break;
            }

            case SC_BAD_REQUEST: {
                retval = "Bad Request";
                break;
            }

            case SC_UNAUTHORIZED: {
                retval = "Unauthorized";
                break;
            }

            case SC_PAYMENT_REQUIRED: {
                retval = "Payment Required";
                break;
            }

            case SC_FORBIDDEN: {
                retval = "Forbidden";
                break;
            }

            case SC_NOT_FOUND: {
                retval = "Not Found";
                break;
            }

            case SC_METHOD_NOT_ALLOWED: {
                retval = "Method Not Allowed";
                break;
            }

            case SC_NOT_ACCEPTABLE: {
                retval = "Not Acceptable";
                break;
            }

            case SC_PROXY_AUTHENTICATION_REQUIRED: {
                retval = "Proxy Authentication Required";
                break;
            }

            case SC_REQUEST_TIMEOUT: {
                retval = "Request Timeout";
                break;
            }

            case SC_GONE: {
                retval = "Gone";
                break;
            }

            case SC_LENGTH_REQUIRED: {
                retval = "Length Required";
                break;
            }

            case SC_REQ_ENTITY_TOO_LARGE: {
                retval = "Entity Too Large";
                break;
            }

            case SC_REQ_URI_TOO_LARGE: {
                retval = "URI Too Large";
                break;
            }

            case SC_UNSUPPORTED_MEDIA_TYPE: {
                retval = "Unsupported Media Type";
                break;
            }

            case SC_UNSUPPORTED_URI_SCHEME: {
                retval = "Unsupported URI Scheme";
                break;
            }

            case SC_BAD_EXTENTION: {
                retval = "Bad Extension";
                break;
            }

            case SC_EXTENSION_REQUIRED: {
                retval = "Extension Required";
                break;
            }

            case SC_INTERVAL_TOO_BRIEF: {
                retval = "Interval Too Brief";
                break;
            }

            case SC_SESSION_INTERVAL_TOO_SMALL: {
                retval = "Session Interval Too Small";
                break;
            }

            case SC_TEMP_NOT_AVAILABLE: {
                retval = "Temporary Not Available";
                break;
            }

            case SC_TRANSACTION_NOT_EXISTS: {
                retval = "Call/Transaction Does Not Exist";
                break;
            }

            case SC_LOOP_DETECTED: {
                retval = "Loop Detected";
                break;
            }
            case 485: {
                retval = "Ambiguous";
                break;
            }
            case SC_TOO_MANY_HOPS: {
                retval = "Too Many Hops";
                break;
            }

            case SC_BAD_EVENT: {
                retval = "Bad Event";
                break;
            }

            case SC_ADDRESS_INCOMPLETE: {
                retval = "Address Incomplete";
                break;
            }

            case SC_BUSY_HERE: {
                retval = "Busy Here";
                break;
            }

            case SC_REQUEST_CANCELED: {
                retval = "Request Terminated";
                break;
            }

            case SC_NOT_ACCEPTABLE_HERE: {
                retval = "Not Acceptable Here";
                break;
            }

            case SC_REQUEST_PENDING: {
                retval = "Request Pending";
                break;
            }

            case SC_UNDECIPHERABLE: {
                retval = "Undecipherable";
                break;
            }

            case SC_INTERNAL_SERVER_ERROR: {
                retval = "Internal Server Error";
                break;
            }

            case SC_NOT_IMPLEMENTED: {
                retval = "Not implemented";
                break;
            }

            case SC_BAD_GATEWAY: {
                retval = "Bad Gateway";
                break;
            }

            case SC_SERVICE_UNAVAILABLE: {
                retval = "Service Unavailable";
                break;
            }

            case SC_SERVER_TIMEOUT: {
                retval = "Server Timeout";
                break;
            }

            case SC_SIP_VERSION_NOT_SUPPORTED: {
                retval = "Sip Version Not Supported";
                break;
            }

            case 513: {
                retval = "Message Too Large";
                break;
            }

            case SC_BUSY_EVERYWHERE: {
                retval = "Busy Everywhere";
                break;
            }
            case SC_PRECONDITION_FAILURE: {
                retval = "Precondition Failure";
                break;
            }

            case SC_DECLINE: {
                retval = "Decline";
                break;
            }

            case SC_DOESNOT_EXIST_ANYWHERE: {
                retval = "Does Not Exist Anywhere";
                break;
            }

            case SC_GLOBAL_NOT_ACCEPTABLE: {
                retval = "Global Not Acceptable";
                break;
            }

            // Each branch covers a half-open range of one hundred codes, so an unnamed code from
            // 600 to 699 becomes "Global Failure". These are the same bounds the isStatusCodeNxx
            // predicates test with inclusive limits.
            default:
                if (statusCode >= 100 && statusCode < 200) {
                    retval = "Provisional";
                } else if (statusCode >= 200 && statusCode < 300) {
                    retval = "Success";
                } else if (statusCode >= 300 && statusCode < 400) {
                    retval = "Redirection";
                } else if (statusCode >= 400 && statusCode < 500) {
                    retval = "Client Error";
                } else if (statusCode >= 500 && statusCode < 600) {
                    retval = "Server Error";
                } else if (statusCode >= 600 && statusCode < 700) {
                    retval = "Global Failure";
                } else {
                    // Reached for codes below 100 and from 700 upward, including 0 and negatives.
                    // The number is embedded in the text, so 42 yields "illegal status code 42".
                    retval = "illegal status code " + statusCode;
                }
        }
        return retval;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final boolean isStatusCode100() {
        // True only for exactly 100; other 1xx codes need isStatusCode1xx.
        return statusCode == 100;
    }

    public final boolean isStatusCode18x() {
        // Covers only 180 to 189; 190 through 199 are 1xx but not 18x.
        return statusCode >= 180 && statusCode < 190;
    }

    public final boolean isStatusCode1xx() {
        // Bounds are inclusive at both ends, matching the 100-to-199 range of the default branch
        // in getReasonPhrase.
        return statusCode >= 100 && statusCode <= 199;
    }

    public final boolean isStatusCode2xx() {
        return statusCode >= 200 && statusCode <= 299;
    }

    public final boolean isStatusCode3xx() {
        return statusCode >= 300 && statusCode <= 399;
    }

    public final boolean isStatusCode4xx() {
        return statusCode >= 400 && statusCode <= 499;
    }

    public final boolean isStatusCode5xx() {
        return statusCode >= 500 && statusCode <= 599;
    }

    public final boolean isStatusCode6xx() {
        // setStatusCode also accepts 700 to 999, and codes in that range make every one of these
        // range predicates false.
        return statusCode >= 600 && statusCode <= 699;
    }

    /**
     * Sets the status code of the Response.
     *
     * @param statusCode to set.
     */

    public final void setStatusCode(int statusCode) throws SipException {
        // The inherited change() is called first in both setters.
        change();
        // Accepts 100 to 999 inclusive, so 99 and 1000 throw SipException and leave statusCode as
        // it was. A code such as 700 is stored, but getReasonPhrase(700) returns "illegal status
        // code 700".
        if (statusCode < 100 || statusCode > 999) {
            throw new SipException("status code must be in range 100..999, not: " + statusCode);
        }
        this.statusCode = statusCode;
    }

    /**
     * Gets the reason phrase from this Response.
     *
     * @return the reason phrase member.
     */
    public final String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Sets the reason phrase of this response message.
     *
     * @param reasonPhrase to set.
     */
    public final void setReasonPhrase(String reasonPhrase) throws SipException {
        change();
        // No check is made on the value, and a null phrase is stored as given.
        this.reasonPhrase = reasonPhrase;
    }


    /**
     * Builds the status line of this response.
     */
    public final String getStartLine() throws SipException {
        // Produces "SIP/2.0 <code> <phrase>" with single spaces, for example "SIP/2.0 200 OK". The
        // phrase is the stored field, not getReasonPhrase(statusCode), so it must be set
        // separately. A null phrase is appended as "null".
        return new StringBuilder()
                .append("SIP/2.0").append(" ")
                .append(statusCode).append(" ")
                .append(reasonPhrase).toString();
    }

    public final String toShortString(boolean verbose) {
        // Any Throwable raised while the headers are read is printed to standard error, and the
        // method returns null instead of passing the error on. Callers must therefore allow for a
        // null result.
        try {
            String result;
            if (!verbose) {
                // The short form is just the number, for example "200".
                result = Integer.toString(getStatusCode());
            } else {
                // The verbose form reads "/response:<code> <phrase> CallId: <id> CSeq:
                // <number>.<method> <via>/", wrapped in slashes.
                final StringBuilder sb = new StringBuilder("/response:");
                sb.append(getStatusCode());
                sb.append(' ').append(getReasonPhrase());
                sb.append(" CallId: ").append(getCallId());
                sb.append(" CSeq: ").append(getCSeq().getSequenceNumber());
                sb.append('.').append(getCSeq().getMethod());
                sb.append(' ');
                // When the Via is present, it is appended through its own toString with no "Via:"
                // label from this code. Only a missing Via gets the literal "Via: null".
                final Via via = getVia(true);
                if (via == null) {
                    sb.append("Via: null");
                } else {
                    sb.append(via.toString());
                }
                sb.append('/');
                result = sb.toString();
            }
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }


    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads only what SipMessage reads; statusCode and reasonPhrase are not read here.
        super.readExternal(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes only what SipMessage writes; statusCode and reasonPhrase are not written here.
        super.writeExternal(out);
    }

}
