package gsg.satnhue.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the store's purchase data JSON.
 */
public class Purchase {
	String mSku;
	int mPurchaseState;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// A missing productId throws JSONException; a missing purchaseState reads as 0.
		mSku = o.getString("productId");
		mPurchaseState = o.optInt("purchaseState");
	}

	public String getSku() {
		return mSku;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}
}
