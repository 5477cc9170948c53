/*
 * A consume-response callback that does nothing with the result it receives; the BillingHelper
 * given to its constructor is only stored.
 */
package ru.mirelor.calories.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

class EmptyConsumeResponseListener implements ConsumeResponseListener {
    final BillingHelper billingHelper;

    EmptyConsumeResponseListener(final BillingHelper billingHelper) {
        this.billingHelper = billingHelper;
    }

    @Override
    public void onConsumeResponse(BillingResult result, String s) {

    }
}
