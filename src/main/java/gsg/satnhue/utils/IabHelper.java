/*
 * Wraps the store's in-app billing service for one context. startSetup binds it and records
 * whether billing v3 is supported; launchPurchaseFlow and queryInventoryAsync both require that
 * through checkSetupDone. Only one asynchronous operation may be open at a time: flagStartAsync
 * raises the busy flag, and flagEndAsync clears it when a launch fails at once, when the inventory
 * thread ends, or when handleActivityResult takes the purchase screen's answer. A launched
 * purchase keeps its request code and listener in fields until that answer arrives. Purchase data
 * from the store is parsed into a Purchase only after verifyPurchase accepts its signature.
 */
package gsg.satnhue.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the store's in-app billing service (API 3): setup, the owned purchases and the purchase
 * flow. Each purchase is taken only when its signature verifies against the app's public key.
 */
public class IabHelper {
	/**
	 * Store response codes the helper compares against; 0 is the only value IabResult.isSuccess
	 * accepts.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes the helper makes itself for failures on its own side, e.g. -1003 when a
	 * signature does not verify.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Only this item type is ever checked for support, bought or queried.
	 */
	static final String ITEM_TYPE_INAPP = "inapp";

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper, so the inventory listener runs on the UI thread even though the
	 * query runs on a new thread.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Set only when isBillingSupported answers OK; checkSetupDone throws while it is false.
	 */
	boolean mSetupDone = false;
	/**
	 * Read and written only inside the synchronized flag methods, because the inventory thread
	 * clears it while the main thread may try to set it.
	 */
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";

	// the purchase waiting for its activity result
	int mRequestCode;
	/**
	 * Null means no purchase is pending, and handleActivityResult then returns false.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, so the bind in startSetup and the unbind in dispose use
		// the same context whichever activity built the helper.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service. The listener hears once the service has said whether it
	 * supports in-app billing, or at once when no service answers the bind intent.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Limits the intent to the store's package, so only its service can answer the bind.
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any other answer, including -1001 from a remote exception, leaves setup undone,
				// so later operations throw IllegalStateException.
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful." : "Billing v3 is not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// Checked before binding: with no matching service the listener hears code 3 at once,
		// nothing is bound, and dispose skips the unbind because mService stays null.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void dispose() {
		mSetupDone = false;
		// Clearing the listener makes a purchase answer that arrives after dispose return false
		// from handleActivityResult and reach no listener.
		mPurchaseListener = null;
		if (mService != null) {
			mContext.unbindService(mServiceConn);
		}
		mService = null;
	}

	/**
	 * Asks the store for a buy intent and starts its purchase screen; the answer arrives through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Runs before the busy flag is raised, so a helper that is not set up throws without
		// leaving the flag set.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// Bundle.getInt gives 0 when the key is absent, which counts as OK here.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts, so handleActivityResult can match the answer to
				// this purchase.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				// Leaves the busy flag set; handleActivityResult clears it when the answer comes.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// Cleared before the listener is told, so the listener can start another operation.
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Takes the purchase screen's answer. Returns false when the request code is not the pending
	 * purchase's; otherwise tells the purchase listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// An answer with another request code, or with no purchase pending, belongs to the caller
		// and is left to it.
		if ((requestCode != mRequestCode) || (mPurchaseListener == null)) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a second delivery of the same code returns false
		// and the listener may start a new operation.
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if ((resultCode != Activity.RESULT_OK) || (data == null)) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled or failed.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A missing extra defaults to OK, so only an explicit error code fails here.
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if ((response != BILLING_RESPONSE_RESULT_OK) || (purchaseData == null)) {
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase result (response: " + response + ")");
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// purchase is non-null only on the success path.
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Reads the owned purchases on a background thread and reports them on the main thread.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Both checks run on the caller's thread, so their IllegalStateException reaches the
		// caller instead of the worker thread.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult r;
				try {
					r = queryPurchases(inv);
				} catch (RemoteException e) {
					r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				final IabResult result = r;
				// Cleared on the worker thread before posting, so the helper already accepts a new
				// operation when the listener runs.
				flagEndAsync();
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	IabResult queryPurchases(Inventory inv) throws RemoteException {
		Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = ownedItems.getInt("RESPONSE_CODE");
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The response is checked first; on an error the lists are not looked at.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		if ((purchaseDataList == null) || (signatureList == null)) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
		}
		// The lists are paired by index: signature i belongs to purchase i.
		for (int i = 0; i < purchaseDataList.size(); i++) {
			// a purchase that does not verify is left out, as if it were not owned
			if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
				try {
					inv.addPurchase(new Purchase(purchaseDataList.get(i)));
				} catch (JSONException e) {
					// One verified entry that is not valid JSON ends the query with -1002;
					// purchases added before it stay in inv, which the listener still receives.
					return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * True only when signature is the SHA1withRSA signature of purchaseData under the app's key.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		// A null or empty signature fails before any key work.
		if (TextUtils.isEmpty(signature)) return false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from base64 X.509 form on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the UTF-8 bytes of the exact string the store sent.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Bad base64, a bad key or a malformed signature all give false instead of throwing,
			// so callers treat the purchase as unverified.
			return false;
		}
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	public synchronized void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}
}
