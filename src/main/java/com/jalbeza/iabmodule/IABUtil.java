/*
 * Runs a single Play Billing purchase. buy shows a progress dialog, builds a BillingClient,
 * connects it, and queries details for one product. buyProduct then launches the billing flow for
 * the first result. The outcome arrives in the purchases listener, which acknowledges the purchase
 * if needed. notifyOrder then records the order in the "BIBLE" preferences and sends a local
 * "com.jalbeza.billing" broadcast. Failures dismiss the dialog, and most of them show a Snackbar
 * through toastMessage.
 */
package com.jalbeza.iabmodule;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class IABUtil {
	/**
	 * Marks the order id as true and sets the "billing" flag. A null order id sets only the flag
	 * and broadcasts without an "orderId" extra. The local broadcast reaches only receivers
	 * registered in this process.
	 */
	static void notifyOrder(Activity activity, String orderId){
		Intent intentAction = new Intent();
		intentAction.setAction("com.jalbeza.billing");
		SharedPreferences.Editor editor= activity.getSharedPreferences("BIBLE",Context.MODE_PRIVATE).edit();
		if(orderId!=null) {
			editor.putBoolean(orderId, true);
			intentAction.putExtra("orderId", orderId);
		}
		editor.putBoolean("billing", true);
		editor.apply();

		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(activity);
   		broadcastManager.sendBroadcast(intentAction);
	}
	
	/**
	 * Posts to the UI thread, so it can be called from billing callbacks, and anchors the Snackbar
	 * on the activity's content view.
	 */
	static void toastMessage(final Activity activity, final String message){
		activity.runOnUiThread(new Runnable() {
        	public void run() {
				View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
				Snackbar.make(activity, view, message, Snackbar.LENGTH_LONG).show();
        	}});
	}

	/**
	 * Shared by every buy call, and each call replaces it. A listener from an earlier call
	 * therefore acknowledges and ends the connection through whichever client was created last.
	 */
	static BillingClient globalBillingClient;
	public static void  buy(final Activity activity, final String productId, final String productType){
		final Dialog progressDialog = new Dialog(activity);
		View loaderView = LayoutInflater.from(activity).inflate(R.layout.progress_dialog_layout, null);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setContentView(loaderView);
		progressDialog.show();
		// Only purchases in the PURCHASED state are handled. Purchases in other states, such as
		// pending, leave the dialog open and send no notification.
		PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
						&& purchases != null) {
					for (Purchase purchase : purchases) {
						String orderId = purchase.getOrderId();

						if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
							if (!purchase.isAcknowledged()) {
								AcknowledgePurchaseParams acknowledgePurchaseParams =
										AcknowledgePurchaseParams.newBuilder()
												.setPurchaseToken(purchase.getPurchaseToken())
												.build();
								// Acknowledgement is asynchronous. The dialog is dismissed
								// whatever the result, but the connection is ended and the order
								// recorded only on OK.
								globalBillingClient.acknowledgePurchase(acknowledgePurchaseParams,result->{
									progressDialog.dismiss();
									if(result.getResponseCode()==BillingClient.BillingResponseCode.OK){
										globalBillingClient.endConnection();
										notifyOrder(activity, orderId);
									}
								});
							} else {
								progressDialog.dismiss();
								notifyOrder(activity, orderId);
							}
						}
					}
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
					progressDialog.dismiss();
					globalBillingClient.endConnection();
					notifyOrder(activity, null);
				} else {
					progressDialog.dismiss();
				}
			}
		};

		final BillingClient billingClient = BillingClient.newBuilder(activity.getApplicationContext())
			    .setListener(purchasesUpdatedListener)
			    .enablePendingPurchases()
			    .build();
		globalBillingClient = billingClient;
		billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                	List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                	// Any type other than "inapp", compared case-insensitively, is queried as a
                	// subscription.
                	String productTypeLocal = productType.equalsIgnoreCase("inapp")?BillingClient.ProductType.INAPP:BillingClient.ProductType.SUBS;
					productList.add(
							QueryProductDetailsParams.Product.newBuilder()
									.setProductId(productId)
									.setProductType(productTypeLocal)
									.build());
					QueryProductDetailsParams queryProductDetailsParams =
							QueryProductDetailsParams.newBuilder()
									.setProductList(productList)
									.build();
                	
                	billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
						@Override
						public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
							if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
								try {
									// Exceptions from buyProduct are only logged, with the product
									// id as the tag, and the dialog stays open.
									buyProduct(activity, billingClient, list, progressDialog);
								} catch (Exception e) {
									Log.e("jalbeza", productId, e);
								}
							}else{
								progressDialog.dismiss();
								String errorMessage = "query product error:"+billingResult.getResponseCode()+
										" "+billingResult.getDebugMessage();
								toastMessage(activity, errorMessage);
							}
						}
					});
                	
                }else {
                    progressDialog.dismiss();
                    String errorMessage = "Pay error:"+billingResult.getResponseCode()+
							" "+billingResult.getDebugMessage();
					toastMessage(activity, errorMessage);
                }
            }

            // A lost connection dismisses the dialog silently.
            public void onBillingServiceDisconnected() {
                progressDialog.dismiss();
            }
		});
	  }
	
	/**
	 * Uses only the first ProductDetails. A subscription also needs an offer token, and the first
	 * subscription offer's token is used. A null or empty list dismisses the dialog and reports
	 * that billing data could not be retrieved.
	 */
	static void buyProduct(Activity activity, BillingClient billingClient, List<ProductDetails> detailsList, Dialog progressDialog){
		if(detailsList!=null&&detailsList.size()>0){
			ProductDetails productDetails = detailsList.get(0);
			List<BillingFlowParams.ProductDetailsParams> productList = new ArrayList<>();
			if(productDetails.getProductType().equalsIgnoreCase(BillingClient.ProductType.SUBS)){
				productList.add(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetails)
								.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken())
								.build()
				);
			}else{
				productList.add(
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(productDetails)
								.build()
				);
			}
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(productList)
					.build();
			BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
			// On OK the dialog stays open until the purchases listener dismisses it. Otherwise it
			// is closed here and the product description is shown in the error.
			if(billingResult.getResponseCode()!=BillingClient.BillingResponseCode.OK){
				progressDialog.dismiss();
				String message = "Launch billing flow error:"+productDetails.getDescription();
				toastMessage(activity, message);
			}
		}else{
			progressDialog.dismiss();
			String message = "Pay error: Can not retrieve billing data.";
			toastMessage(activity, message);
		}
	}
}
