/*
 * Connects to the store's in-app billing service (version 3 of its AIDL interface) as soon as it
 * is built, and then offers purchases, product detail lookups and restores of owned items over
 * that binder. A purchase takes the single pendingPurchase slot through beginPurchase and starts a
 * buy intent. finishPurchase closes it, either straight away when the service answers with a
 * failure or later from onActivityResult once the returned data and signature have been checked.
 * Lookups and restores run as AsyncTasks that page through the service with continuation tokens
 * and report to listeners. Every service call relies on the binder that onServiceConnected stores;
 * until that runs, both availability flags stay false and purchase returns null.
 */
package com.obnomex.p4pnext.paylib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.billing.ProductDetails.ProductType;
import com.obnomex.p4pnext.callback.Listeners.CacheListener;
import com.obnomex.p4pnext.callback.Listeners.PaymentCallback;
import com.obnomex.p4pnext.callback.Listeners.ProductsListener;
import com.obnomex.p4pnext.config.BillingConstants;
import com.obnomex.p4pnext.paylib.BillingProvider;
import com.obnomex.p4pnext.paylib.google.GoogleBillingConfig;
import com.obnomex.p4pnext.paylib.google.billing.Base64;
import com.obnomex.p4pnext.paylib.google.billing.BillingException;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GooglePlayBilling extends BillingProvider{

	/**
	 * A single Calendar shared by all instances. stripTime overwrites its fields on every call, so
	 * results follow the default time zone.
	 */
	private static Calendar calendar;
	static {
		calendar = Calendar.getInstance();
	}
	protected String publicKeyString;
	/**
	 * When true, buy intents ask for GoogleBillingConfig.TEST_PRODUCT_ID instead of the real sku,
	 * onActivityResult skips signature verification, and every successful purchase is consumed.
	 */
	private boolean testMode = false;
	
	/**
	 * Binding is asynchronous, so service stays null until onServiceConnected runs later, and
	 * calls made right after construction find no service.
	 */
	public GooglePlayBilling(Context context, String publicKeyString,boolean testMode) {
		super(context);
		this.testMode = testMode;
		this.publicKeyString = publicKeyString;
		connect();
	}
	
	/**
	 * Parses one purchase JSON record; malformed JSON throws JSONException to the caller. valid
	 * only means that productId, token and signature are all non-empty, because the signature
	 * itself is checked separately through verifyPurchase.
	 */
	class PurchaseData {
		boolean valid = false;
		
		String itemType;
		String rawData;
		
		String orderId;
		String packageName;
		String productId;
		long purchaseTime;
		int purchaseState;
		String developerPayload;
		String purchaseToken;
		
		String signature;
		
		public PurchaseData(String itemType,String rawData, String signature) throws JSONException {
			this.itemType = itemType;
			this.rawData = rawData;
	        JSONObject json = new JSONObject(this.rawData);
	        packageName = json.optString("packageName");
	        productId = json.optString("productId");
	        purchaseTime = json.optLong("purchaseTime");
	        purchaseState = json.optInt("purchaseState");
	        developerPayload = json.optString("developerPayload");
	        // The token is read from "token" first, then from "purchaseToken", and is empty if
	        // neither key exists.
	        purchaseToken = json.optString("token", json.optString("purchaseToken"));
	        // A missing orderId becomes a made-up one; for example, a purchaseTime of 1500 gives
	        // "test-transaction-1500".
	        orderId = json.optString("orderId","test-transaction-"+purchaseTime);
	        this.signature = signature;
	        valid = !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(purchaseToken) && !TextUtils.isEmpty(this.signature);
		}
	}
	
	/**
	 * Background task that finds an owned in-app item by sku and consumes it, so an item reported
	 * as already owned can be bought again. It has no onPostExecute, so its Boolean result is not
	 * delivered anywhere.
	 */
	protected class FindAndConsumeTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return consumeIfOwned(params);
		}
		
		protected Boolean consumeIfOwned(String ...skus) {
			try {
				// Only the first argument is used. An empty array throws here, which the catch
				// below turns into false.
				String sku = skus[0];
				String token = null;
				do {
					Bundle result = service.getPurchases(3, context.getPackageName(),
							"inapp", token);
					// A missing code defaults to 6, and like any non-zero code it stops the
					// search.
					int response = result.getInt("RESPONSE_CODE", 6);
					if (response != 0 || !result.containsKey("INAPP_PURCHASE_ITEM_LIST")
							|| !result.containsKey("INAPP_PURCHASE_DATA_LIST") || !result.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
						break;
					}
					ArrayList<String> productIdList = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The three lists are parallel, so the same index gives the id, data and
					// signature of one purchase.
					for (int i = 0; i < productIdList.size(); i++) {
						String productId = productIdList.get(i);
						if (!productId.equalsIgnoreCase(sku)) {
							continue;
						}
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						PurchaseData pd = new PurchaseData("inapp",purchaseData,signature);
						// The first matching record ends the search, and the result is whether the
						// consume call returned 0.
						int rc = service.consumePurchase(3,context.getPackageName(),pd.purchaseToken);
						return rc == 0;
					}
					// A null or empty continuation token means there are no more pages.
					token = result.getString("INAPP_CONTINUATION_TOKEN");
				} while (!TextUtils.isEmpty(token));
			} catch (Throwable t) { }
			return false;
		}
    }
	
	/**
	 * State of the one purchase in flight. sku holds the purchase id that purchase builds (store
	 * sku plus a timestamp); that id is sent as the developer payload and compared in
	 * onActivityResult. Consumables count as "inapp" here, and only subscriptions use "subs".
	 */
	protected class PendingPurchase {
		String sku;
		String billingType;
		PaymentCallback callback;
		ProductDetails product;
		Object extra;
		protected PendingPurchase(String sku,PaymentCallback cb,ProductDetails product, Object extra) {
			this.sku = sku;
			callback = cb;
			this.product = product;
			this.extra = extra;
			billingType = product.getType() == ProductType.SUBSCRIPTION ? "subs" : "inapp"; 
		}
	}
	
	/**
	 * beginPurchase fills this slot and finishPurchase clears it, both synchronized on this
	 * instance, so only one purchase can be pending at a time.
	 */
	protected PendingPurchase pendingPurchase = null;
	
	/**
	 * Non-null while a restore is running, which makes restorePurchases refuse a second one;
	 * onRestoreResult clears it.
	 */
	protected RestorePurchasesTask restoreTask = null;
	
	/**
	 * Consumes a known purchase token in the background. onConsumeResult is an empty hook that
	 * receives true only when the service returned 0.
	 */
	protected class ConsumeTask extends AsyncTask<Void, Integer, Boolean> {
		protected String purchaseToken;
		protected ConsumeTask(String purchaseToken) {
			this.purchaseToken = purchaseToken;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return consumeInBackground(params);
		}
		
		protected Boolean consumeInBackground(Void... params) {
			try {
				int rc = service.consumePurchase(3, context.getPackageName(), purchaseToken);
				return rc == 0;
			} catch (Throwable t) { }
			return false;
		}
		
		@SuppressWarnings("unused")
		protected void onConsumeResult(Boolean consumed) {
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onConsumeResult(result);
		}
    };
    
	protected class QueryDetailsTask extends AsyncTask<Void,Integer,List<ProductDetails>> {

    	protected ArrayList<String> inAppSkus = new ArrayList<String>(); 
    	protected ArrayList<String> subsSkus = new ArrayList<String>();
    	protected ProductsListener listener;
    	
    	protected QueryDetailsTask(List<String> skus,ProductsListener listener) {
    		for (String id : skus) {
    			// With no sku mapper the id is just lowercased, so "Gold_Pack" becomes
    			// "gold_pack".
    			String mappedId = getSkuMapper() == null ? id.toLowerCase() : getSkuMapper().toStoreSku(id);
    			// Ids with a config key go to the subscription list after appendConfigValue; all
    			// other ids stay in the in-app list unchanged.
    			if (hasConfigKey(mappedId)) {
    				subsSkus.add(appendConfigValue(mappedId));
    			} else {
    				inAppSkus.add(mappedId);
    			}
    		}
    		this.listener = listener;
    	}
    	
    	@Override
    	protected List<ProductDetails> doInBackground(Void... params) {
    		return queryDetailsInBackground(params);
    	}
    	
    	protected List<ProductDetails> queryDetailsInBackground(Void... params) {
    		// Each getSkuDetails call gets at most 20 ids. For 45 ids, the batches cover 0–20,
    		// 20–40 and 40–45, with the end capped at the list size.
    		final int BATCH_SIZE = 20;
    		ArrayList<ArrayList<String>> batches = new ArrayList<ArrayList<String>>();
    		for (int i = 0; i < inAppSkus.size();i+=BATCH_SIZE) {
    			int size = (i + BATCH_SIZE) > inAppSkus.size() ? inAppSkus.size() : i + BATCH_SIZE;
    			// subList is only a view, so it is copied into a new ArrayList, which is what
    			// putStringArrayList takes.
    			List<String> sublist = inAppSkus.subList(i, size);
    			batches.add(new ArrayList<String>(sublist));
    		}
			List<ProductDetails> results = new ArrayList<>();
			for (ArrayList<String> products : batches) {
				// A failure inside a batch, such as a remote error or a record missing a required
				// field, drops the rest of that batch. Earlier results and later batches are kept.
				try {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", products);
					Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(),"inapp", querySkus);
					
					// A non-zero response code skips the batch silently.
					if (skuDetails.getInt("RESPONSE_CODE") == 0) {
					   ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
					   for (String thisResponse : detailsList) {
						   JSONObject object = new JSONObject(thisResponse);
						   String sku = object.getString("productId");
						   String price = object.getString("price");
						   String title = object.getString("title");  
						   String description = object.getString("description");
						   String type = object.getString("type");  
						   // The store id goes back through toLocalSku when a mapper exists. Type
						   // "subs" gives SUBSCRIPTION and anything else gives ENTITLED, so this
						   // lookup never produces CONSUMABLE.
						   ProductDetails prod = new ProductDetails(getSkuMapper() == null ? sku : getSkuMapper().toLocalSku(sku),type.equals("subs") ? ProductType.SUBSCRIPTION : ProductType.ENTITLED,false);
						   prod.setGroup(title);
						   // The title is stored as the group and the description as the token.
						   prod.setToken(description);
						   // The currency defaults to EUR and the micros amount to "0" when the
						   // record lacks them.
						   prod.setPriceInfo(price, object.optString("price_currency_code","EUR"), object.optString("price_amount_micros", "0"));
						   results.add(prod);
					   }
				   }
				} catch (Throwable t) {
				}
			}
			// The same batch list is reused for the subscription ids.
			batches.clear();
			//handle subscriptions
			for (int i = 0; i < subsSkus.size();i+=BATCH_SIZE) {
				int size = (i + BATCH_SIZE) > subsSkus.size() ? subsSkus.size() : i + BATCH_SIZE;
    			List<String> sublist = subsSkus.subList(i, size);
    			batches.add(new ArrayList<String>(sublist));
			}
			for (ArrayList<String> products : batches) {
				try {
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", products);
					Bundle skuDetails = service.getSkuDetails(3, context.getPackageName(),"subs", querySkus);
					
					if (skuDetails.getInt("RESPONSE_CODE") == 0) {
					   ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
					   for (String thisResponse : detailsList) {
						   JSONObject object = new JSONObject(thisResponse);
						   String sku = object.getString("productId");
						   // stripSuffix is applied to the store id before mapping, so the
						   // reported id differs from the one that was sent to the store.
						   String stripped = stripSuffix(sku);
						   String price = object.getString("price");
						   String title = object.getString("title");  
						   String description = object.getString("description");
						   String type = object.getString("type");  
						   ProductDetails prod = new ProductDetails(getSkuMapper() == null ? stripped : getSkuMapper().toLocalSku(stripped),type.equals("subs") ? ProductType.SUBSCRIPTION : ProductType.ENTITLED,false);
						   prod.setGroup(title);
						   prod.setToken(description);
						   prod.setPriceInfo(price, object.optString("price_currency_code","EUR"), object.optString("price_amount_micros", "0"));
						   results.add(prod);
					   }
				   }
				} catch (Throwable t) {
				}
			}
			// The result may be empty but is never null.
			return results;
    	}
    	
    	@Override
    	protected void onPostExecute(List<ProductDetails> result) {
    		notifyDetails(result);
    	}
    	
    	/**
    	 * Exceptions thrown by the listener are swallowed.
    	 */
    	protected void notifyDetails(List<ProductDetails> details) {
    		try {
    			listener.onProductsLoaded(details);	
    		} catch (Throwable t) { }
    	}
    }
	
	/**
	 * Walks in-app purchases and then subscriptions page by page, checks each record with
	 * verifyPurchase and PurchaseData.valid, and reports it to the CacheListener. These callbacks
	 * run on the background thread, not the main thread.
	 */
	protected class RestorePurchasesTask extends AsyncTask<Void,Integer,Boolean> {
		
		protected CacheListener listener;
		protected Object extraData;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return restorePurchases(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			onRestoreResult(result);
		}
		
		public RestorePurchasesTask(CacheListener listener, Object extraData) {
			this.listener = listener;
			this.extraData = extraData;
		}
		
		protected Boolean restorePurchases(Void... params) {
			// Set to true after each page has been handled; it stays false only if the first page
			// of both loops fails.
			boolean finished = false;
			String token = null;
			int restored = 0;
			try {
				do {
						Bundle result = service.getPurchases(3, context.getPackageName(),
								"inapp", token);
						int response = result.getInt("RESPONSE_CODE", 6);
						if (response != 0 || !result.containsKey("INAPP_PURCHASE_ITEM_LIST")
								|| !result.containsKey("INAPP_PURCHASE_DATA_LIST") || !result.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
							break;
						}
						ArrayList<String> purchaseDataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// Records that fail either check are skipped and not counted.
						for (int i = 0; i < purchaseDataList.size(); i++) {						
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							if (!verifyPurchase(publicKeyString, purchaseData, signature)) {
								continue;
							}
							PurchaseData data = new PurchaseData("inapp",purchaseData,signature);
							if (!data.valid) {
								continue;
							}
							// restored counts only records that passed both checks. The callback
							// receives the local id first and the raw store id last.
							restored++;
							//call back
							listener.onPurchaseResult(getSkuMapper() == null ? data.productId : getSkuMapper().toLocalSku(data.productId), data.developerPayload, extraData, data.orderId, data.purchaseToken, data.productId); 
						}
						token = result.getString("INAPP_CONTINUATION_TOKEN");
					finished = true;
				} while (!TextUtils.isEmpty(token));
				
				// The token is reset so the subscription walk starts from the first page.
				token = null;
				do {
						Bundle result = service.getPurchases(3, context.getPackageName(),
								"subs", token);
						int response = result.getInt("RESPONSE_CODE", 6);
						if (response != 0 || !result.containsKey("INAPP_PURCHASE_ITEM_LIST")
								|| !result.containsKey("INAPP_PURCHASE_DATA_LIST") || !result.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
							break;
						}
						ArrayList<String> purchaseDataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						for (int i = 0; i < purchaseDataList.size(); i++) {						
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							if (!verifyPurchase(publicKeyString, purchaseData, signature)) {
								continue;
							}
							PurchaseData data = new PurchaseData("subs",purchaseData,signature);
							if (!data.valid) {
								continue;
							}
							// The subscription is reported under the stripped store id, with its
							// purchase time cut back to midnight by stripTime.
							String id = stripSuffix(data.productId);
							if (getSkuMapper() != null) {
								getSkuMapper().toLocalSku(data.productId);
							}
							restored++;
							//call back
							listener.onSubscriptionResult(id,data.developerPayload, extraData, data.orderId, stripTime(new Date(data.purchaseTime)), null, data.purchaseToken, data.productId); 
						}
						token = result.getString("INAPP_CONTINUATION_TOKEN");
					finished = true;
				} while (!TextUtils.isEmpty(token));
				// finished is true if any page from either loop was fully handled.
				listener.onStatus(finished,restored);
			} catch (Throwable t) {
			}
			// reported at the end of every run, also after an error
			listener.onStatus(false,restored);
			// onRestoreResult ignores this value.
			return null;
		}
		
		/**
		 * Runs on the main thread, so restorePurchases can start a new restore after this returns.
		 */
		protected void onRestoreResult(Boolean result) {
			restoreTask = null;
		}
	}
	
	/**
	 * setPackage makes the intent explicit for the store package, which bindService requires for
	 * service intents on newer Android releases.
	 */
	protected void connect() {
		Intent serviceIntent = new Intent(BillingConstants.BIND_ACTION);
		serviceIntent.setPackage(BillingConstants.STORE_PACKAGE);
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
	}
	
	/**
	 * Written in onServiceConnected and read by purchase; both are false until the service
	 * connects.
	 */
	protected boolean inAppAvailable = false;
	protected boolean subsAvailable = false;
	
	ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost; later calls fail inside their try blocks and
            // report failure.
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Initialize service
			GooglePlayBilling.this.service = IInAppBillingService.Stub.asInterface(service);
            String packageName = context.getPackageName();
			// Reset on every connection so stale flags from an earlier binding do not survive.
			subsAvailable = false;
			inAppAvailable = false;
			try {
				// Subscription support is taken to imply in-app support, so the in-app check only
				// runs when subscriptions are unsupported.
				int status = GooglePlayBilling.this.service.isBillingSupported(3, packageName, "subs");
				if (status == 0) {
					subsAvailable = true;
					inAppAvailable = true;
				} else {
					status = GooglePlayBilling.this.service.isBillingSupported(3, packageName, "inapp");
					if (status == 0) {
						inAppAvailable = true;
					}
				}
			} catch (RemoteException e) {
				// A remote error leaves both flags false, so purchase will return null.
				e.printStackTrace();
			}
        }
    };
	
	IInAppBillingService service;

	@Override
	public String purchase(final Activity activity, final PaymentCallback cb, final ProductDetails product, Object extra) {
		// A subscription needs subsAvailable, and every purchase needs inAppAvailable.
		if (product.getType() == ProductType.SUBSCRIPTION && !subsAvailable) {
			return null;
		}
		if (!inAppAvailable) {
			return null;
		}
		
		String pid = null;
		
		try {
			String sku = product.resolveProductId();
			if (product.getType() == ProductType.SUBSCRIPTION) {
				// Subscription skus get the same appendConfigValue as in QueryDetailsTask, so the
				// id matches what the store knows.
				sku = appendConfigValue(sku);
			}
			// For sku "gold" at 1000 ms this gives "gold-1000", unique per attempt.
			pid = sku + "-" + System.currentTimeMillis();
			// Fails when another purchase is pending; nothing is reported then, and the existing
			// slot is untouched.
			if (!beginPurchase(pid, cb, product, extra)) {
				return null;
			}
			product.setLabel(sku);
			
			// The purchase id goes out as the developer payload that onActivityResult later
			// compares.
			Bundle buyIntentBundle = service.getBuyIntent(3,context.getPackageName(), testMode ? GoogleBillingConfig.TEST_PRODUCT_ID : sku,
					product.getType() == ProductType.SUBSCRIPTION ? "subs" : "inapp", pid);
			int responseCode = buyIntentBundle.getInt("RESPONSE_CODE",6);

			switch (responseCode) {
				// item already owned
				case 7 : {
					// Only consumables are consumed in the background so a later attempt can
					// succeed; this attempt is still reported as failed.
					if (product.getType() == ProductDetails.ProductType.CONSUMABLE) {
						new FindAndConsumeTask().execute(testMode ? GoogleBillingConfig.TEST_PRODUCT_ID : sku);
					}
					finishPurchase(false,null,null);
					pid = null;
					break;
				}
				case 0 : {
					PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// request code checked again in onActivityResult
					int PURCHASE_REQUEST = 724840119;
					// The result reaches the activity's onActivityResult, which must pass it to
					// this provider's onActivityResult.
					activity.startIntentSenderForResult(buyIntent.getIntentSender(),
							PURCHASE_REQUEST, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));		
					break;
				}
				default : {
					finishPurchase(false,null,null);
					pid = null;
					break;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			pid = null;
		}
		return pid;
	}

	@Override
	public void requestProducts(ProductsListener listener, List<String> products, String productGroup) {
		// executeOnExecutor exists only from API 11, so older devices fall back to execute.
		QueryDetailsTask queryTask = new QueryDetailsTask(products,listener);
		if (Build.VERSION.SDK_INT <= 10) {
			queryTask.execute((Void) null);
		}
		else {
			queryTask.executeOnExecutor(queryExecutor, (Void) null);
		}
	}
	
	/**
	 * A single thread, so product lookups run one at a time in the order they were requested.
	 */
	Executor queryExecutor = Executors.newSingleThreadExecutor();

	@Override
	public boolean restorePurchases(CacheListener callback, Object extra) {
		// A second restore is refused with false and gets no callbacks.
		if (restoreTask != null) {
			return false;
		}
		restoreTask = new RestorePurchasesTask(callback,extra);
		if (Build.VERSION.SDK_INT <= 10) {
			restoreTask.execute((Void) null);
		}
		else {
			restoreTask.executeOnExecutor(executor, (Void) null);
		}
		
		return true;
	}
	
	@Override
	public boolean onActivityResult(int resultCode, int success, Intent data) {
		int PURCHASE_REQUEST = 724840119;
		if (resultCode != PURCHASE_REQUEST) {
		    return false;
		}
		
		//handle callback
		try {
			
			int responseCode = data.getIntExtra("RESPONSE_CODE", 6);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Success needs RESULT_OK, response code 0, and both data and signature present.
			if ((success == Activity.RESULT_OK) && (responseCode == 0) && (purchaseData != null) && (signature != null)) {
				// If no purchase is pending this throws, and the catch below reports failure.
				PurchaseData pd = new PurchaseData(pendingPurchase.billingType,purchaseData,signature);
				// The payload must equal the pending purchase id, and outside testMode the
				// signature must verify. If either check fails, failure is reported but the order
				// id and token are still passed on.
				if (!pendingPurchase.sku.equals(pd.developerPayload) || (!testMode && !verifyPurchase(publicKeyString, purchaseData, signature))) {
					finishPurchase(false, pd.orderId, pd.purchaseToken);
				} else {
					// Consuming runs in the background, and finishPurchase does not wait for it.
					if ((pendingPurchase.product.getType() == ProductDetails.ProductType.CONSUMABLE) || testMode) {
						new ConsumeTask(pd.purchaseToken).execute((Void)null);
					}
					finishPurchase(true,pd.orderId, pd.purchaseToken);
				}
			} else {
				finishPurchase(false, null, null);
			}
			
		}
		catch (Throwable t) {
			t.printStackTrace();
			finishPurchase(false, null, null);
		}
		return true;
	}
	
	protected synchronized boolean beginPurchase(String pid,PaymentCallback cb,ProductDetails product, Object extra) {
		if (pendingPurchase != null) {
			return false;
		}
		pendingPurchase = new PendingPurchase(pid, cb, product, extra);
		return true;
	}
	
	/**
	 * Stores the order id as the product detail and the token as its extra before calling back.
	 * Callback errors are swallowed, and the slot is always cleared.
	 */
	protected synchronized void finishPurchase(boolean success, String orderId, String purchaseToken) {
		try {
			pendingPurchase.product.setDetail(orderId);
			pendingPurchase.product.setExtra(purchaseToken);
			pendingPurchase.callback.onPurchase(pendingPurchase.sku, pendingPurchase.product, success, pendingPurchase.extra);
		} catch (Throwable t) {
		}
		pendingPurchase = null;
	}
	
	/**
	 * Needs non-null data, a non-empty signature and both checks to pass. Any error, such as an
	 * undecodable key, gives false.
	 */
	protected boolean verifyPurchase(String publicKey,String dataJson, String dataSignature) {
		if (dataJson == null || TextUtils.isEmpty(dataSignature)) {
			return false;
		}
    	try {
    		PublicKey key = decodePublicKey(publicKey);
    		return verifySignature(key, dataJson, dataSignature)
					&& verifyBundleSignature(dataJson.getBytes(), key, Base64.decode(dataSignature));
    	} catch (Throwable t) {
    		return false;
    	}
	}
	
	/**
	 * Base64 text is decoded to X.509 key bytes and turned into a key with the configured
	 * algorithm. Failures throw unchecked exceptions, which verifyPurchase catches.
	 */
	protected PublicKey decodePublicKey(String encodedPublicKey) {
        try {
            // base64 decode the base64 encoded string
            byte[] decodedKey = Base64.decode(encodedPublicKey);

            // X.509 encoded key spec
            X509EncodedKeySpec x509 = new X509EncodedKeySpec(decodedKey);

            // generate PublicKey
            KeyFactory keyFactory = KeyFactory.getInstance(BillingConstants.KEY_ALGORITHM);
            return keyFactory.generatePublic(x509);
        } catch (NoSuchAlgorithmException e) {
            // key algorithm is not available
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // the key spec is incorrect
            throw new IllegalArgumentException(e);
        } catch (BillingException e) {
            throw new IllegalArgumentException(e);
        }
	}
	
	/**
	 * The data is signed as its bytes in the platform default charset. A mismatch or any of the
	 * listed exceptions gives false.
	 */
	protected boolean verifySignature(PublicKey publicKey, String purchaseData, String signature) {
		try {
            Signature sig = Signature.getInstance(BillingConstants.SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(purchaseData.getBytes());
            if (sig.verify(Base64.decode(signature))) {
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (BillingException e) {
        }
		return false;
	}
	
	/**
	 * The classes and methods are looked up by the names in BillingConstants. The key is attached,
	 * the data set and the signature verified in that order, and any failure gives false.
	 */
	protected boolean verifyBundleSignature(byte[] signedData, Object publicKey, byte[] signature) {
        // second check of the signature, done through reflection
		try {
			Class<?> helper = Class.forName(BillingConstants.HELPER_CLASS_NAME);
			Class<?> interfac = Class.forName(BillingConstants.INTERFACE_CLASS_NAME);
			Object obj = helper.getDeclaredMethod(BillingConstants.FACTORY_METHOD, String.class).invoke(this, BillingConstants.SIGNATURE_ALGORITHM);

			Method attach = obj.getClass().getMethod(BillingConstants.ATTACH_METHOD, interfac);
			Method setData = obj.getClass().getMethod(BillingConstants.SET_DATA_METHOD, Class.forName(BillingConstants.BYTE_ARRAY_CLASS_NAME));
			Method verify = obj.getClass().getMethod(BillingConstants.VERIFY_METHOD, Class.forName(BillingConstants.BYTE_ARRAY_CLASS_NAME));

			attach.invoke(obj, publicKey);
			setData.invoke(obj, signedData);
			Object suc = verify.invoke(obj, signature);
			// The boxed result is compared with false; a null result throws and is caught as
			// failure.
			return !suc.equals(false);
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Cuts a date back to midnight in the default zone, so 14:30:15.250 becomes 00:00:00.000 on
	 * the same day.
	 */
	public static Date stripTime(Date time) {
		calendar.setTime(time);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTime();
	}
}
