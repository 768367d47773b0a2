/*
 * Parameters for a SKU-detail lookup: a builder collects the SKU ids and type, and build() hands
 * itself to the private constructor, which copies both fields.
 */
package billing;

import java.util.List;

public class SkuDetailsParams {

    public static SkuParamsBuilder builder() {
        return new SkuParamsBuilder();
    }

    private List<String> skus;
    private String type;

    public String getType() {
        return type;
    }

    public List<String> getSkus() {
        return skus;
    }

    public static class SkuParamsBuilder {
        private List<String> skus;
        private String type;

        /**
         * Package-private, so outside code starts from SkuDetailsParams.builder().
         */
        SkuParamsBuilder() { }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(this);
        }

        public SkuParamsBuilder setSkus(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public SkuParamsBuilder setType(String type) {
            this.type = type;
            return this;
        }
    }

    /**
     * The list reference is stored, not copied, so later changes by the caller show through
     * getSkus.
     */
    private SkuDetailsParams(SkuParamsBuilder builder) {
        type = builder.type;
        skus = builder.skus;
    }
}
