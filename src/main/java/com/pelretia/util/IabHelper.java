/*
 * Wraps Google Play's in-app billing service. startSetup binds the service, and the connection
 * callback stores it in mService, so every other call needs setup to have connected first.
 * Inventory queries run on a worker thread and report back through a main-looper Handler. A
 * purchase opens the store's buy screen and ends only when the Activity passes its result to
 * handleActivityResult. mAsyncOperation lets one query or purchase run at a time; synchronized
 * flagStartAsync and flagEndAsync guard it, and disposeWhenFinished waits on it. Each purchase,
 * whether owned or just bought, must pass verifyPurchase against the base64 public key before it
 * is reported.
 */
package com.pelretia.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3) for "inapp" products, and checks
 * each purchase's signature against the app's base64 public key before it is reported as owned
 * or bought. One asynchronous operation runs at a time.
 */
public class IabHelper
{
	// Google Play's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Codes 0 and above come from the service and are passed on unchanged in IabResult, so a
	 * listener can tell, for example, a cancel (1) from no billing (3).
	 */
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// IabHelper's own codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These are all negative, so they can never clash with the service's own non-negative codes in
	 * the same IabResult field.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Passed as the first argument of every service call, so the service answers with its version
	 * 3 bundle layout and keys.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Batch size for getSkuDetails: 45 SKUs go out as three requests covering indexes 0 to 19, 20
	 * to 39 and 40 to 44.
	 */
	static final int SKU_DETAILS_BATCH = 20;

	// Bundle keys of the billing service
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	private static final String TAG = "IabHelper";

	/**
	 * Holds the application context, so binding in startSetup and unbinding in disposeWhenFinished
	 * go through the same context whichever Activity built the helper.
	 */
	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so every listener call posted through it runs on the UI thread,
	 * even when the work ran on the inventory thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;

	/**
	 * Null until onServiceConnected runs, and cleared again on disconnect or dispose.
	 * queryInventory reports billing unavailable while it is null.
	 */
	private IInAppBillingService mService;
	/**
	 * Set only when bindService returned true, so disposeWhenFinished unbinds a connection only if
	 * it was actually bound.
	 */
	private ServiceConnection mServiceConn;

	/** The running asynchronous operation, or null. */
	private String mAsyncOperation;
	/**
	 * Set when disposal is asked for during an operation; flagEndAsync clears it and then does the
	 * disposal.
	 */
	private boolean mDisposeAfterAsync = false;

