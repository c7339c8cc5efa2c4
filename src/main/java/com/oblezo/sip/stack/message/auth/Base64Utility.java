/*
 * Converts strings to and from Base64 text by streaming their bytes through Base64EncoderStream or
 * Base64DecoderStream into an in-memory buffer. Both directions use the platform default charset
 * for string-byte conversion.
 */
package com.oblezo.sip.stack.message.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 encoding utility class.
 *
 */
 public  abstract  class Base64Utility {

     public static String decode(String s) throws IOException {
        ByteArrayInputStream in;
        in = new ByteArrayInputStream(s.getBytes());
        Base64DecoderStream b64is;
        b64is = new Base64DecoderStream(in);
        ByteArrayOutputStream bos;
        bos = new ByteArrayOutputStream();
        int c;
        // Copies one decoded byte at a time until read returns a negative value at end of input.
        while ((c = b64is.read()) >= 0)
            bos.write(c);
        return bos.toString();
    }


     public  static  String encode(String s) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64EncoderStream  b64os= new Base64EncoderStream(bos);
        byte[] b = s.getBytes();
        b64os.write(b, 0, b.length);
        // Flushing pushes the encoded output into bos before its contents are read.
        b64os.flush();
        return bos.toString();
    }


}
