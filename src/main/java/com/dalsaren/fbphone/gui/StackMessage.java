/*
 * Holds a public, mutable message id chosen from a one-constant enum.
 */
package com.dalsaren.fbphone.gui;

public class StackMessage
{
	public enum MessageId {
		FB_RELOGIN
	}
	
	public MessageId id;
}
