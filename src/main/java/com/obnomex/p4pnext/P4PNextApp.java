/*
 * Application base that drives startup: startInit decides from the cached session whether to
 * notify the listener at once or start a load, and notifyInit hands the result over, first running
 * SessionLoadTask when the session status is 3. setupAccount opens per-account purchase and push
 * storage, and processPurchases rebuilds the purchase cache from server payments plus locally
 * restored store purchases. purchase records a new buy, and sendPendingPurchases then submits all
 * cached entries. Most methods synchronize on the app object, which serializes session and cache
 * changes between the main thread, load tasks and the sync thread.
 */
package com.obnomex.p4pnext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import com.obnomex.p4pnext.util.TextAssetStore;
import com.obnomex.p4pnext.billing.AppComponent;
import com.obnomex.p4pnext.billing.PricePair;
import com.obnomex.p4pnext.billing.Product;
import com.obnomex.p4pnext.billing.PurchaseCache;
import com.obnomex.p4pnext.billing.ProductDetails;
import com.obnomex.p4pnext.billing.ServerUrls;
import com.obnomex.p4pnext.callback.Listeners;
import com.obnomex.p4pnext.paylib.BillingProvider;
import com.obnomex.p4pnext.pushlib.PushClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class P4PNextApp extends Application {

    public static interface InitListener {
        void onInitialized(ConfigResult session);
    }

	private static P4PNextApp instance = null;

	private ConfigResult session;
    private PurchaseCache purchaseStore;
	private ConfigLoadTask loadTask = null;
	private boolean initialized = false;

	private TextAssetStore settings;
	/**
	 * Non-null while a purchase sync runs; sendPurchaseOrders clears it when done, and
	 * sendPendingPurchases starts no second sync meanwhile.
	 */
	private Thread syncThread = null;

	public ConfigResult getSession() {
		return session;
	}

    public PurchaseCache getPurchaseStore() {
        return purchaseStore;
    }

	public File getStorageDir() {
		return getApplicationContext().getExternalFilesDir(null);
	}

	/**
	 * Runs once; later calls do nothing after initialized is set.
	 */
	public void init() {
		if (!initialized) {
			settings = new TextAssetStore(getApplicationContext());

            initPayLib();

			initialized = true;
		}
	}

    /**
     * Test mode passes only the test setting to the billing provider; otherwise the store name is
     * passed as well.
     */
    protected void initPayLib() {
        if (AppConfig.instance.testPayEnabled)
            BillingProvider.initialize(this, AppConfig.instance.testPay);
        else
            BillingProvider.initialize(this, AppConfig.instance.storeName, AppConfig.instance.testPay);
    }

	/**
	 * Returns true when the listener will be notified later by a running or newly started load,
	 * false when notifyInit was already called here. The listener is stored first, so a load that
	 * is already running reports to the newest listener.
	 */
	public synchronized boolean startInit(InitListener listener) {
		if (listener == null)
			throw new IllegalArgumentException(
					"Valid instance of AppInitListener must be supplied..");

		initListener = listener;

		if (loadTask != null) {

			return true; // a load task is already running, instructed to notify
							// initListener when load finishes
		}

		// Stays false unless AppSession.initialize succeeds below; it becomes the load task's
		// argument.
		Boolean loginSuccess = false; // default is failed login
		String accountKey = null;

		// Get user login info from the Billing.
        if (BillingProvider.getInstance() == null)
            initPayLib();
		accountKey = BillingProvider.getInstance().getAccountUid();
		if (accountKey == null) {
			// we don't have any cache and user login, try to load session in
			// background
			loadTask = new ConfigLoadTask(null);
			loadTask.execute((Boolean) null);

			return true; // task has started, will notify listener when done.
		}

		// On success the previous account's session is disabled before the onInitialized hook
		// runs.
		if (AppSession.initialize(getApplicationContext(), accountKey)) {
			loginSuccess = true; // we're logged in nicely

			if (session != null)
				session.disable(); // invalidate the previous account's session
			onInitialized();
		}

		// The cached session is reused when enabled, in status 1 or 3, and younger than cacheTtl:
		// with cacheTtl 600000 ms, a session 300000 ms old is returned and one 700000 ms old falls
		// through to a reload.
		if (session != null && session.isEnabled()
				&& (session.getStatus() == 1 || session.getStatus() == 3)
				&& session.getElapsedMillis() < AppConfig.instance.cacheTtl) {
            // allow for existing session, if it's return-able
			notifyInit();
		} else if (session != null && session.getStatus() == 2
				&& !AppSession.isNetworkAvailable()) {
			// session cache failed to validate, but there's no internet to use
			// it anyway
			notifyInit();
		} else if (session != null && session.getStatus() == 2
				&& session.getElapsedMillis() < AppConfig.instance.cacheTtl
				&& AppSession.isNetworkAvailable() && !AppSession.isReady()) {
			// session is bad but still within cache ttl
			notifyInit();
		} else {
			// no cache, cache abandoned or bad cache -- should try to load it
			// now (will notify when it ends)

			loadTask = new ConfigLoadTask(accountKey);
			loadTask.execute(loginSuccess);
			return true; // session loading follows
		}
		return false;
	}

	/**
	 * Opens the account's purchase cache and push store under the external files directory. Each
	 * file is named by buildSettingsKey from the account key and a suffix, and each key is derived
	 * from the account key joined to the device id. The cache is loaded before the
	 * onPurchaseLoaded hook sees it.
	 */
	public synchronized void setupAccount(String accountKey) {
        AppSession.getWifiMac(getApplicationContext());
		String key = AppSession.buildSettingsKey(accountKey, "am");
		File amStorePath = new File(getStorageDir(), key);

		String accUdid = AppSession.getDeviceId();
		byte[] cacheCryptKey = AppConfig.instance.deriveKeyB(accountKey
				+ accUdid);
        purchaseStore = new PurchaseCache(amStorePath.getAbsolutePath(), cacheCryptKey);
        purchaseStore.ensureLoaded();
        onPurchaseLoaded(purchaseStore);

		key = AppSession.buildSettingsKey(accountKey, "push");
		File pushStorePath = new File(getStorageDir(), key);

		byte[] pushEncKey = AppConfig.instance.deriveKeyC(accountKey + accUdid);
		PushClient.create(pushStorePath.getAbsolutePath(), pushEncKey);
	}

	synchronized void setSession(ConfigResult session) {
		this.session = session;
	}

	/**
	 * Clearing loadTask lets a later startInit start a new load.
	 */
	public synchronized void notifyInit() {
		loadTask = null;

		// A missing session is replaced by new ConfigResult(-1000), so the listener never receives
		// null.
		if (session == null) {
			session = new ConfigResult(-1000);
		} else if (session.getStatus() == 3) {
			// Status 3 defers the callback: SessionLoadTask processes purchases, sets status 1 and
			// calls notifyInit again, which then reaches the listener.
			startAccountTask(session.registration.appId);
			return;
		}

		// startInit must have stored a listener before this runs.
		initListener.onInitialized(session);
	}

	public static P4PNextApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Config and product text exist before instance is published, so getInstance callers see a
        // configured app.
        AppConfig.instance = createConfig();
        AppConfig.productText = createProductSource();

		instance = this;

        String versionName = AppConfig.instance.getVersionName(this);
        String appVersion = AppConfig.instance.getAppVersion(this);
        // Startup fails unless the version name begins with the configured app version; a name
        // that only adds a suffix passes.
        if (!versionName.startsWith(appVersion)) {
            throw new IllegalArgumentException("app version IS: " + appVersion
                    + " SHOULD BE: " + versionName);
        }

	}

	protected abstract AppConfig createConfig();

    public abstract Product.ProductText createProductSource();

	public TextAssetStore getSettings() {
		return settings;
	}

	public ConfigResult onSessionLoaded(ConfigResult sess) {
		// called after a session is loaded, can use this to prepare session
		return sess;
	}

	public ConfigResult onSessionUpdated(ConfigResult sess) {
		// called if session already exists and updates it
		return sess;
	}

    /**
     * Restores local store purchases into a collector, fetches the server payment list, and
     * rebuilds the cache from it with processGroups. It then waits in 100 ms steps until the
     * billing provider reports completion and merges the restored purchases. If the server request
     * fails, nothing is merged or saved and false is returned; otherwise the result of
     * processGroups is returned.
     */
    public synchronized boolean processPurchases(ConfigResult session, PurchaseCache map) {
        PendingEventCollector collector = new PendingEventCollector();

        // restore local purchases (i.e. all previous purchases by user, on this device)
        BillingProvider.getInstance().restorePurchases(collector, null);

        ApiClient.Result pResult = ApiClient.getPayments(session
                        .getConfig().getPaymentsListUrl(),
                session.getConfig().getApplicationId());

        boolean result = false;
        if (pResult.success) {
            result = processGroups((List<ApiClient.Payment>) pResult.value, session, map);

            while (!collector.isFinished()) {
                // wait a poco
                try {
                    Thread.sleep(100);
                } catch (Throwable tT) {

                }
            }

            collector.flush(session, map);
            map.save();
        }

        return result;
    }

    public synchronized boolean processGroups(List<ApiClient.Payment> groups,
                                              ConfigResult session, PurchaseCache map) {
        // Clearing first means the cache afterwards holds only what the server groups describe.
        map.clearSubscriptions();
        map.clearEntries();

        AppComponent ac;

        for (ApiClient.Payment pg : groups) {
            Product product = null;
            // A component id of 0 selects the main component; groups whose component or product is
            // unknown are skipped.
            if (pg.appCompId != 0)
                ac = session.getRepository().getComponent(pg.appCompId);
            else ac = session.getRepository().getMainComponent();

            if (ac == null)
                continue;

            product = ac.findProduct(pg.productId);
            if (product == null)
                continue;

            Calendar calc = Calendar.getInstance();
            for (ApiClient.PurchaseRecord rec : pg.purchases) {
                // calc is reset for each record, so the end date is the purchase date plus
                // rec.days; a record with days 30 ends 30 days after purchase.
                calc.setTime(rec.purchaseDate);
                calc.add(Calendar.DAY_OF_YEAR, rec.days);

                switch (product.getPeriodType()) {
                    // Every period type other than single purchase is stored as a subscription, on
                    // every component offering the product, with the backup API URL plus the
                    // product id as its detail.
                    default:
                        for (AppComponent ap : session.getRepository()
                                .getComponents()) {
                            if (ap.hasProduct(product.getProductId()))
                                map.addSubscription(ap,
                                        product, rec.purchaseDate,
                                        calc.getTime(), AppConfig.instance.apiUrlBackup
                                                + product.getProductId(), null, null);
                        }


                        break;

                    case SINGLE_PURCHASE:
                        for (AppComponent ap : session
                                .getRepository().getComponents()) {
                            if (ap.hasProduct(product.getProductId())) {
                                getPurchaseStore().addPurchaseAt(ap, product,
                                        rec.purchaseDate, pg.itemId, AppConfig.instance.apiUrlBackup
                                                + product.getProductId(), null, null);
                            }
                        }

                        break;
                }
            }
        }

        return map.save();
    }

	public boolean isVerificationEnabled() {
		return false;
	}

	public PurchaseCache.Period purchase(PricePair set, ProductDetails purch) {
		return purchase(set, purch, false);
	}

	/**
	 * Stores a confirmed purchase and starts a background sync. One-off purchases return null;
	 * subscriptions return the period built from the current time. Test purchases use the current
	 * time and prefix the detail with the backup API URL, while real ones pass it unchanged. A
	 * null set does nothing and returns null.
	 */
	public PurchaseCache.Period purchase(PricePair set, ProductDetails purch,
						   boolean testPurchase) {
		// client side purchase processing
		PurchaseCache.Period p = null;

		if (set != null) {
			switch (set.first.getPeriodType()) {
				case SINGLE_PURCHASE:
					if (testPurchase) {
						getPurchaseStore().addPurchaseAt(set.getFirst().getComponent(), set.first,
								AppSession.getInstance().now(), purch.getReceipt(),
                                AppConfig.instance.apiUrlBackup
										+ purch.getDetail(), purch.getExtra(),
								purch.getLabel());

					} else
						getPurchaseStore().addPurchase(set.getFirst().getComponent(), set.first,
								purch.getReceipt(), purch.getDetail(), purch.getExtra(),
								purch.getLabel());

					break;
                case ABO_30:
                case ABO_60:
                case ABO_90:
                case ABO_180:
                case ABO_365:
                case ABO_XDAYS:
					if (testPurchase) {
						p = PurchaseCache.buildPeriod(set.first, AppSession
										.getInstance().now(),
								set.getFirst().getComponent());

						P4PNextApp.getInstance().getPurchaseStore()
								.addSubscription(set.getFirst().getComponent(),
										set.first, p.start, p.end,
                                        AppConfig.instance.apiUrlBackup + purch.getDetail(),
										purch.getExtra(), purch.getLabel());

					} else {
						p = PurchaseCache.buildPeriod(set.first, AppSession
										.getInstance().now(),
								set.getFirst().getComponent());

						getPurchaseStore().addSubscription(set.getFirst().getComponent(),
								set.first, p.start, p.end, purch.getDetail(),
								purch.getExtra(), purch.getLabel());
					}

					break;

			}

			// The sync runs on its own thread and is skipped while another one is active.
			getInstance().sendPendingPurchases(true);
		}

		return p;
	}

	/**
	 * Collects restore callbacks until onStatus or onCompleted marks it finished; later callbacks
	 * are dropped. Purchases are kept as 4-slot arrays and subscriptions as 6-slot arrays, and
	 * flush tells them apart by length.
	 */
	class PendingEventCollector implements Listeners.CacheListener {

		private ArrayList<Object[]> pendingEvents;
		private boolean finished = false;

		public PendingEventCollector() {
			pendingEvents = new ArrayList<Object[]>();
		}

		private synchronized void markFinished() {
			this.finished = true;

		}

		public synchronized boolean isFinished() {
			return this.finished;
		}

		@Override
		public void onPurchaseResult(String prodId, String receipt, Object prodType,
					  String detail, String extra, String label) {
			if (!isFinished())
				pendingEvents.add(new Object[]{prodId, detail, extra, label});
		}

		@Override
		public void onSubscriptionResult(String prodId, String receipt, Object prodType,
					  String detail, Date start, Date end, String extra, String label) {
			if (!isFinished())
				pendingEvents.add(new Object[]{prodId, detail, start, end,
						extra, label});
		}

		@Override
		public void onStatus(boolean completed, int errorCode) {
			markFinished();
		}

		@Override
		public void onCompleted() {
			markFinished();
		}

		/**
		 * Adds each collected event for every component that offers its product; events without a
		 * product id are skipped.
		 */
		public void flush(ConfigResult cfg, PurchaseCache map) {
			Iterator<Object[]> events = this.pendingEvents.iterator();
			Object data[];
			while (events.hasNext()) {
				data = events.next();
				String prodId = (String) data[0];
				String receipt = (String) data[1];
				if (prodId == null)
					continue;

				for (AppComponent ap : cfg.getRepository().getComponents()) {

                    // One-off purchases are added only when the cache lacks the product and
                    // getProductName gives a name; that method returns null in this class, so only
                    // overriding subclasses add them.
                    if (data.length == 4) {
						/* EXEMPLU: {prodId, receipt, extra, label}; */
						String extra = (String) data[2];
						String label = (String) data[3];
						Product prod = ap.findProduct(prodId);
						if (prod != null && !map.containsProduct(prod.getProductId())) {
							String productName = getProductName(prodId);
							if (productName != null)
								map.addPurchaseAt(ap, prod, cfg.getCurrentDate(),
										productName, receipt, extra,
										label);
						}
					} else if (data.length == 6) {
						/* EXEMPLU: {prodId, receipt, date, end, extra, label} */
						String extra = (String) data[4];
						String label = (String) data[5];
						Product p = ap.findProduct(prodId);
						// In test pay mode an unknown id falls back to findBestProduct; otherwise
						// this component is skipped.
						if (p == null)
							if (AppConfig.instance.testPayEnabled)
								p = ap.findBestProduct(prodId);
							else
								continue;

						if (p == null)
							continue;

						Date start = (Date) data[2];
						Date end = (Date) data[3];

						// Without a start date the period starts from the current date after
						// truncateToDay, and it lasts one day if no end is known.
						if (start == null) {
							start = cfg.getCurrentDate();
							PurchaseCache.truncateToDay(start);
							if (end == null) {
								Calendar c = Calendar.getInstance();
								c.setTime(start);
								c.add(Calendar.DAY_OF_YEAR, 1);
								end = c.getTime();
							}
                            map.addSubscription(ap, p, start,
									end, receipt, extra, label);
						} else {
							// With a start date, buildPeriods runs from it to the current date and
							// only the first period is stored.
							List<PurchaseCache.Period> periods = PurchaseCache.buildPeriods(p,
									start, cfg.getCurrentDate(), ap);
							if (periods != null && !periods.isEmpty())
                                map.addSubscription(ap,
										p, periods.get(0).start,
										periods.get(0).end, receipt, extra, label);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false when the cache is empty or a sync is running. With usesThread the new thread
	 * calls sendPurchaseOrders, which synchronizes on this object too, so it waits until this
	 * method returns.
	 */
	public synchronized boolean sendPendingPurchases(boolean usesThread) {
		final Vector<PurchaseCache.Entry> entries = purchaseStore.getAll();
		if (entries.size() == 0)
			return false;

		if (syncThread != null) {
			return false; // already syncing
		}

		if (usesThread) {

			syncThread = new Thread() {
				public void run() {
					sendPurchaseOrders(entries);
				}
			};

			syncThread.start();

		} else {

			sendPurchaseOrders(entries);
		}

		return true;
	}

    /**
     * Submits each cached entry to the payments buy URL and applies valid responses to the stored
     * entry. Subscriptions send their length in days from purchase to end and are skipped when
     * their component is unknown; one-off purchases send 1. A Throwable stops the loop, but the
     * cache is still saved and syncThread cleared so a later sync can start.
     */
    synchronized void sendPurchaseOrders(Vector<PurchaseCache.Entry> entries) {
        try {
            String buyUrl = session.getConfig().getPaymentsBuyUrl();
            for (int i = 0; i < entries.size(); i++) {
                PurchaseCache.Entry entry = entries.get(i);

                String appId = getSession().getConfig().getApplicationId();
                String pId = entry.getProductId();
                Integer acId = entry.getComponentId();
                Date recDate = entry.getPurchaseDate();
                String receipt = entry.getTransactionId();

                AppComponent ac = session.getRepository().getComponent(entry.getComponentId());

                if (entry instanceof PurchaseCache.SubscriptionEntry) {
                    PurchaseCache.SubscriptionEntry subscription = (PurchaseCache.SubscriptionEntry) entry;
                    int days = PurchaseCache.daysBetween(subscription.getPurchaseDate(), subscription.getEndDate());

                    if (ac != null) {
                        ApiClient.Result r = ApiClient.submitPurchase(appId, pId,
                                days, acId.intValue(), "", recDate, receipt,
                                buyUrl, subscription.getGpToken(), subscription.getOriginalProductId());
                        if (r.success && ((ApiClient.Subscription) r.value).valid) {
                            // sync this status with stored entry
                            subscription.applyEvent((ApiClient.Subscription) r.value);
                        }
                    }
                } else if (entry instanceof PurchaseCache.ProductEntry) {
                    PurchaseCache.ProductEntry purchase = (PurchaseCache.ProductEntry) entry;
                    ApiClient.Result r = ApiClient.submitPurchase(appId,
                            purchase.getProductId(), 1,
                            purchase.getComponentId(), purchase.getPurchaseId(),
                            purchase.getPurchaseDate(), purchase.getTransactionId(), buyUrl,
                            purchase.getGpToken(), purchase.getOriginalProductId());
                    if (r.success && ((ApiClient.Subscription) r.value).valid) {
                        // sync this status with stored entry
                        purchase.applyEvent((ApiClient.Subscription) r.value);
                    }
                }
            }

        } catch (Throwable t) {

        }

        purchaseStore.save();
        this.syncThread = null;
    }

	protected void onInitialized() {

	}

	protected void onPurchaseLoaded(PurchaseCache map) {
		// called when purchase history is loaded for an account
	}

	protected void onAccountChanged(String accountId) {
	}

	/**
	 * Only the listener from the latest startInit call is notified.
	 */
	private InitListener initListener;

    public boolean isAmazonStore() {
        return false;
    }

    @SuppressLint("NewApi")
	public boolean isTablet() {
		// Below API 9 the result is false, and API 9 to 12 need a screen size class of at least
		// large. From API 13 a smallest width of 0 or at least 530 dp counts, so 600 gives true
		// and 360 gives false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Device has API Level 9 or higher
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
				return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
			else {
				// Device has API Level 13 or higher
				int smallestWidth = getResources().getConfiguration().smallestScreenWidthDp;
				if (smallestWidth == 0 || smallestWidth >= 530) {
					return true;
				} else
					return false;
			}
		} else
			return false;
	}

	/**
	 * Registers the device with the server and returns null when the request or the registration
	 * fails. A reset or new registration stores the returned appId and reprocesses purchases, and
	 * a reset also checks activation. An app change returns at once without processing, and any
	 * other outcome only reprocesses purchases.
	 */
	public ApiClient.RegistrationInfo fetchLicense() {
		ApiClient.Result r = ApiClient.register(getSession()
						.getConfig().getGetAppIdUrl(),
                AppSession.getInstance().getUdid(), getSession().getConfig()
						.getApplicationId());

		if (!r.success 
				|| !((ApiClient.RegistrationInfo) r.value).success)
			return null;
		
		if (((ApiClient.RegistrationInfo) r.value).isReset) {
			AppSession.getInstance().setAppId(((ApiClient.RegistrationInfo) r.value).appId);
			
			processPurchases(session, purchaseStore);
			ApiClient.checkActivation(
					getSession().getConfig().getResetFlagUrl(),
					((ApiClient.RegistrationInfo) r.value).appId,
                    AppSession.getInstance().getUdid());
		} else if (((ApiClient.RegistrationInfo) r.value).isNew) {
			AppSession.getInstance().setAppId(((ApiClient.RegistrationInfo) r.value).appId);
			
			processPurchases(session, purchaseStore);
		} else if (((ApiClient.RegistrationInfo) r.value).appChanged)
			return ((ApiClient.RegistrationInfo) r.value);
		else
			processPurchases(session, purchaseStore);
		
		return ((ApiClient.RegistrationInfo) r.value);
	}

	public void startAccountTask(String accountKey) {
		new SessionLoadTask(getSession()).execute((Void) null);
		// CURRENT FUNCTION FLOW:
		// SessionLoadTask -> onPostExecute(...) -> setSession(...) ->
		// notifyInit()
	}

	public String getProductName(String productId) {
		return null;
	}

	public String startPayment(Activity activity,
			Listeners.PaymentCallback paymentCallback, Product product,
			ProductDetails item, Object objectItem) {
		// Proceeds only when the item's store id equals the product id, ignoring case, and sets
		// the receipt to the product id before the billing call; otherwise returns null.
		if (item.getStoreId().equalsIgnoreCase(product.getProductId())) {
			item.setReceipt(product.getProductId());
			return BillingProvider.getInstance().purchase(
					activity, paymentCallback, item, objectItem);
		}
		return null;
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
        return BillingProvider.getInstance().onActivityResult(requestCode,
                resultCode, data);
    }

	public ServerUrls getCurrentProfile() {
		return P4PNextApp.getInstance().getSession() == null ? null
				: P4PNextApp.getInstance().getSession().getConfig();
	}

	/**
	 * Shows an alert that cannot be cancelled. Its OK button opens url in a new task when url is
	 * non-empty and always finishes the activity. Any error while building or showing the dialog
	 * is ignored.
	 */
	public static void showAlert(final Activity activity, String title,
			String msg, final String url) {
		AlertDialog.Builder b;
		try {
			b = new AlertDialog.Builder(activity);

			if (title != null)
				b.setTitle(title);
			b.setMessage(msg);
			b.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							if (url != null && url.length() > 0) {
								Intent objIntent = new Intent(
										Intent.ACTION_VIEW);
								objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								objIntent.setData(Uri.parse(url));
								activity.startActivity(objIntent);
								activity.finish();
							} else {
								activity.finish();
							}
						}
					});

			b.setCancelable(false);
			AlertDialog dialog = b.create();
			dialog.show();
		} catch (Throwable t) {

		}

	}
}
