/*
 * Defines the billing helper contract: initialise it with SKU lists, register listeners through
 * chaining setters, launch a purchase by SKU code and query purchases. IabResult treats any
 * response code other than OK as a failure. Inventory wraps a purchase list, which may be null,
 * and answers per-SKU questions that count only purchases in the PURCHASED state.
 */
package ru.mirelor.calories.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface IBillingHelper
{
	IBillingHelper init(Context lifecycleOwner, List<String> knownSubscriptionSKUs, List<String> knownInappSKUs);

	public boolean	isConnected();

	interface PurchasesRequestListener{
		void onQueryResponse(@NonNull IabResult result, @Nullable Inventory inv);
	}
	/**
	 * Receives the acknowledged-purchase inventory after queries and updates.
	 */
	interface QueryPurchesCallback{
		void OnQueryResponse(Inventory inventory);
	}
	class IabResult {
		private final BillingResult result;

		public IabResult(BillingResult result) {
			this.result = result;
		}

		public boolean isFailure() {
			return result.getResponseCode() != BillingClient.BillingResponseCode.OK;
		}
	}

	/**
	 * A null list behaves as empty. A purchase with several SKUs matches if any one of them equals
	 * the one asked for.
	 */
	class Inventory {
		List<Purchase> purchases;

		public Inventory(List<Purchase> list) {
			purchases = list;
		}
		public Purchase getPurchase(String sku) {
			if (purchases == null) return null;
			for (Purchase p : purchases)
				for (String sk : p.getSkus())
					if (sk.equals(sku) && (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
						return p;
			return null;
		}

		/**
		 * Returns the time of the first matching purchased entry, or -1 if there is none.
		 */
		public long	getPurchaseTime(String sku) {
			if (purchases == null) return -1;
			for (Purchase p :purchases)
				for (String sk : p.getSkus())
					if (sk.equals(sku) && (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED))
						return p.getPurchaseTime();
			return -1;
		}
		/**
		 * Uses the same match as getPurchase, returning whether a match exists.
		 */
		public boolean	haveSku(String sku) {
			if (purchases == null) return false;
			for (Purchase purchase: purchases)
				for (String s: purchase.getSkus())
					if (s.equals(sku))
						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) return true;
			return false;
		}
	}

	IBillingHelper setPurchaseListener(PurchasesRequestListener listener);
	IBillingHelper setSubscribeRequestListener(QueryPurchesCallback sreqListener);

	void launchPurchaseFlow(Activity activity, String code);

	void getPurchases();

}
