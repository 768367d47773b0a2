/*
 * Describes one purchasable item (id, type, price text, title) for lists and for starting a
 * purchase flow. It is built either from plain values or from a library SkuDetails, whose fields
 * are copied and which is also kept.
 */
package billing;

import com.android.billingclient.api.SkuDetails;

public class SkuInfo {
    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final SkuDetails skuDetails;

    public SkuInfo(String sku, String type, String price, String title) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;

        // Instances made from plain values have no library object, so getSkuDetails returns null
        // for them.
        this.skuDetails = null;
    }



    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getType() {
        return type;
    }

    public SkuInfo(SkuDetails skuDetails) {
        this.sku = skuDetails.getSku();
        this.type = skuDetails.getType();
        this.price = skuDetails.getPrice();
        this.title = skuDetails.getTitle();
        this.skuDetails = skuDetails;
    }
}
