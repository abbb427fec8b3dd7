// Stand-in for the store's billing service, which is not available here: it answers unpaid.
// setPaidForTests is the only way to make it answer paid, and only a test's own call may use it.
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class BillingStandIn {
    public interface PurchaseListener {
        void onPurchaseResult(String productId, boolean paid);
    }

    private static final Set<String> PAID = new HashSet<>();

    private BillingStandIn() {
    }

    /** Whether the store holds a payment for productId. */
    public static boolean isPurchased(String productId) {
        return PAID.contains(productId);
    }

    /** Asks the store to buy productId; the answer arrives later on the main thread. */
    public static void purchase(Activity activity, final String productId, final PurchaseListener listener) {
        final boolean paid = isPurchased(productId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(productId, paid);
            }
        });
    }

    /** For tests only: makes the store answer paid (or unpaid again) for productId. */
    public static void setPaidForTests(String productId, boolean paid) {
        if (paid) {
            PAID.add(productId);
        } else {
            PAID.remove(productId);
        }
    }
}
