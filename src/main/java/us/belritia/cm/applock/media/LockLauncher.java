/*
 * Starts the pattern screen or the classic password screen according to the unlockType setting,
 * stored as a string where 0 selects LockPatternActivityUse and 1 selects ClassicPasswordActivity;
 * any other number starts nothing. Creating and changing a secret open the same screens and differ
 * only in request code, so the calling Activity tells them apart in onActivityResult by 1000/1001
 * versus 1004/1005. Verification returns 1002 or 1003. Only launchUnlockForPackage starts without
 * a result and accepts any Context.
 */
package us.belritia.cm.applock.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import us.belritia.cm.applock.ClassicPasswordActivity;
import us.belritia.cm.applock.LockPatternActivityUse;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cm.applock.util.SettingsStore;

public final class LockLauncher {
    public static LockLauncher instance = null ;
    public static void launchLockScreen(Activity context) {
    	// parseInt throws NumberFormatException if the stored value is not a decimal integer; a
    	// missing setting defaults to pattern.
    	final int unlockType = Integer.parseInt(SettingsStore.getString(context, "unlockType", "0"));
    	startCreatePassword(context, unlockType);
    }
    
    public static void startCreatePassword(Activity context, int typePass) {
    	if (typePass == 0) // pattern
        {
            Intent intent = new Intent(LockPatternActivityUse.ACTION_SET_PASSWORD, null, context, LockPatternActivityUse.class);
            // Unlike the classic branch, the pattern branch signals the set mode through the
            // intent action rather than a create_password extra.
            intent.putExtra("extra_accept_back", true);
            context.startActivityForResult(intent, 1000); 
        } else if (typePass == 1) { // password
            Intent intent = new Intent(context, ClassicPasswordActivity.class);
            intent.putExtra("create_password", true);
            intent.putExtra("extra_accept_back", true);
            context.startActivityForResult(intent, 1001);
        } 
    }
    
    public static void startChangePassword(Activity context, int typePass) {
    	if (typePass == 0) // pattern
        {
            Intent intent = new Intent(LockPatternActivityUse.ACTION_SET_PASSWORD, null, context, LockPatternActivityUse.class);
            intent.putExtra("extra_accept_back", true);
            // Same intents as startCreatePassword; only the request codes 1004 and 1005 differ.
            context.startActivityForResult(intent, 1004);
        } else if (typePass == 1) { // password
            Intent intent = new Intent(context, ClassicPasswordActivity.class);
            intent.putExtra("create_password", true);
            intent.putExtra("extra_accept_back", true);
            context.startActivityForResult(intent, 1005);
        } 
    }
    
    public static void verifyPassword(Activity context) {
    	 final int unlockType = Integer.parseInt(SettingsStore.getString(context, "unlockType", "0"));
         if (unlockType == 0) {
             Intent intent = new Intent(LockPatternActivityUse.ACTION_VERIFY, null, context, LockPatternActivityUse.class);
             // The stored secret is passed as a char array; when none is stored, the pattern
             // branch starts nothing, so the caller gets no onActivityResult call.
             String password = SettingsStore.getString(context, "keyPassword", "");
             char[] chars = password.toCharArray();
             if (!TextUtils.isEmpty(password)) {
                     intent.putExtra(LockPatternActivityUse.PASSWORD_EXTRA, chars);
                     intent.putExtra(LockPatternActivityUse.INVISIBLE_MODE_EXTRA, BooleanPrefs.getBoolean(context, "invisibleMode", false));
                     // CLEAR_TOP reuses an existing instance of the screen in this task and
                     // finishes activities above it; NO_ANIMATION suppresses the transition.
                     intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                             | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                     context.startActivityForResult(intent, 1002);
             }
         } else if (unlockType == 1) {
             // The classic branch passes no stored secret and starts even when none is set.
             Intent intent = new Intent(context, ClassicPasswordActivity.class);
             intent.putExtra("extra_password", true);
             intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                     | Intent.FLAG_ACTIVITY_NO_ANIMATION);
             context.startActivityForResult(intent, 1003);
         }
    }
    
    public static void launchUnlockForPackage(Context context, String packageName,boolean onlyLockOnOff) {
    	 final int unlockType = Integer.parseInt(SettingsStore.getString(context, "unlockType", "0"));
         String pass = SettingsStore.getString(context, "keyPassword", null);
         // Nothing starts unless a secret is stored; the null default makes an unset key fail this
         // check too.
         if (!TextUtils.isEmpty(pass)) {
             if (unlockType == 0) {
                 Intent intent = new Intent(LockPatternActivityUse.ACTION_VERIFY, null,
                         context, LockPatternActivityUse.class);
                 char[] chars = SettingsStore.getString(context, "keyPassword", null).toCharArray();
                 intent.putExtra(LockPatternActivityUse.PASSWORD_EXTRA, chars);
                 intent.putExtra(LockPatternActivityUse.INVISIBLE_MODE_EXTRA, BooleanPrefs.getBoolean(context, "invisibleMode", false));
                 intent.putExtra("extras_package_name", packageName);
                 if(onlyLockOnOff){
                	 // Set only when true, so otherwise the receiving screen finds the extra
                	 // absent rather than false.
                	 intent.putExtra("extras_widget_on_off",true);
                 }
                 // NEW_TASK is needed because the context may not be an Activity, and
                 // startActivity from a non-Activity context requires it.
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                         | Intent.FLAG_ACTIVITY_CLEAR_TOP
                         | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 context.startActivity(intent);
             } else if (unlockType == 1) {
                 Intent intent = new Intent(context, ClassicPasswordActivity.class);
                 intent.putExtra("extra_password", true);
                 intent.putExtra("extras_package_name", packageName);
                 if(onlyLockOnOff){
                	 intent.putExtra("extras_widget_on_off",true);
                 }
                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                         | Intent.FLAG_ACTIVITY_CLEAR_TOP
                         | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                 context.startActivity(intent);
             }
         }
    }
}
