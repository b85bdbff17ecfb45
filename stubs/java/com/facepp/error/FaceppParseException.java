/*
 * Stand-in for the Face++ SDK's FaceppParseException (com.facepp.error). Not the real SDK.
 */
package com.facepp.error;

public class FaceppParseException extends Exception {
	public FaceppParseException(String message) {
		super(message);
	}
}
