/*
 * Receives a response code and a list that may be null.
 */
package billing;

import androidx.annotation.Nullable;

import java.util.List;

public interface SkuDetailsListener {

    void onSkuDetailsResponse(int responseCode, @Nullable List<SkuInfo> skuDetailsList);

}
