package com.obnomex.p4pnext.paylib.google;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The Google Billing Service forwards billing requests to the Google Play Market. It binds to the Market's
 * billing service on demand and handles the broadcasts the Market sends back. <br>
 * 
 * Purchase state changes are handed to {@link BillingDispatcher}.
 * 
 * @see PurchaseDatabase
 * @see BillingDispatcher 
 * @see PurchaseUpdateHandler
 */
public class GoogleBillingService extends Service implements ServiceConnection {
	
	private static IMarketBillingService billingService;

	/** Requests waiting for the billing service to be bound */
	private static LinkedList<RequestTask> pendingRequests = new LinkedList<RequestTask>();

	/** Sent requests waiting for their response, by request id */
	private static HashMap<Long, RequestTask> requestsById = new HashMap<Long, RequestTask>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent, startId);
		
		// Not sticky: a killed process is not restarted with a null intent. Requests held in the
		// static lists are lost with the process.
		return START_NOT_STICKY;
	}

	public void handleIntent(Intent intent, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.obnomex.action.GET_PURCHASE_INFORMATION".equals(action)) {
				String notifyId = intent.getStringExtra("notification_id");
				getPurchaseInformation(startId, new String[]{ notifyId });
			}
			else if ("com.obnomex.action.CONFIRM_NOTIFICATION".equals(action)) {
				String[] notifyIds = intent.getStringArrayExtra("notification_id");
				confirmNotifications(startId, notifyIds);
			}
			else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
				String signedData = intent.getStringExtra("inapp_signed_data");
				String signature = intent.getStringExtra("inapp_signature");
				handlePurchaseData(startId, signedData, signature);
			}
			else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
				// -1 marks a missing id. No request is stored under a negative id, so the response
				// is ignored.
				long requestId = intent.getLongExtra("request_id", -1L);
				// A missing response code defaults to the ordinal of RESULT_ERROR.
				BillingConstants.ResponseCode responseCode = BillingConstants.ResponseCode.fromValue(intent.getIntExtra("response_code", BillingConstants.ResponseCode.RESULT_ERROR.ordinal()));
				handleResponse(requestId, responseCode);
			}
		}
	}

	private boolean bindBillingService() {
		try {
			return getApplicationContext().bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, BIND_AUTO_CREATE);
		}
		catch (SecurityException e) {
			return false;
		}
	}

	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotificationsTask(startId, notifyIds).enqueue();
	}

	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new GetPurchaseInfoTask(startId, notifyIds).enqueue();
	}

	/**
	 * Parses the signed purchase data, dispatches each purchase by its state and confirms the received notifications.
	 * 
	 * @param startId
	 * @param signedData
	 * @param signature
	 */
	private void handlePurchaseData(int startId, String signedData, String signature) {
		List<PurchaseDatabase.PurchaseInfo> purchases = PurchaseDatabase.parsePurchases(signedData, signature);
		
		// When parsing yields null, nothing is dispatched or confirmed. The handler is told to
		// finish the current order instead.
		if (purchases == null) {
			BillingDispatcher.flush();			
		}
		else {
			List<String> notifyIds = new ArrayList<String>();
			// Must be set before the first dispatch, since every dispatched purchase counts down
			// from this value.
			BillingDispatcher.setPendingCount(purchases.size());
			
			for (PurchaseDatabase.PurchaseInfo purchase : purchases) {
				if (purchase.notifyId != null) {
					notifyIds.add(purchase.notifyId);
				}
				if (purchase.state == BillingConstants.PurchaseState.PURCHASED) {
					BillingDispatcher.dispatch(this, purchase.state, purchase.productId, purchase.signedData, purchase.orderId, purchase.signature);
				}
				else if (purchase.state == BillingConstants.PurchaseState.REFUNDED) {
					// refund the purchase
					notifyApplication("payLibRefundResult", new Object[]{ purchase.productId, purchase.signature, purchase.signedData });
				}
				else if (purchase.state == BillingConstants.PurchaseState.CANCELED) {
					// cancel the purchase
					notifyApplication("payLibCancelResult", new Object[]{ purchase.productId, purchase.signature, purchase.signedData });
				}
			}

			// Only notifications carried by the data are confirmed. An empty list sends no
			// request.
			if (!notifyIds.isEmpty()) {
				confirmNotifications(startId, notifyIds.toArray(new String[notifyIds.size()]));
			}
		}
	}

	/**
	 * Passes the response to the request it belongs to and forgets that request.
	 * 
	 * @param requestId
	 * @param responseCode
	 */
	private void handleResponse(long requestId, BillingConstants.ResponseCode responseCode) {
		RequestTask request = requestsById.get(requestId);
		if (request != null) {
			request.onResponse(responseCode);
		}
		// Removed even when no request matched, so each id gets at most one response.
		requestsById.remove(requestId);
	}

	/**
	 * Runs the pending requests in order. Stops the service once all of them ran, or binds again when one fails.
	 */
	private void processPendingRequests() {
		// Holds the highest start id among the sent requests. stopSelf(id) stops the service only
		// if no later start command arrived, so newer intents still run.
		int maxStartId = -1;
		for (;;) 
		{
			RequestTask request = pendingRequests.peek();
			if (request == null) 
			{
				break;
			}
			// A request leaves the queue only once it was sent. On failure it stays at the head,
			// so the next connection retries it first and order is kept.
			if (request.execute()) 
			{
				pendingRequests.remove();
				if (maxStartId < request.getStartId()) 
				{
					maxStartId = request.getStartId();
				}
			}
			else {
				
				/*
				 * Bind to the billing service again, the pending requests run once it is connected.
				 */
				bindBillingService();
				
				// Returns without stopping the service. The remaining requests, including the
				// failed one, wait for onServiceConnected.
				return;
			}
		}
		// A value of -1 means no request ran, so the service keeps running.
		if (maxStartId >= 0) 
		{
			stopSelf(maxStartId);
		}
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IMarketBillingService.Stub.asInterface(service);
		processPendingRequests();
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Later requests queue and rebind instead of calling a dead binder.
		billingService = null;
	}	
	
	/**
	 * <br>
	 * Responsible for notifying the application. The method is looked up by name on the application object;
	 * if it does not exist, nothing happens.
	 * 
	 * @param methodName The name of the method to call	
	 * @param args The arguments passed to the method call
	 */
	private void notifyApplication(String methodName, Object[] args) {
		try {
			// The application class must declare a public method with this name taking three
			// Strings. The arguments are passed as productId, signature, signedData.
			this.getApplication().getClass().getMethod(methodName, String.class, String.class, String.class).invoke ( this.getApplication(), args);
		}
		catch (SecurityException e) {

		}
		catch (NoSuchMethodException e) {

		}
		catch (IllegalArgumentException e) {

		}
		catch (IllegalAccessException e) {

		}
		catch (InvocationTargetException e) {

		}
	}

	/**
	 * A request to the Market billing service.
	 */
	abstract class RequestTask {
		/** The request id of the request task */
		protected long requestId;

		private final int startId;

		public RequestTask(int startId) {
			this.startId = startId;
		}

		public int getStartId() {
			return startId;
		}

		/**
		 * Runs the request now, or queues it and binds to the billing service.
		 *
		 * @return false if the request could neither run nor be queued
		 */
		public boolean enqueue() {
			// Sends the request at once when bound. Otherwise it is queued and a bind is started.
			// If binding fails, the request is dropped and not queued.
			if (!execute()) {
				if (bindBillingService()) {
					pendingRequests.add(this);
				}
				else {
					return false;
				}
			}
			return true;
		}

		/**
		 * Sends the request if the billing service is bound.
		 * 
		 * @return true if the request was sent
		 */
		public boolean execute() {
			if (billingService != null) {
				try {
					requestId = sendRequest();
					// A negative id is not registered, so any later response for it finds no
					// request.
					if (requestId >= 0) {
						// remember the request so its asynchronous response can be matched
						requestsById.put(requestId, this);
					}
					// Counts as sent even with a negative id, so processPendingRequests removes it
					// from the queue.
					return true;
				}
				catch (RemoteException e) {
					onRemoteError(e);
				}
			}
			return false;
		}

		protected abstract long sendRequest() throws RemoteException;

		/**
		 * Clearing the binder makes later execute calls return false. Those requests are then
		 * queued and a new bind is attempted.
		 */
		protected void onRemoteError(RemoteException e) {
			billingService = null;
		}

		protected void onResponse(BillingConstants.ResponseCode responseCode) { }

		/**
		 * Creates the bundle with the fields every billing request carries.
		 * 
		 * @param request
		 * @return
		 */
		protected Bundle createRequestBundle(String request) {
			Bundle bundle = new Bundle();
			bundle.putString("BILLING_REQUEST", request);
			bundle.putInt("API_VERSION", BillingConstants.API_VERSION);
			// Identifies this package to the Market as the requester.
			bundle.putString("PACKAGE_NAME", getPackageName());
			return bundle;
		}

		/**
		 * 
		 * @param api
		 * @param response
		 */
		protected void handleResult(String api, Bundle response) {

			int responseValue = response.getInt("RESPONSE_CODE");
			BillingConstants.ResponseCode.fromValue(responseValue);
		}
	}

	class ConfirmNotificationsTask extends RequestTask {
		final String[] notifyIds;

		public ConfirmNotificationsTask(int startId, String[] notifyIds) {
			super(startId);
			this.notifyIds = notifyIds;
		}

		
		@Override
		protected long sendRequest() throws RemoteException {
			Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notifyIds);
			Bundle response = billingService.sendBillingRequest(request);
			handleResult("On ConfirmNotifications", response);
			return response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
		}

	}

	class GetPurchaseInfoTask extends RequestTask {
		final String[] notifyIds;
		long nonce;

		public GetPurchaseInfoTask(int startId, String[] notifyIds) {
			super(startId);
			this.notifyIds = notifyIds;
		}

		@Override
		protected long sendRequest() throws RemoteException {
			nonce = PurchaseDatabase.generateNonce();			
			Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", notifyIds);
			Bundle response = billingService.sendBillingRequest(request);
			handleResult("On getPurchaseInformation", response);
			
			long requestId = response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
			
			return requestId;
		}

		@Override
		protected void onRemoteError(RemoteException e) {
			// The nonce generated for this request is discarded, because the request never reached
			// the Market.
			super.onRemoteError(e);
			PurchaseDatabase.removeNonce(nonce);
		}

		
	}
}
