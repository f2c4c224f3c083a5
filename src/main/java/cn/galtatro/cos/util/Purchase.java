/*
 * Parses one purchase JSON record when constructed, keeping the raw text for toString plus the
 * productId and purchaseToken values. Malformed text or a missing field throws JSONException, so a
 * Purchase never exists with either value unset.
 */
package cn.galtatro.cos.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One item bought, as the store describes it in JSON. */
public class Purchase {
	private final String json;
	private final String sku;
	private final String token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.json = json;
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase: " + json;
	}
}
