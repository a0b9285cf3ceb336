/*
 * Stand-in for RevenueCat (com.revenuecat.purchases, a billing service, not served): a plain
 * stand-in that never grants anything; see Purchases.
 * A store product as listed in the offerings file: id, title, name, description and price.
 */
package com.revenuecat.purchases.models;

public class StoreProduct {

    private final String id;
    private final String title;
    private final String name;
    private final String description;
    private final Price price;

    public StoreProduct(String id, String title, String name, String description, Price price) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.description = description;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    /** The store's title (on Google Play it ends with the app's name in brackets). */
    public String getTitle() {
        return title;
    }

    /** The product's name alone. */
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }

    /** The formatted price before any offer; with no offers here, the same as the price. */
    public String getOriginalPrice() {
        return price != null ? price.getFormatted() : null;
    }
}
