package com.belrerel.android.momentum.purchasing;

/**
 * What a store tells about one of its products: the price as the store shows it, and its
 * description.
 */
public class Product {
  public final String price;
  public final String description;

  public Product(String price, String description) {
    this.price = price;
    this.description = description;
  }

  /**
   * Whether a product is bought once or subscribed to.
   */
  public enum Type {
    SINGLE,
    SUBSCRIPTION
  }
}
