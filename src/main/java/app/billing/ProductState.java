/*
 * Mutable record of one product's latest purchase token and purchase state, stored in productMap.
 */
package app.billing;

public abstract class ProductState {
    public String purchaseToken;
    public int purchaseState;
}
