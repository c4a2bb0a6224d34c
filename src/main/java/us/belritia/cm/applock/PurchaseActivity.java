/*
 * Lays out a single buy button, presets RESULT_CANCELED and binds the billing service in onCreate.
 * A click asks that service to launch the purchase flow. The store's answer comes back to
 * onActivityResult under request 108, where the service judges the data before the result is
 * raised and the screen finishes. onDestroy unbinds, so the service lives exactly as long as the
 * screen.
 */
package us.belritia.cm.applock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import us.belritia.cm.applock.media.BillingService;
import us.belritia.cmapplock.R;

/**
 * Buys the app's product through the store's billing service. The buy button starts the store's
 * purchase flow once the service is bound; without a store nothing happens and back leaves the
 * app unpaid. Returns RESULT_OK only when the store reports the purchase.
 */
public class PurchaseActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in onCreate before any click or result can reach it, and released in onDestroy.
	 */
	private BillingService billingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button buyButton = new Button(this);
		buyButton.setText(R.string.menu_title_purchase);
		buyButton.setOnClickListener(this);
		// The button is the content's only child; the tests find it as the first child of
		// android.R.id.content and click it.
		setContentView(buyButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Set first so every way out that is not an accepted purchase, back included, returns
		// RESULT_CANCELED to the screen that asked.
		setResult(RESULT_CANCELED);

		billingService = new BillingService(this);
		// Like restorePurchases: a bind the system refuses leaves the app unpaid.
		try {
			billingService.connect();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Hands the product id and this activity to the service, which starts the store's flow
		// under request 108; with no store bound the tests see no flow start.
		billingService.launchPurchaseFlow("us.belritia.cmapplock", this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the purchase flow's request is handled; any other request code leaves the screen
		// open.
		if (requestCode == 108) {
			// All three must hold: the store said OK, it sent data, and the service accepted that
			// data. A cancel, or data that is not JSON, keeps RESULT_CANCELED.
			if (resultCode == RESULT_OK && data != null && billingService.handlePurchaseResult(data))
				setResult(RESULT_OK);
			// The screen closes after any answer to the flow, paid or not.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate before the activity goes away.
		billingService.disconnect();
		super.onDestroy();
	}
}
