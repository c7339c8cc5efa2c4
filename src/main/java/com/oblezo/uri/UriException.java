package com.oblezo.uri;

/**
 * Incapsulates any exceptions raised during the URI parsing
 */
public class UriException extends Exception {

  /**
   * Constructs a <code>UriException</code> with <code>null</code>
   * as its error detail message.
   */
    public UriException()
    {
        super();
    }

  /**
   * Constructs a <code>UriException</code> with the specified
   * detail message.  

   * @param message the detail message.
   */
    public UriException(String message)
    {
        super(message);
    }

  /**
   * Constructs a <code>UriException</code> with the exception which
   * caused this exception to be thrown. The message is not kept.

   * @param message the detail message (ignored).
   * @param cause the exception which caused this exception to be thrown.
   */
    public UriException(String message, Exception cause)
    {
        super(cause);
    }
}
