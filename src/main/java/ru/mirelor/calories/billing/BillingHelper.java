/*
 * Wraps a Play Billing client in a process-wide singleton. init stores the known SKU lists, builds
 * the client once and starts the connection. On a successful setup, it loads SKU details for both
 * types into a map and queries the owned purchases. Purchases from that query and from purchase
 * updates go through processPurchaseList, which acknowledges completed unacknowledged purchases
 * and hands them to the subscription listener. Purchase updates are also passed to the purchase
 * listener. Both listeners are called directly, so they should be set before init starts the
 * connection.
 */
package ru.mirelor.calories.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingHelper implements IBillingHelper, PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener
{
	/**
	 * Created lazily by get under a lock on the class.
	 */
	static IBillingHelper	instance;
	BillingClient client;
	List<String> knownSubscriptionSKUs;
	List<String> knownInappSKUs;
	/**
	 * Filled asynchronously by onSkuDetailsResponse and keyed by SKU. launchPurchaseFlow and
	 * processPurchaseList look SKUs up here.
	 */
	HashMap<String,SkuDetails> skuDetails;
	/**
	 * Set by the setup-finished callback and cleared on disconnect or setup error.
	 */
	boolean	connected;
	private PurchasesRequestListener purchasesRequestListener;
	private QueryPurchesCallback purchasesListener;
	List<Purchase> purchases;

	private BillingHelper(){}

	public static IBillingHelper get()
	{
		synchronized (BillingHelper.class)
		{
			if (instance == null)
				instance = new BillingHelper();
		}
		return instance;
	}

	/**
	 * A null list returns before any listener is notified. Each purchase that is PURCHASED and not
	 * yet acknowledged is acknowledged by its token, using its first SKU for the details lookup.
	 * The acknowledge result is only logged.
	 */
	private void processPurchaseList(List<Purchase> list) {
		if (list == null) return;
		for(Purchase p : list) {
			if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged()){
				String sku =  p.getSkus().get(0);
				SkuDetails  sd = skuDetails.get(sku);
				boolean inApp = sd.getType().equals(BillingClient.SkuType.INAPP);
				client.acknowledgePurchase(

						AcknowledgePurchaseParams
								.newBuilder()
								.setPurchaseToken(p.getPurchaseToken())
								.build(),
						new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
								 Log.d("BILLING", "onAcknowledgePurchaseResponse" + billingResult.getDebugMessage());
							}
						}
				);
			} //else already acknowledged
		}
		purchasesListener.OnQueryResponse(new Inventory(list));
	}

	@Override
	public void getPurchases() {
		if (!isConnected()) return;
		final List<Purchase> purchaseList = new ArrayList<>();
		// The two queries are chained so that both results collect in one list. A failed SUBS
		// query only contributes nothing, while the list is processed only if the INAPP query
		// succeeds.
		client.queryPurchasesAsync(BillingClient.SkuType.SUBS,
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
							purchaseList.addAll(list);
						}
						client.queryPurchasesAsync(BillingClient.SkuType.INAPP,
								new PurchasesResponseListener() {
									@Override
									public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
										if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
											purchaseList.addAll(list);
											processPurchaseList(purchaseList);
										}
									}
								});

					}
				});

	}

	@Override
	public IBillingHelper init(Context lifecycleOwner, List<String> knownSubscriptionSKUs, List<String> knownInappSKUs){
		this.knownSubscriptionSKUs = knownSubscriptionSKUs;
		this.knownInappSKUs = knownInappSKUs;
		skuDetails = new HashMap<>();
		purchases = new ArrayList<Purchase>();
		synchronized (BillingClient.class){
			if (client == null)
				client = BillingClient.newBuilder(lifecycleOwner)
						.setListener(this)
						.enablePendingPurchases()
						.build();
		}
		client.startConnection(this);
		return this;
	}

	public boolean	isConnected()
	{
		return connected;
	}

	public void launchPurchaseFlow(Activity act, String code)
	{
		SkuDetails details = skuDetails.get(code);
		// Does nothing until details for this SKU have arrived.
		if (details == null) return;
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(details)
				.build();
		client.launchBillingFlow(act, flowParams);
	}


	//Billing client state listener

	@Override public void onBillingServiceDisconnected()
	{
		Log.d("BILLING", "onBillingServiceDisconnected");
		connected = false;
	}
	
	
	@Override public void onBillingSetupFinished(BillingResult param1BillingResult)
	{
		// Details for both SKU types are requested, then owned purchases are queried. All three
		// calls are asynchronous and can complete in any order.
		if (param1BillingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			connected = true;
			Log.d("BILLING", "onBillingSetupFinished OK");
			client.querySkuDetailsAsync(
					SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS).setSkusList(knownSubscriptionSKUs).build(),
					this);
			client.querySkuDetailsAsync(
					SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(knownInappSKUs).build(),
					this);
			getPurchases();

		}
		else
		{
			Log.d("BILLING", "onBillingSetupFinished ERROR");
			connected = false;
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		Log.d("Billing", "onPurchasesUpdated + " + billingResult.toString());
		processPurchaseList(list);
		purchasesRequestListener.onQueryResponse(new IabResult(billingResult), new Inventory(list));
	}

	@Override
	public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
		// Later responses overwrite earlier details for the same SKU.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
		{
			for(SkuDetails details : list)
				skuDetails.put(details.getSku(), details);
		}
		else
		{
			Log.d("BILLING", "onSkuDetailsResponse ERROR"  );
		}

	}

	@Override
	public IBillingHelper setPurchaseListener(PurchasesRequestListener preqListener) {
		purchasesRequestListener = preqListener;
		return this;
	}

	@Override
	public IBillingHelper setSubscribeRequestListener(QueryPurchesCallback sreqListener) {
		purchasesListener = sreqListener;
		return this;
	}

}
