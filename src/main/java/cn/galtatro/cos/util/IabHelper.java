/*
 * startSetup binds the store's service and sets mSetupDone from its isBillingSupported answer.
 * startAsync refuses every operation until setup is done. startAsync and endAsync also keep
 * mAsyncOperation, so a second operation throws while one is open. Queries and consumes call
 * mService on a new thread and post their result through mUiHandler. launchPurchaseFlow leaves its
 * operation open until the activity passes the store's reply to handleActivityResult.
 */
package cn.galtatro.cos.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play in-app billing, API version 3: binds the store's billing
 * service, asks it what the user owns, starts a purchase and consumes what was
 * bought. One operation runs at a time; queries and consumes run off the UI
 * thread and every result is reported on it. Purchases are taken as the
 * service reports them: their signatures are not checked.
 */
public class IabHelper {
	/**
	 * Only 0 counts as success in IabResult; 1 and 3 are the codes this class itself reports for a
	 * cancelled purchase and for an unreachable service.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/** Failures of this side: the service could not be reached or answered nonsense. */
	static final int IABHELPER_ERROR = -1000;
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String TAG = "IabHelper";

	private final Context mContext;
	/**
	 * Handler on the main looper, so listeners of work done on worker threads always run on the UI
	 * thread.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private boolean mSetupDone;
	/**
	 * Holds the name of the open operation, or null when none is open.
	 */
	private String mAsyncOperation;
	private IInAppBillingService mService;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the service binding is not tied to the caller's
		// activity.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				// Setup counts as done only for response 0. A RemoteException becomes
				// IABHELPER_ERROR (-1000), which leaves mSetupDone false, so every later operation
				// is refused.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful"
								: "In-app billing v3 not supported"));
			}

			public void onServiceDisconnected(ComponentName name) {
				// After a lost connection, startAsync refuses operations until onServiceConnected
				// runs again.
				mSetupDone = false;
				mService = null;
			}
		};
		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the bind resolve only to the store's service.
		intent.setPackage("com.android.vending");
		// When the bind cannot start, the listener hears at once with response 3, and no
		// connection callback follows.
		if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(
					BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service not on this device"));
	}

	/**
	 * Synchronized because this check-and-set runs on the caller's thread, while endAsync runs
	 * from work posted to the UI thread.
	 */
	private synchronized void startAsync(String operation) {
		if (!mSetupDone)
			throw new IllegalStateException("Billing is not set up: "
					+ operation + " refused");
		if (mAsyncOperation != null)
			throw new IllegalStateException(operation + " refused while "
					+ mAsyncOperation + " runs");
		mAsyncOperation = operation;
		if (mDebugLog)
			Log.d(TAG, "Started " + operation);
	}

	private synchronized void endAsync() {
		if (mDebugLog)
			Log.d(TAG, "Ended " + mAsyncOperation);
		mAsyncOperation = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		startAsync("queryInventory");
		new Thread(() -> {
			final Inventory inventory = new Inventory();
			IabResult result;
			try {
				String continuation = null;
				int response;
				// Pages through the owned items, passing each page's continuation token to the
				// next call. The loop stops when no token comes back. It also stops when a page's
				// response is not 0; that code then becomes the result, and purchases already read
				// stay in the inventory.
				do {
					Bundle owned = mService.getPurchases(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP,
							continuation);
					response = owned.getInt(RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK)
						break;
					for (String json : owned
							.getStringArrayList("INAPP_PURCHASE_DATA_LIST"))
						inventory.addPurchase(new Purchase(json));
					continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (continuation != null);
				result = new IabResult(response, "Inventory query");
			} catch (RemoteException | JSONException e) {
				result = new IabResult(IABHELPER_ERROR, "Inventory query failed: "
						+ e);
			}
			final IabResult queried = result;
			// endAsync runs before the listener, so the listener can start the next operation,
			// such as a consume, without startAsync refusing it.
			mUiHandler.post(() -> {
				endAsync();
				listener.onQueryInventoryFinished(queried, inventory);
			});
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		startAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION,
					mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buy.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pending = buy.getParcelable("BUY_INTENT");
				// These are stored only once a buy intent is in hand; handleActivityResult
				// compares against them to recognise the store's reply.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pending.getIntentSender(),
						requestCode, new Intent(), 0, 0, 0);
				// The operation stays open here and is closed by handleActivityResult.
				return;
			}
			failure = new IabResult(response, "Purchase of " + sku
					+ " not started");
		} catch (RemoteException | IntentSender.SendIntentException e) {
			failure = new IabResult(IABHELPER_ERROR, "Purchase of " + sku
					+ " failed: " + e);
		}
		// On both failure paths the operation is closed before the listener hears, with a null
		// purchase.
		mPurchaseListener = null;
		endAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	/** Takes the store's answer to a purchase; false when it is not one. */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A result with another request code, or one that arrives when no purchase is pending, is
		// left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		endAsync();
		// A non-OK activity result counts as response 1. An OK result without a RESPONSE_CODE
		// extra counts as 0.
		int response = resultCode == Activity.RESULT_OK ? data.getIntExtra(
				RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK)
				: BILLING_RESPONSE_RESULT_USER_CANCELED;
		String json = data.getStringExtra("INAPP_PURCHASE_DATA");
		// An OK response that carries no purchase data is reported as -1000, because 0 would read
		// as success.
		if (response != BILLING_RESPONSE_RESULT_OK || json == null) {
			listener.onIabPurchaseFinished(new IabResult(
					response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_ERROR
							: response, "Purchase not completed"), null);
			return true;
		}
		try {
			listener.onIabPurchaseFinished(new IabResult(response,
					"Purchase completed"), new Purchase(json));
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR,
					"Purchase data unreadable: " + e), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase,
			final OnConsumeFinishedListener listener) {
		// Wraps the purchase in a one-element list and reports the first result, so both overloads
		// share one thread and one busy check.
		consumeAsync(Collections.singletonList(purchase),
				(purchases, results) -> listener.onConsumeFinished(purchase,
						results.get(0)));
	}

	public void consumeAsync(final List<Purchase> purchases,
			final OnConsumeMultiFinishedListener listener) {
		startAsync("consume");
		new Thread(() -> {
			final List<IabResult> results = new ArrayList<IabResult>();
			// Consumes in list order; a failure is recorded in its own slot and does not stop the
			// rest, so results match purchases index by index.
			for (Purchase purchase : purchases)
				results.add(consume(purchase));
			mUiHandler.post(() -> {
				endAsync();
				listener.onConsumeMultiFinished(purchases, results);
			});
		}).start();
	}

	private IabResult consume(Purchase purchase) {
		try {
			// The consume call is keyed by the purchase token; the SKU is used only in the
			// message.
			int response = mService.consumePurchase(API_VERSION,
					mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, "Consume " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_ERROR, "Consume " + purchase.getSku()
					+ " failed: " + e);
		}
	}
}
