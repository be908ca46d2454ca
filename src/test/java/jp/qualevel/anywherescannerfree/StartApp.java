/*
 * Runs the whole app inside Robolectric rather than testing it, and relies on each step finishing
 * before the next one starts. The launcher activity is looked up through the package manager,
 * built and given window focus. The test then polls until that activity has started another one,
 * builds the activity that intent names, and idles the main looper after each stage. Visible tab
 * indicators are moved into the tab widget and their labels printed. Finally the decor view is
 * drawn into a bitmap and saved as a PNG.
 */
package jp.qualevel.anywherescannerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start, not a test: runs the app in Robolectric, its host here (README: mvn test -Dtest=StartApp).
 * MainActivity comes from the manifest's launcher entry; once its 2 s title is over, HomeSearchActivity
 * starts from the intent MainActivity sends. Prints the tab labels and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// AsyncTask work runs inline on the calling thread, so background jobs the activities
		// start are done before the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context context = RuntimeEnvironment.getApplication();
		// This is null when the manifest has no launcher entry, and the next line would then throw
		// a NullPointerException.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// windowFocusChanged(true) delivers the focus callback that a real window would deliver
		// after setup.
		Activity main = Robolectric.buildActivity(launcher, launch).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = null;
		// This polls every 100 ms with no upper bound, so the loop only ends once the launcher
		// activity has started another activity.
		while (next == null) {
			Thread.sleep(100);
			next = shadowOf(main).getNextStartedActivity();
		}
		Class<? extends Activity> home = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(home, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric's TabHost keeps the tabs to itself and lays their indicators over the screen: they
		// go into the strip here, where a phone's TabHost puts them.
		TabHost host = ((TabActivity) activity).getTabHost();
		// The shadow keeps its tab specs in a private field, read here by reflection.
		// getDeclaredField throws NoSuchFieldException if the field is not there under this name.
		Field specs = ShadowTabHost.class.getDeclaredField("tabSpecs");
		specs.setAccessible(true);
		for (Object spec : (List<?>) specs.get(Shadow.extract(host))) {
			View tab = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
			// Only visible indicators are printed and moved; hidden ones are left where they are.
			if (tab.getVisibility() == View.VISIBLE) {
				System.out.println("tab: " + ((TextView) tab.findViewById(R.id.tab_item_text)).getText());
				// A view can have only one parent, so it must leave the host before addView, which
				// would otherwise throw IllegalStateException.
				host.removeView(tab);
				host.getTabWidget().addView(tab);
			}
		}
		// Idling again runs anything the view moves posted before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", "start.png");
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}
}