	/**
	 * Stored by launchPurchaseFlow just before the buy screen starts; handleActivityResult matches
	 * incoming results against this code and this listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey)
	{
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * Binds Google Play's billing service and checks that it supports "inapp" billing. The
	 * listener hears the outcome on the main thread once the service connects, or at once when
	 * the device has no billing service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The service result reaches the listener only from onServiceConnected, so on success the
		// listener runs after startSetup has already returned.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Dropping the reference makes the next inventory query fail with billing
				// unavailable, instead of calling a dead binder.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mService = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					// The service returns 0 when "inapp" billing is supported; any other code
					// becomes the result's code, so the listener sees the service's reason.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "In-app billing is not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Checks that the store package offers the bind action before binding, so a device without
		// it fails fast and never reaches bindService.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()
				&& mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE))
		{
			// bindService returned true, so the connection is kept and the outcome will come
			// through onServiceConnected.
			mServiceConn = connection;
		}
		else
		{
			// Called right away, on the caller's thread, because no connection callback will ever
			// come.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Unbinds the service, or does so once the running asynchronous operation ends. */
	public synchronized void disposeWhenFinished()
	{
		// An operation is still running: only the flag is set, and flagEndAsync calls this method
		// again once mAsyncOperation is null.
		if (mAsyncOperation != null)
		{
			mDisposeAfterAsync = true;
			return;
		}
		if (mServiceConn != null)
		{
			mContext.unbindService(mServiceConn);
		}
		// Cleared even when nothing was bound, so a helper that failed setup ends in the same
		// state as one that was disposed.
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned "inapp" purchases and, when querySkuDetails is set, the details of those
	 * and of moreItemSkus, off the main thread; the listener hears the outcome on the main thread.
	 * Subscriptions are not queried.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException
	{
		// Throws IabAsyncInProgressException before any thread starts if a query or purchase is
		// already running.
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Starts as success and is replaced by the exception's result, in which case the
				// inventory stays null for the listener.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inventory = null;
				try {
					inventory = queryInventory(querySkuDetails, moreItemSkus);
				} catch (IabException e) {
					result = e.getResult();
				}
				// The flag is cleared on the worker thread before the listener is posted, so the
				// listener can start another operation from its callback.
				flagEndAsync();

				final IabResult finalResult = result;
				final Inventory finalInventory = inventory;
				mMainHandler.post(new Runnable() {
					@Override
					public void run()
					{
						listener.onQueryInventoryFinished(finalResult, finalInventory);
					}
				});
			}
		}, "IabHelper inventory").start();
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws IabException
	{
		if (mService == null)
		{
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The billing service is not connected.");
		}
		Inventory inventory = new Inventory();
		ArrayList<String> skus = new ArrayList<String>();
		try {
			// null asks for the first page; each answer may carry a token for the next page.
			String continueToken = null;
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				// A non-zero RESPONSE_CODE throws IabException with that code, and the worker
				// hands it to the listener.
				checkResponse(owned, "getPurchases");
				ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (dataList == null || signatureList == null)
				{
					throw new IabException(IABHELPER_BAD_RESPONSE, "getPurchases answered without purchase lists.");
				}
				for (int i = 0; i < dataList.size(); i++)
				{
					// A purchase that fails verification is logged and dropped: it joins neither
					// the inventory nor the SKU list whose details are fetched.
					if (verifyPurchase(dataList.get(i), signatureList.get(i)))
					{
						Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
						inventory.addPurchase(purchase);
						// Owned SKUs are gathered, so their details are fetched along with
						// moreItemSkus.
						skus.add(purchase.getSku());
					}
					else
					{
						logError("Owned purchase left out, its signature does not verify: " + dataList.get(i));
					}
				}
				// A null or empty token ends the loop; a non-empty one fetches another page and
				// adds its purchases to the same inventory.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));

			if (querySkuDetails)
			{
				if (moreItemSkus != null)
				{
					for (String sku : moreItemSkus)
					{
						// The contains check keeps each SKU once, so an owned SKU also listed in
						// moreItemSkus is asked for only once.
						if (!skus.contains(sku)) skus.add(sku);
					}
				}
				// The service answers at most SKU_DETAILS_BATCH ids per request.
				for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH)
				{
					Bundle query = new Bundle();
					query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
							new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));
					Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
					checkResponse(details, "getSkuDetails");
					ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
					if (detailsList == null)
					{
						throw new IabException(IABHELPER_BAD_RESPONSE, "getSkuDetails answered without a details list.");
					}
					for (String json : detailsList)
					{
						// Only SKUs the service describes get an entry, so Inventory.getSkuDetails
						// returns null for the others.
						inventory.addSkuDetails(new SkuDetails(json));
					}
				}
			}
		} catch (RemoteException e) {
			// JSONException here comes from the Purchase or SkuDetails constructor; both it and
			// RemoteException are turned into IabException for the caller.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON while refreshing inventory.");
		}
		return inventory;
	}

	/**
	 * Starts the store's buy screen for sku, with payload as its developer payload, for result
	 * under requestCode; handleActivityResult takes the answer. A refusal from the service is
	 * heard by the listener at once, with no purchase.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) throws IabAsyncInProgressException
	{
		// Marks the purchase as running before the service is called. Every path that does not
		// open the buy screen reaches flagEndAsync below.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// On this path the flag stays set until handleActivityResult clears it, so no
				// query can start while the buy screen is open.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy " + sku + ".");
		} catch (SendIntentException e) {
			// Clears the listener stored just above, so a later activity result with this request
			// code is not taken as this flow's answer.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
		}
		// The flag is cleared before the listener runs, so the listener can start a new operation
		// from its callback.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the buy screen's answer for the request code of the running purchase flow; returns
	 * false for any other result. A purchase whose signature does not verify ends as a failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A result for another request code, or one arriving when no flow is waiting, returns
		// false and leaves the running flow and its flag untouched.
		if (requestCode != mRequestCode || listener == null)
		{
			return false;
		}
		// The listener is cleared before reporting, so the same result delivered twice is handled
		// only once.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		// With null data, getResponseCode gets a null bundle and yields 0, but the null check just
		// below decides the result first.
		int response = getResponseCode(data == null ? null : data.getExtras());
		if (data == null)
		{
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in the buy screen's result.");
		}
		else if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (purchaseData == null || signature == null)
			{
				result = new IabResult(IABHELPER_UNKNOWN_ERROR, "The store returned no purchase data or signature.");
			}
			else
			{
				try {
					// The purchase is parsed before it is verified, so on a failed signature the
					// listener still gets the Purchase together with the failure code.
					purchase = new Purchase(purchaseData, signature);
					result = verifyPurchase(purchaseData, signature)
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
							: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
				} catch (JSONException e) {
					// The constructor threw, so purchase stays null for the listener.
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data.");
				}
			}
		}
		else if (resultCode == Activity.RESULT_OK)
		{
			// The screen returned OK but the service reported a problem; its own code is passed
			// on, for example 7 when the item is already owned.
			result = new IabResult(response, "Problem purchasing the item.");
		}
		else if (resultCode == Activity.RESULT_CANCELED)
		{
			// A cancel is reported as code 1, whatever RESPONSE_CODE the data carried.
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		}
		else
		{
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		}
		logDebug("Purchase flow ended: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/** Consumes the purchase by its token, so that it can be bought again. */
	public void consume(Purchase purchase) throws IabException
	{
		String token = purchase.getToken();
		// Purchase fills a missing purchaseToken with an empty string, so a purchase whose JSON
		// has no token ends here with -1007.
		if (TextUtils.isEmpty(token))
		{
			throw new IabException(IABHELPER_MISSING_TOKEN, "The purchase of " + purchase.getSku() + " has no token.");
		}
		try {
			// Runs on the caller's thread and does not use the operation flag, so it can be called
			// while a query is running.
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				throw new IabException(response, "Error consuming " + purchase.getSku() + ".");
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
		}
	}

	/** True when signature is a SHA1withRSA signature of signedData by the app's key. */
	private boolean verifyPurchase(String signedData, String signature)
	{
		try {
			// The key is decoded and parsed on every call. A malformed key throws a
			// GeneralSecurityException, which ends as false below.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decodeBase64(mSignatureBase64)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact JSON string the service sent, which is why Purchase
			// keeps that string unchanged for this check.
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decodeBase64(signature));
		} catch (GeneralSecurityException e) {
			// A bad key, an unknown algorithm or a malformed signature all return false, just as a
			// signature that does not match would.
			logError("Signature verification failed: " + e);
			return false;
		}
	}

	/** The service leaves RESPONSE_CODE out when it is OK; it may come as an Integer or a Long. */
	private static int getResponseCode(Bundle bundle)
	{
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		// For example, Integer 7 or Long 7L both give 7. A missing key, a null bundle or a
		// non-number value give 0, which is OK.
		return code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
	}

	private static void checkResponse(Bundle bundle, String call) throws IabException
	{
		// checkResponse turns any non-zero code into IabException, so callers go on only with an
		// OK bundle.
		int response = getResponseCode(bundle);
		if (response != BILLING_RESPONSE_RESULT_OK)
		{
			throw new IabException(response, call + " failed.");
		}
	}

	/**
	 * Synchronized together with flagEndAsync and disposeWhenFinished, because the inventory
	 * thread ends operations while the main thread starts them.
	 */
	private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if (mAsyncOperation != null)
		{
			throw new IabAsyncInProgressException("Can't start " + operation + " because "
					+ mAsyncOperation + " is in progress.");
		}
		mAsyncOperation = operation;
	}

	private synchronized void flagEndAsync()
	{
		// Cleared before the deferred dispose runs, so disposeWhenFinished sees no running
		// operation and unbinds. Java locks are reentrant, so that nested synchronized call does
		// not block.
		mAsyncOperation = null;
		if (mDisposeAfterAsync)
		{
			mDisposeAfterAsync = false;
			disposeWhenFinished();
		}
	}

	private void logDebug(String msg)
	{
		// Debug messages appear only after enableDebugLogging(true); logError always logs.
		if (mDebugLog) Log.d(TAG, msg);
	}

	private void logError(String msg)
	{
		Log.e(TAG, msg);
	}
}
