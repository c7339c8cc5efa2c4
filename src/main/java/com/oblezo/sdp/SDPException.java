package com.oblezo.sdp;

/**
 * Incapsulates any exceptions raised while reading, checking or writing
 * an SDP session description.
 */
public class SDPException extends Exception {

  /**
   * Constructs an <code>SDPException</code> with the specified
   * detail message.
   *
   * @param message the detail message.
   */
    public SDPException(String message)
    {
        super(message);
    }
}
