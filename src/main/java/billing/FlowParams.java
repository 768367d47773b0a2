/*
 * Describes one purchase flow to launch and is built through FlowParamsBuilder: builder() returns
 * a new builder, each setter returns the same builder for chaining, and build() passes it to the
 * private constructor. getSku reads the id through the stored SkuInfo, so it throws a
 * NullPointerException if setSkuInfo was never called.
 */
package billing;

import java.util.ArrayList;

public class FlowParams {

    public static FlowParamsBuilder builder() {
        return new FlowParamsBuilder();
    }

    private final SkuInfo skuInfo;

    public String getSku() {
        return skuInfo.getSku();
    }

    public SkuInfo getSkuInfo() {
        return skuInfo;
    }

    private FlowParams(FlowParamsBuilder builder) {
        String accountId = builder.accountId;
        this.skuInfo = builder.skuInfo;
        ArrayList<String> skus = builder.skus;
    }

    public static class FlowParamsBuilder {
        private ArrayList<String> skus;
        private SkuInfo skuInfo;
        private String accountId;

        /**
         * Package-private, so code outside the package must obtain builders from
         * FlowParams.builder().
         */
        FlowParamsBuilder() { }

        public FlowParams build() {
            return new FlowParams(this);
        }

        public FlowParamsBuilder setSkuInfo(SkuInfo skuInfo) {
            this.skuInfo = skuInfo;
            return this;
        }

        public FlowParamsBuilder setAccountId(String account) {
            accountId = account;
            return this;
        }


    }
}
