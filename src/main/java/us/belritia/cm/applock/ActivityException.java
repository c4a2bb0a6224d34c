/*
 * A crash screen that receives an exception message and stack trace in the "EXCEPTION" and
 * "STACKTRACE" extras and restarts CMAppLockService as it opens. The report button builds a
 * plain-text email through ACTION_SEND and then closes. The email holds the device maker, model
 * and Android release, the app name, version and package, and the trace. Back reopens MainActivity
 * and then kills the current process.
 */
package us.belritia.cm.applock;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockActivity;

import us.belritia.cm.applock.media.AppEnvironment;
import us.belritia.cm.applock.service.CMAppLockService;
import us.belritia.cmapplock.R;

public class ActivityException extends SherlockActivity implements  OnClickListener{

	private String exceptionMessage;
	private String stackTrace;
	private Button reportButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exception);
		
		exceptionMessage = getIntent().getStringExtra("EXCEPTION");
		stackTrace = getIntent().getStringExtra("STACKTRACE");
		
		reportButton = (Button) findViewById(R.id.btnReport);
		reportButton.setOnClickListener(this);
		
		startService(new Intent(this, CMAppLockService.class));
		
	}
	

	public  void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		AppEnvironment.applyLocale(getApplicationContext());
	}
	
	  
	/**
	 * Returns the installed versionName, or an empty string if the lookup throws, so building the
	 * report never fails here.
	 */
	private static String getAppVersion(Context context) {
		String result = "";
		
		try {
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
			
		return result;
	}


	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.btnReport){
			
			String emailErrors = getString(R.string.email_report);
			// Produces a subject of the form "[<app name> <version>] Exception report -
			// <message>".
			String subject = String.format("[%s %s] Exception report - %s", getString(R.string.app_name), getAppVersion(this), exceptionMessage);
			
			String body =	String.format("Info:\n%s\n%s\n\n\nEXCEPTION DETAILS:\n%s",
					
							String.format("Manufactor: %s\nModel: %s\nAndroid version: %s",
											Build.MANUFACTURER,
											Build.MODEL,
											Build.VERSION.RELEASE
                            ),
                            
                            String.format("AppInfo: %s %s\nPackage: %s",
                            				getString(R.string.app_name),
                            				getAppVersion(this),
                            				getPackageName()
                            ),
                            
                            stackTrace
            );
            
			// If no app can handle ACTION_SEND, the exception is caught and the screen still
			// finishes.
			try {
				Intent intent = new Intent(Intent.ACTION_SEND);
				
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailErrors });
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				intent.putExtra(Intent.EXTRA_TEXT, body);
				// Needed so the email app starts in its own task, independent of this crash
				// screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				
			} catch (Throwable e) {
				e.printStackTrace();
			}

    		finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes, starts MainActivity and kills this process in that order; any exception in
		// these steps is ignored.
		try{
			finish();
			startActivity(new Intent(this, MainActivity.class));
			android.os.Process.killProcess(android.os.Process.myPid());
		}catch(Exception e){
			
		}
	}
}
