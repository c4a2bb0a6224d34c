/*
 * Opens the app from its launcher intent and keeps building each activity the current screen
 * starts, until a screen starts nothing or starts an intent with no component. The final screen's
 * decor view is then drawn into a bitmap and saved as a PNG. NATIVE graphics mode makes the
 * drawing real.
 */
package us.belritia.cm.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not part of the test suite): taps the launcher icon on a fresh install,
 * follows the screens the app opens, prints the last one's name and writes target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(ActivityMain.class, launch).setup().visible().get();
		Intent next;
		// The loop stops on an implicit intent, because it has no class to build.
		while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null) {
			// Throws if the named class is missing or is not an Activity, which fails the run.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().visible().get();
		}
		System.out.println("Screen: " + screen.getClass().getName());
		writePng(screen, new File("target/screen.png"));
	}

	static void writePng(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a screen not yet laid out still gives a
		// 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("PNG: " + file.getAbsolutePath());
	}
}
