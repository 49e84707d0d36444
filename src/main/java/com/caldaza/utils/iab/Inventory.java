/*
 * Keeps purchases in a map keyed by each purchase's sku, so adding a second purchase with the same
 * sku replaces the first; getAllPurchases returns a fresh list.
 */
package com.caldaza.utils.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<>();

	Inventory() {
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<>(mPurchaseMap.values());
	}

	Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
