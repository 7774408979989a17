/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

/**
 * A product in the store's catalogue.
 */
public final class Item {
	private final String _price;
	private final String _description;

	Item(String price, String description) {
		_price = price;
		_description = description;
	}

	public String getPrice() {
		return _price;
	}

	public String getDescription() {
		return _description;
	}

	public enum ItemType {
		ENTITLED,
		SUBSCRIPTION
	}
}
