/*
 * Call order is: construct with the activity, call startSetup to bind the service and check v3
 * support, then use queryInventoryAsync, launchPurchaseFlowWithRetry and consumeAsync. Every one
 * of these uses mService, which is set only once the service connects. A purchase start records
 * its request code and listener, and handleActivityResult uses them once and clears the listener.
 * Inventory queries and consumes block on new threads and post their results back through
 * mHandler. Every outcome is reported as an IabResult: Play's own response codes pass through
 * unchanged, and local failures use the negative IABHELPER_ codes.
 */
package com.caldaza.utils.iab;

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
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing (AIDL v3) for one activity: binds the Play billing service, lists owned in-app
 * items, buys and consumes them. Listeners are called on the main thread. Signatures are not
 * checked here; the platform server checks each receipt, so the public key is not used locally.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	/**
	 * Play billing response codes used directly: 0 is success, and 7 means the item is already
	 * owned and not yet consumed.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	/**
	 * Local failure codes are negative, so they cannot clash with Play's response codes, which are
	 * 0 or above.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;
	static final int IABHELPER_UNKNOWN_ERROR = -1008;

	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * The billing AIDL version passed on every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	/**
	 * Supplies the package name, binds the service and starts the purchase screen, so each helper
	 * serves this one activity.
	 */
	private Activity mActivity;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only between a successful isBillingSupported check and a disconnect.
	 */
	private boolean mSetupDone = false;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * mRequestCode, mPurchasingItemType and mPurchaseListener describe the one purchase in
	 * progress; a second launch overwrites them.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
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
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	public IabHelper(Activity activity, String base64PublicKey) {
		mActivity = activity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final String packageName = mActivity.getPackageName();
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is wrapped as the AIDL interface before any call is made on it.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// Checks v3 in-app support for this package. Any non-zero code fails setup
					// with that code and leaves mSetupDone false.
					int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					mSetupDone = true;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					e.printStackTrace();
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// On disconnect the helper goes back to not set up. If the system reconnects the
				// binding, onServiceConnected runs again, repeating the check and calling the
				// listener again.
				mService = null;
				mSetupDone = false;
			}
		};

		// The explicit package makes the intent resolve only to the Play Store's billing service;
		// implicit service intents are rejected by bindService from Android 5.0.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no such service can be bound. The listener then gets code
		// 3, billing unavailable, and onServiceConnected never runs.
		if (!mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts as success. On failure it is replaced by the exception's result, and the
				// inventory passed on stays null.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory();
				} catch (IabException e) {
					result = e.getResult();
				}
				final IabResult fResult = result;
				final Inventory fInv = inv;
				// The blocking query runs on the new thread; only the listener call is posted to
				// the main looper.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(fResult, fInv);
					}
				});
			}
		}).start();
	}

	private Inventory queryInventory() throws IabException {
		Inventory inv = new Inventory();
		String continueToken = null;
		// Pages through the owned items. Each call passes the previous page's continuation token,
		// starting with null, until the service returns no token.
		try {
			do {
				Bundle ownedItems = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCodeFromBundle(ownedItems);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The two lists are parallel, so entry i of one belongs to entry i of the other.
				if (purchaseDataList == null || signatureList == null) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < purchaseDataList.size(); i++) {
					// Purchase parses the JSON; a parse error becomes IABHELPER_BAD_RESPONSE in
					// the catch below.
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
				}
				// An absent or empty token ends the loop.
				continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
		return inv;
	}

	/**
	 * Starts the Play purchase screen; its result comes back through the activity's
	 * onActivityResult, which must hand it to handleActivityResult. If the item is already owned
	 * (an earlier purchase never consumed), the flow ends with that owned purchase as a success,
	 * so the caller consumes it and reports its receipt.
	 */
	public void launchPurchaseFlowWithRetry(String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// Runs on the caller's thread and blocks on the service. The empty string is the
			// developer payload, so none is attached to the purchase.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCodeFromBundle(buyIntentBundle);
			// For code 7, the owned purchase of this sku is looked up and returned as a success.
			// If it is not among the owned items, the flow falls through and reports code 7 as a
			// failure.
			if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
				Purchase owned = queryInventory().getPurchase(sku);
				if (owned != null) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Item already owned."), owned);
					return;
				}
			}
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			// The flow state is stored only after a valid buy intent, so a failed start leaves
			// nothing pending for handleActivityResult.
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = ITEM_TYPE_INAPP;
			// The three zeros are the flags mask, flag values and extra flags. The result arrives
			// in the activity's onActivityResult with this request code.
			mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			e.printStackTrace();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		} catch (IabException e) {
			listener.onIabPurchaseFinished(e.getResult(), null);
		}
	}

	/**
	 * Returns true when the result belonged to the purchase flow started here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no purchase is in progress, are left
		// to the caller's own handling.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before use, so a repeated result with the same code is not
		// reported twice.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE counts as OK, following getResponseCodeFromBundle.
		int responseCode = getResponseCodeFromBundle(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// RESULT_OK with code 0 gives a parsed Purchase. RESULT_OK with another code passes that
		// code on. RESULT_CANCELED maps to -1005. Any other result code is logged and maps to
		// -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			// A success needs both the purchase JSON and its signature to be present.
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			try {
				Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			Log.e(TAG, "Purchase failed. Result code: " + resultCode + ". Response: " + getResponseDesc(responseCode));
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		// The single purchase goes through the list path, and the first result is unwrapped for
		// the single-item listener.
		consumeAsyncInternal(Collections.singletonList(purchase), new OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, listener);
	}

	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Purchases are consumed one after another on this thread. A failure is recorded
				// and the loop goes on, so results line up one to one with the purchases.
				final List<IabResult> results = new ArrayList<>();
				for (Purchase purchase : purchases) {
					try {
						consume(purchase);
						results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
					} catch (IabException e) {
						results.add(e.getResult());
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Called on the main thread with the same list that was passed in.
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	private void consume(Purchase purchase) throws IabException {
		String token = purchase.getToken();
		// A purchase without a token fails here, before any service call.
		if (TextUtils.isEmpty(token)) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			// The service returns 0 when the purchase is consumed; any other code is thrown as
			// that code.
			int response = mService.consumePurchase(API_VERSION, mActivity.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson(), e);
		}
	}

	private static int getResponseCodeFromBundle(Bundle b) {
		// Example: RESPONSE_CODE stored as an Integer 7 returns 7, and a Long works too because
		// both are Numbers. A null bundle or an absent key returns 0. A value of any other type
		// returns -1002.
		Object o = b != null ? b.get(RESPONSE_CODE) : null;
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return o == null ? BILLING_RESPONSE_RESULT_OK : IABHELPER_BAD_RESPONSE;
	}

	static String getResponseDesc(int code) {
		// Turns a code into "code:text" for logs. Codes 0 to 8 are Play's, the negatives are this
		// helper's, and anything else prints as "N:Unknown".
		switch (code) {
			case 0:
				return "0:OK";
			case 1:
				return "1:User Canceled";
			case 2:
				return "2:Service Unavailable";
			case 3:
				return "3:Billing Unavailable";
			case 4:
				return "4:Item unavailable";
			case 5:
				return "5:Developer Error";
			case 6:
				return "6:Error";
			case 7:
				return "7:Item Already Owned";
			case 8:
				return "8:Item not owned";
			case IABHELPER_REMOTE_EXCEPTION:
				return "-1001:Remote exception during initialization";
			case IABHELPER_BAD_RESPONSE:
				return "-1002:Bad response received";
			case IABHELPER_SEND_INTENT_FAILED:
				return "-1004:Send intent failed";
			case IABHELPER_USER_CANCELLED:
				return "-1005:User cancelled";
			case IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
				return "-1006:Unknown purchase response";
			case IABHELPER_MISSING_TOKEN:
				return "-1007:Missing token";
			case IABHELPER_UNKNOWN_ERROR:
				return "-1008:Unknown error";
			default:
				return code + ":Unknown";
		}
	}
}
