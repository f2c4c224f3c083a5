package cn.galtatro.cos.util;

import java.util.ArrayList;
import java.util.List;

/** What the store says the user owns. */
public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}
}
