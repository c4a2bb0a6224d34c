/*
 * Tracks in-app purchase ownership by binding to the store's billing service and mirroring the
 * results into default SharedPreferences, one int per product id (UNSET, NOT_PURCHASED or
 * PURCHASED). connect binds, and the service field is filled later, asynchronously, in
 * onServiceConnected. launchPurchaseFlow needs that connection to start the buy screen, and
 * handlePurchaseResult takes the result Intent and stores the bought product. restorePurchases
 * needs no instance: it binds a one-shot connection that rebuilds the stored states and then
 * unbinds.
 */
package us.belritia.cm.applock.media;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Wrapper class for the billing service.
 */
public final class BillingService extends ContextWrapper {
	// the built-in IAB service
	private IInAppBillingService service;

	// is the service connected?
	private boolean isBound = false;

	public static String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static int UNSET = -1;
	public static int NOT_PURCHASED = 0;
	public static int PURCHASED = 1;

	private static void writePreference(Context context, String productId,
			int state) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(productId, state);
		// commit writes synchronously, so the state is persisted before the caller continues.
		editor.commit();
	}

	/**
	 * Read the state of the purchase in SharedPreferences and return the state.
	 * If the item is not found NOT_PURCHASED will be returned.
	 */
	public static int readPreference(Context context, String productId) {
		// Because absent keys read as NOT_PURCHASED, the UNSET value written by clearState is the
		// only way to tell a reset key from one never written.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				productId, NOT_PURCHASED);
	}

	/**
	 * Reset the stored purchase state of the app's product to UNSET.
	 */
	public static void clearState(Context context) {
		writePreference(context, "us.belritia.cmapplock", UNSET);
	}

	// service connection (resposible for binding and unbinding to the service)
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public final void onServiceDisconnected(ComponentName name) {

			service = null;
			isBound = false;

		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The parameter shadows the field, hence the qualified BillingService.this.service.
			// isBound becomes true only here, once the bind has completed.
			BillingService.this.service = IInAppBillingService.Stub
					.asInterface(service);
			isBound = true;
		}
	};

	/**
	 * Queries the items the user owns and stores each of them as purchased.
	 * 
	 * @param context
	 */
	public static void restorePurchases(final Context context) {
		final Runnable callback = null;
		ServiceConnection connection = new ServiceConnection()
		{
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
			}

			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
				if (billingService == null)
					return;
				Bundle itemList = null;
				try {
					// API version 3 query for one-time ("inapp") items; the null continuation
					// token requests the first page.
					itemList = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
				} catch (RemoteException e) {
					e.printStackTrace();
					return;
				}
				int response = itemList.getInt("RESPONSE_CODE");
				// Only a zero response code changes stored states. The app's own product key is
				// reset to UNSET first, then every owned SKU is written as PURCHASED; on other
				// codes the previous values stay.
				if (response == 0){
					clearState(context);
					ArrayList<String> ownedSkus = itemList.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					for (int i = 0; i < ownedSkus.size(); ++i) {
						storePurchaseState(context, ownedSkus.get(i), PURCHASED);
					}
				}
				if (callback != null)
				{
					callback.run();
				}
				// The connection unbinds itself after processing the list, so each call holds the
				// binding only for one query.
				context.unbindService(this);
			}
		};

		// bind the service connection
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage("com.android.vending");
		try {
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e1) {
		}
	}
	public static void storePurchaseState(Context context, String productId,
			int state) {
		writePreference(context, productId, state);
	}

	public BillingService(Context context) {
		super(context);
	}

	public final void connect() {
		bindService(new Intent(BIND_ACTION).setPackage("com.android.vending"), connection,
				Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only after onServiceConnected has run; calling this while the bind is still pending
	 * does nothing.
	 */
	public final void disconnect() {
		if (isBound)
			unbindService(connection);
	}

	public final void launchPurchaseFlow(String id, Activity context) {
		Bundle buyIntentBundle = null;
		try {
			// Needs a completed connect: while service is still null the call throws, and the
			// catch-all below ends the method silently. The product id is also passed as the
			// developer payload.
			buyIntentBundle = service.getBuyIntent(3, getPackageName(), id,
					"inapp", id);
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// Request code 108 identifies this purchase result when it returns to the activity's
			// onActivityResult.
			if (pendingIntent != null && pendingIntent.getIntentSender() != null)
			    context.startIntentSenderForResult(pendingIntent.getIntentSender(), 108, new Intent(),
			    		Integer.valueOf(0),Integer.valueOf(0),Integer.valueOf(0));
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	public final boolean handlePurchaseResult(Intent data) {
		boolean isPaid = false;
		// Returns false when the extra is missing or empty or its JSON has no productId; otherwise
		// that product is stored as PURCHASED.
		String str = data.getStringExtra("INAPP_PURCHASE_DATA");
		if (!TextUtils.isEmpty(str)) {
			try {
				JSONObject object = new JSONObject(str);
				writePreference(this, object.getString("productId"),
						PURCHASED);
				isPaid = true;
			} catch (JSONException e) {
				e.printStackTrace();

			}
		}
		return isPaid;
	}
}
