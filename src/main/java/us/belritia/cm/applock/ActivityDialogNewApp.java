/*
 * Confirms locking a newly reported package. On a positive answer it broadcasts
 * "action_app_lock_unlock" with the package name and a true flag, and stores the package in
 * AppDatabase unless it is already locked. Either answer closes the screen without a transition
 * animation.
 */
package us.belritia.cm.applock;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import us.belritia.cm.applock.database.AppDatabase;
import us.belritia.cm.applock.model.ModelApp;
import us.belritia.cm.applock.view.ConfirmDialog;
import us.belritia.cmapplock.R;

/**
 * Asks whether a package should be locked. No dialog appears if the extra is missing or empty, or
 * if the package is not installed; the screen then closes.
 */
public class ActivityDialogNewApp extends SherlockActivity {
	
	AppDatabase appStore;
	String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appStore = AppDatabase.getInstance(getApplicationContext());
		
		Intent intent = getIntent();
		if(intent.hasExtra("extras_package_name")){
			packageName = intent.getExtras().getString("extras_package_name");					
				// An empty package name closes the screen without showing anything.
				if(!TextUtils.isEmpty(packageName)){
					
					try {
						// If the package is not installed this throws, and the catch closes the
						// screen.
						ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packageName, 0);
						String appName = applicationInfo.loadLabel(getPackageManager()).toString();

						final ConfirmDialog dialog = new ConfirmDialog(this);
						// The dialog cannot be dismissed by back or by an outside tap, so one of
						// the two buttons must close the screen.
						dialog.setCancelable(false);
						dialog.show();
						dialog.setTitle(getString(R.string.app_name));
						dialog.setMessage(String.format(getString(R.string.do_you_want_lock), appName));
						dialog.setPositiveListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("action_app_lock_unlock");
								broadcastIntent.putExtra("extras_package_name", packageName);
								broadcastIntent.putExtra("extras_app_lock_unlock", true);
								sendBroadcast(broadcastIntent);
								
								
								ModelApp app = new ModelApp(); app.setComponent(packageName);
		                         // The check keeps a second row from being inserted for a package
		                         // that is already locked.
		                         final boolean alreadyLocked = appStore.isAppLocked(packageName);
		                         if (!alreadyLocked) {
		                             appStore.insertApp(app);
		                         }
		                         
	                         finish();
	                         // Called after finish so that the closing activity shows no exit
	                         // animation.
	                         overridePendingTransition(0, 0);
							}
						});
						dialog.setNegativeListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								finish();
								overridePendingTransition(0, 0);			
							}
						});
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
						finish();
					}
				
					

				} else
					finish();
			
		} else
			finish();
	
	}
	
		

}
