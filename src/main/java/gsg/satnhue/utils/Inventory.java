package gsg.satnhue.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases the store reports as owned, by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/**
	 * A second purchase with the same sku replaces the first.
	 */
	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
