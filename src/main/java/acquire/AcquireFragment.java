package acquire;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import billing.BillingManagerProvider;
import billing.SkuInfo;

import de.syronor.pushtv.R;

import java.util.Collections;

/**
 * Purchase dialog for unlimited use: shows the product with its price and a buy button, or says
 * that no product can be had, or that the purchase is made.
 */
public class AcquireFragment extends DialogFragment {
    private static final String SKU_UNLIMITED = "unlimited_access_pushtv";

    private BillingManagerProvider provider;
    private TextView statusText;
    private Button buyButton;
    private SkuInfo skuInfo;

    public void setProvider(BillingManagerProvider provider) {
        this.provider = provider;
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.acquire_title);
        // Restored by the framework after recreation, the dialog serves the activity that hosts it.
        if (provider == null && getActivity() instanceof BillingManagerProvider) {
            provider = (BillingManagerProvider) getActivity();
        }
        final View root = inflater.inflate(R.layout.acquire_fragment, container, false);
        statusText = root.findViewById(R.id.acquire_status);
        buyButton = root.findViewById(R.id.acquire_buy);
        buyButton.setOnClickListener(v -> provider.getBillingClient().launchBillingFlow(skuInfo, null));
        refresh();
        return root;
    }

    /**
     * Shows the state again once both view and provider are there.
     */
    public void refresh() {
        if (statusText == null || provider == null) {
            return;
        }
        buyButton.setVisibility(View.GONE);
        if (provider.isUnlimitedAccess()) {
            statusText.setText(R.string.acquire_gekauft);
            return;
        }
        // A recreated activity connects its store client only in onResume; onPurchasesRestored refreshes.
        if (provider.getBillingClient() == null) {
            statusText.setText(R.string.acquire_nicht_verfuegbar);
            return;
        }
        statusText.setText(R.string.acquire_laden);
        provider.getBillingClient().querySkuDetailsAsync(BillingClient.SkuType.INAPP,
                Collections.singletonList(SKU_UNLIMITED), (responseCode, skus) -> {
                    skuInfo = null;
                    if (skus != null) {
                        for (SkuInfo sku : skus) {
                            if (SKU_UNLIMITED.equals(sku.getSku())) {
                                skuInfo = sku;
                            }
                        }
                    }
                    if (skuInfo == null) {
                        statusText.setText(R.string.acquire_nicht_verfuegbar);
                    } else {
                        statusText.setText(skuInfo.getTitle() + "\n" + skuInfo.getPrice());
                        buyButton.setVisibility(View.VISIBLE);
                    }
                });
    }
}
