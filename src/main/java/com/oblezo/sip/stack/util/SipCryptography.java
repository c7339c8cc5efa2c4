package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;

/**
 * Minimal cryptography of SIP message body.
 *
 * Every byte of plaintext is XORed with 0xff.
 * Ciphertext is created by adding a header before the XORed plaintext:
 * two signature bytes followed by the two-byte length of the plaintext.
 */
public class SipCryptography
{
//Length of signature
	public static final int		SIGNATURE_LENGTH	= 2;

	// signature bytes of ciphertext
	public static final byte	SIG0				= (byte)0x78;

	public static final byte	SIG1				= 0x2a;

	public static final int		BLOCK_SIZE			= 2;

	public static final int		HEADER_LENGTH		= 4;

	private static final String stringEncrypted		= "encrypted";

	private static final SipHeader headerEncrypted	= new SipHeader( stringEncrypted, "x" );

	private static SipCryptography instance			= null;

	public static SipCryptography getInstance() {
		if (instance == null) {
			instance = new SipCryptography();
		}
		return instance;
	}

	public static boolean hasEncrypted( SipMessage msg ) {
		return msg.hasHeader( stringEncrypted );
	}

	public static void setEncrypted( SipMessage msg ) {
		msg.unlock();
		try {
			msg.setHeader( headerEncrypted );
		} catch ( SipException e ) {
			throw new IllegalStateException( "cannot be, because message unlocked", e );
		}
	}

	public static void removeEncrypted( SipMessage msg ) {
		msg.unlock();
		try {
			msg.removeHeaders( stringEncrypted );
		} catch ( SipException e ) {
			throw new IllegalStateException( "cannot be, because message unlocked", e );
		}
	}

	/**
	 * Check that given text has signature of crypto
	 *
	 * @param text
	 * @return signature exist
 */
	public static boolean isEncrypted( byte text[] ) {
		if( text.length < HEADER_LENGTH )
			return false;

		if( text[0] != SIG0  ||  text[1] != SIG1 )
			return false;

		return true;
	}

	public static int getLength( int ch1, int ch2 ) {
		return ( ( ch1 & 0x00ff ) << 8 ) | ( ch2 & 0x00ff );
	}

	public static int getLength( byte ciphertext[] ) {
		return getLength( ciphertext[2], ciphertext[3] );
	}

	public byte[] encrypt( byte plaintext[] ) {
		byte ciphertext[] = new byte[plaintext.length + HEADER_LENGTH];
		ciphertext[0] = SIG0;
		ciphertext[1] = SIG1;
		ciphertext[2] = (byte)(plaintext.length >> 8);
		ciphertext[3] = (byte)(plaintext.length);
		for( int i = 0, len = plaintext.length; i < len; i++ )
			ciphertext[i+HEADER_LENGTH] = (byte)(plaintext[i] ^ 0xff);
		return ciphertext;
	}

	public byte[] decrypt(byte ciphertext[]) {
		return decrypt( ciphertext, HEADER_LENGTH, ciphertext.length - HEADER_LENGTH );
	}

	public byte[] decrypt(byte ciphertext[], int offset, int length) {
		if( !isEncrypted(ciphertext) )				// check signature
			throw new IllegalArgumentException( "wrong signature of cipertext" );
		byte plaintext[] = new byte[length];
		for( int i = 0; i < length; i++ )
			plaintext[i] = (byte)(ciphertext[offset+i] ^ 0xff);
		return plaintext;
	}

}		// end of class SipCryptography
