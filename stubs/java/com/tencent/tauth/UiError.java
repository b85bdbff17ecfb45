/*
 * Stand-in for the QQ open SDK's UiError (com.tencent.tauth). Not the real SDK.
 */
package com.tencent.tauth;

public class UiError {
	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
