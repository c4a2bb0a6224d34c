/*
 * Settings screen for the fake cover option, which is kept in the "fakecover" preference and shown
 * by a toggle. Turning the toggle on does not set the preference directly: it opens
 * ActivityDialogFakeCover with "extras_tutorial" under request 101, and only a RESULT_OK there
 * stores true. Turning it off stores false at once. After any pause the screen asks for the PIN
 * again on resume, unless onActivityResult, which runs before onResume, has just cleared
 * pausedBefore.
 */
package us.belritia.cm.applock;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import us.belritia.cm.applock.media.LockLauncher;
import us.belritia.cm.applock.util.BooleanPrefs;
import us.belritia.cmapplock.R;

public class FakeCoverActivity extends SherlockActivity implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton fakeCoverToggle;
    private ActionBar actionBar;
    /**
     * Set by every pause and cleared only by an expected activity result, so a return from
     * anywhere else triggers the password check.
     */
    private boolean pausedBefore = false;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_cover_new);

        fakeCoverToggle = (ToggleButton) findViewById(R.id.fakeCover);
        // Set before the listener is attached, so restoring the saved state does not open the
        // dialog.
        fakeCoverToggle.setChecked(BooleanPrefs.getBoolean(getApplicationContext(),"fakecover",false));

        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        fakeCoverToggle.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedBefore = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pausedBefore) {
            LockLauncher.verifyPassword(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request 101 clears pausedBefore whatever its result; 1002, 1003 and 1006 clear it only
        // on RESULT_OK. Any other request, or a failed result, returns early, so the next onResume
        // asks for the password.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    fakeCoverToggle.setChecked(true);
                    BooleanPrefs.putBoolean(getApplicationContext(),"fakecover",true);
                    Toast.makeText(getApplicationContext(),getString(R.string.fake_cover_on),Toast.LENGTH_LONG).show();
                } else {
                    // If the toggle is still checked, unchecking it here also fires
                    // onCheckedChanged, which stores false again.
                    fakeCoverToggle.setChecked(false);
                    BooleanPrefs.putBoolean(getApplicationContext(),"fakecover",false);
                }
                break;
            case 1002:

                if (resultCode == RESULT_OK) {

                } else {
                    return;
                }
                break;
            case 1003:

                if (resultCode == RESULT_OK) {

                } else {
                    return;
                }
                break;
            case 1006:
                if (resultCode == RESULT_OK) {

                } else {
                    return;
                }
                break;
            default:
                return;
        }

        pausedBefore = false;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            startActivityForResult(new Intent(this, ActivityDialogFakeCover.class).putExtra("extras_tutorial",true), 101);
        } else {
            BooleanPrefs.putBoolean(getApplicationContext(),"fakecover",false);
        }
    }
}
