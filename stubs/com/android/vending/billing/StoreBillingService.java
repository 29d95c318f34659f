/*
 * Stand-in for the store's billing service, which is not rebuilt here: the host registers it for
 * the billing bind intent. It answers unpaid: billing is supported, nothing is owned, and a buy
 * request gets a buy intent for the store's purchase screen. Only a test's own call to addOwned
 * adds an owned purchase, with the data and signature the test gives.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StoreBillingService extends IInAppBillingService.Stub {
	static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	final Context context;
	final ArrayList<String> ownedData = new ArrayList<String>();
	final ArrayList<String> ownedSignatures = new ArrayList<String>();

	public StoreBillingService(Context context) {
		this.context = context;
	}

	public void addOwned(String purchaseData, String signature) {
		ownedData.add(purchaseData);
		ownedSignatures.add(signature);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent screen = new Intent(PURCHASE_SCREEN).putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// Type and continuation token are ignored, and no INAPP_PURCHASE_ITEM_LIST is given,
		// unlike the store.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
		return answer;
	}
}
