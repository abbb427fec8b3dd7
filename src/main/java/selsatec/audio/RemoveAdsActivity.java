/*
 * Builds a screen in code with a description and a buy button, and starts BillingStandIn.purchase
 * for the product id from resources when the button is tapped. The listener logs every result and
 * sets the "isPurchased" preference only when paid. VerseActivity reads that preference to skip ad
 * loading. A toast then reports success or failure.
 */
package selsatec.audio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingStandIn;

/**
 * Offers the purchase that removes the ads. A paid purchase stores "isPurchased".
 */
public class RemoveAdsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and captured by the click listener, which is why it is final.
        final String productId = getString(R.string.product_id);
        AnalyticsTracker.INSTANCE.logScreenView(this, "Remove ads");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AppHelper.INSTANCE.dpToPx(this, 16);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(this);
        text.setText(R.string.remove_ads_desc);
        Button buy = new Button(this);
        buy.setText(R.string.buy);
        layout.addView(text);
        layout.addView(buy);
        setContentView(layout);

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BillingStandIn.purchase(RemoveAdsActivity.this, productId, new BillingStandIn.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(String product, boolean paid) {
                        AnalyticsTracker.INSTANCE.logEvent(RemoveAdsActivity.this, "Purchase", product, String.valueOf(paid));
                        // Nothing here ever writes false, so a failed purchase leaves an earlier
                        // true value in place.
                        if (paid)
                            AppHelper.INSTANCE.getPreferences(RemoveAdsActivity.this).edit().putBoolean("isPurchased", true).apply();
                        // The toast is shown for both outcomes, after the preference write has
                        // been queued.
                        Toast.makeText(RemoveAdsActivity.this, paid ? R.string.purchase_ok : R.string.purchase_failed, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
