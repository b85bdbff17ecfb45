/*
 * Stand-in for the Face++ SDK's HttpRequests (com.facepp.http). Not the real SDK: there is no
 * face service. Detection finds no face in any image ({"face": []}), so callers take their
 * no-face branch; a request without an image fails as the service would.
 */
package com.facepp.http;

import com.facepp.error.FaceppParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequests {
	public HttpRequests(String apiKey, String apiSecret) {
	}

	public JSONObject detectionDetect(PostParameters params) throws FaceppParseException {
		if (params == null || params.img == null || params.img.length == 0) {
			throw new FaceppParseException("no image");
		}
		try {
			return new JSONObject().put("face", new JSONArray());
		} catch (Exception e) {
			throw new FaceppParseException(e.getMessage());
		}
	}
}
