/*
 * Stand-in for the Face++ SDK's PostParameters (com.facepp.http). Not the real SDK: holds the image
 * a detection request sends.
 */
package com.facepp.http;

public class PostParameters {
	byte[] img;

	public PostParameters setImg(byte[] img) {
		this.img = img;
		return this;
	}
}
