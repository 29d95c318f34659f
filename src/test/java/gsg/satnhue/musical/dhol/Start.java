package gsg.satnhue.musical.dhol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;

import appfeed.FeedServer;
import com.android.vending.billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user would, with Robolectric as the phone: does the host's part of a run (the
 * store, media, sounds, network), launches MainActivity from the manifest's launcher intent, lets
 * start-up settle and saves a picture of the screen to target/screen.png.
 * Run: mvn -B -q clean test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
// real pixels for the picture
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final String FEED = "<apps><app name=\"Dhol\" url=\"market://details?id=gsg.satnhue.musical.dhol\"/></apps>";
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	// runs the app's AsyncTasks, so that settle can wait for them
	static final ExecutorService background = Executors.newSingleThreadExecutor();

	@Test
	public void start() throws Exception {
		registerStore(new StoreBillingService(app()));
		serveFeed(FEED);
		MainActivity activity = launch(true).get();
		// Start-up is done once billing wrote beatStation and the feed was saved.
		settle(() -> prefs().contains("beatStation") && feedFile().exists());

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	// the store: the billing stand-in answers the billing bind intent
	static StoreBillingService registerStore(StoreBillingService store) {
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		// Together these make queryIntentServices find the service and make bindService hand back
		// store as the binder.
		shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app().getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), service, store);
		return store;
	}

	// the network: the feed host goes through the feed stand-in as its proxy
	static FeedServer serveFeed(String xml) throws Exception {
		FeedServer feed = new FeedServer(xml, 0);
		// The proxy properties are JVM-wide, so every later HTTP request of the run goes to this
		// feed. Each call points them at the new port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(feed.port()));
		return feed;
	}

	// media and sounds, then the launcher intent; loaded: whether the SoundPool reports its loads
	static ActivityController<MainActivity> launch(boolean loaded) throws Exception {
		// Every media source reports 3000 ms, so MediaPlayer can prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// AsyncTasks run on background one at a time, in submission order.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// Fails when the manifest's launcher activity is not MainActivity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
		if (loaded) {
			SoundPool soundPool = ReflectionHelpers.getField(controller.get(), "soundPool");
			for (int sound : new int[] {R.raw.dhre, R.raw.fxfl, R.raw.fxgng, R.raw.fxgnr}) {
				// The shadow SoundPool reports no load until told, so pads stay silent without
				// this.
				shadowOf(soundPool).notifyResourceLoaded(sound, true);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	// runs the main looper and waits for the background work until done holds, 5 s at most
	static void settle(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			// On a single-thread executor an empty task completes only after all earlier work, so
			// this waits for queued AsyncTasks.
			background.submit(() -> { }).get(5, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		// Fails the test if done still does not hold after 5 s.
		assertTrue("settled", done.getAsBoolean());
	}

	static android.content.SharedPreferences prefs() {
		return app().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	static File feedFile() {
		return new File(app().getFilesDir(), "feedxml");
	}
}
