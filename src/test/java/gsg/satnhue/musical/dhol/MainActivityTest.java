/*
 * Robolectric tests that drive MainActivity through its views as a user would, covering pads,
 * effects, macros, the tanpura, the unlock popup, billing, the feed download and the lifecycle.
 * Each test opens the activity through open or start, which register a billing service unless the
 * test made its own, start a FeedServer, and hook ShadowAudioTrack so every byte written to an
 * AudioTrack is collected in played. tearDown removes that hook, destroys the activity if it is
 * still alive and stops the feed. Touch helpers idle the main looper after every event, and wait
 * adds real sleep for work on timer and pad threads.
 */
package gsg.satnhue.musical.dhol;

import static gsg.satnhue.musical.dhol.Start.feedFile;
import static gsg.satnhue.musical.dhol.Start.prefs;
import static gsg.satnhue.musical.dhol.Start.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import appfeed.FeedServer;
import com.android.vending.billing.StoreBillingService;
import com.jirbo.adcolony.AdColony;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Purchase data for the sku that the paid unlock asks for (checked in
	 * paidUnlockStartsThePurchaseAndUnpaidStaysLocked), with purchaseState 0.
	 */
	static final String PURCHASE = "{\"productId\":\"beatstation_basic\",\"purchaseState\":0}";
	/**
	 * Used as a signature the tests expect never to verify under the app's key.
	 */
	static final String BAD_SIGNATURE = "c2lnbmF0dXJl";

	ActivityController<MainActivity> controller;
	MainActivity activity;
	StoreBillingService store;
	FeedServer feed;

	// the bytes each AudioTrack was given
	final Map<AudioTrack, byte[]> played = new ConcurrentHashMap<>();
	/**
	 * Successive writes to one track are joined, so each entry holds a whole note: writes of 512
	 * and 512 bytes give one 1024-byte entry. Each chunk is cloned, so later writes into the same
	 * buffer cannot change what was recorded.
	 */
	final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> played.merge(track,
			data.clone(), (a, b) -> { byte[] c = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, c, a.length, b.length); return c; });

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(recorder);
		// Skipped when the test has already destroyed the activity itself.
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
		feed.stop();
	}

	// launches with the store and the feed stand-in; start also waits for the store's answer
	MainActivity open(boolean soundsLoaded) throws Exception {
		// A store the test made beforehand, such as a slow or an unregistered one, is kept.
		if (store == null) store = Start.registerStore(new StoreBillingService(Start.app()));
		feed = Start.serveFeed(Start.FEED);
		ShadowAudioTrack.addAudioDataListener(recorder);
		controller = Start.launch(soundsLoaded);
		return activity = controller.get();
	}

	void start() throws Exception {
		open(true);
		// The tests take the beatStation preference appearing as the sign that the store's
		// inventory answer has been handled.
		settle(() -> prefs().contains("beatStation"));
	}

	// opens with a saved flag of 1 and a store that answers the inventory query only once the
	// returned latch is counted down
	CountDownLatch openWithSavedFlagAndSlowStore() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		store = Start.registerStore(new StoreBillingService(Start.app()) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				// Blocks the helper's worker thread, not the main thread, so the activity keeps
				// running while the store stays silent.
				await(answer);
				return super.getPurchases(apiVersion, packageName, type, token);
			}
		});
		// Committed before launch, so the activity reads 1 when it is created.
		prefs().edit().putInt("beatStation", 1).commit();
		open(true);
		return answer;
	}

	static void await(CountDownLatch latch) {
		try {
			// Gives up after 5 s, so a latch that is never counted down only slows the test.
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	static boolean touch(View v, int action, float x, float y) {
		// The return value tells whether the view consumed the event; padRules uses it to check
		// that a touch falls through.
		boolean handled = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	void tap(int id) {
		tap(view(id));
	}

	int icon(int id) {
		// Icons are compared by the resource id the drawable was created from.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	void assertMacrosLocked(boolean locked) {
		// Macro 1 is not in this list; only macros 2 to 6 lock.
		for (int id : new int[] {R.id.btMacro2, R.id.btMacro3, R.id.btMacro4, R.id.btMacro5, R.id.btMacro6}) {
			assertEquals(locked ? R.drawable.beatstation_locked : R.drawable.beatstation_normal, icon(id));
		}
		// The unlock button is shown only while the macros are locked.
		assertEquals(locked ? View.VISIBLE : View.GONE, view(R.id.btUnlockbts).getVisibility());
	}

	PopupWindow openPopup() {
		tap(R.id.btUnlockbts);
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	void unlockByVideo() {
		// Marks the video zone ready, so the free unlock succeeds on tap.
		AdColony.setVideoReady("ADCOLONY_ZONE_ID", true);
		openPopup();
		tap(activity.freeUnlock);
	}

	IntentSenderRequest buy() {
		openPopup();
		tap(activity.paidUnlock);
		// Null when the tap started no purchase, as withoutBillingServicePaidUnlockIsCaught
		// expects.
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	// real time for the macro timer, then the main looper
	static void wait(int ms) throws Exception {
		// Real sleep, because the macro timer runs on wall-clock time and not on the looper's
		// clock.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Thread[] tabThreads() {
		// Index i holds the thread of pad i+1: tab1 uses index 0 and tab4 index 3.
		return ReflectionHelpers.getField(activity, "tabthreads");
	}

	static byte[] tab1() throws Exception {
		try (InputStream in = Start.app().getAssets().open("tab1.wav")) {
			// The whole asset file; the tests allow a played note to be up to 6000 bytes shorter
			// than it.
			return in.readAllBytes();
		}
	}

	@Test
	public void startShowsEveryControlWithMacrosLockedAndTheBanner() throws Exception {
		start();
		for (int id : new int[] {R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab6, R.id.btFx1,
				R.id.btFx2, R.id.btFx3, R.id.btFx4, R.id.btTanpura, R.id.btMacro1, R.id.adLayout}) {
			assertTrue(view(id).isShown());
		}
		assertMacrosLocked(true);
		// The banner's first child has a height, so an ad view was laid out.
		assertTrue(((ViewGroup) view(R.id.adLayout)).getChildAt(0).getHeight() > 0);
	}

	@Test
	public void tanpuraLoopsAndPauses() throws Exception {
		start();
		tap(R.id.btTanpura);
		assertTrue(activity.mediaPlayer.isPlaying() && activity.mediaPlayer.isLooping());
		assertEquals(R.drawable.tanpura_active, icon(R.id.btTanpura));
		tap(R.id.btTanpura);
		assertFalse(activity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.tanpura_normal, icon(R.id.btTanpura));
	}

	@Test
	public void padStreamsItsOwnAssetAndPressesItsRow() throws Exception {
		start();
		// Counted first, so a resource the pad thread leaves open shows as a higher count
		// afterwards.
		int open = ShadowCloseGuard.getErrors().size();
		tap(R.id.tab1);
		assertEquals(0, view(R.id.relativeLayout1).getPaddingTop());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
		// The row is pressed with padding 0 right after the tap and shows padding 5 once 80 ms
		// have passed.
		assertEquals(5, view(R.id.relativeLayout1).getPaddingTop());
		tabThreads()[0].join(5000);
		assertEquals(open, ShadowCloseGuard.getErrors().size());
		byte[] note = played.values().iterator().next();
		// The note is a prefix of the asset missing at most 6000 bytes: a 100000-byte asset needs
		// at least 94000 bytes played.
		assertTrue(note.length >= tab1().length - 6000);
		assertArrayEquals(Arrays.copyOf(tab1(), note.length), note);
	}

	@Test
	public void padRules() throws Exception {
		// nothing plays before the SoundPool's first load
		open(false);
		tap(R.id.tab4);
		// NEW means the pad thread was never started.
		assertEquals(Thread.State.NEW, tabThreads()[3].getState());

		// a touch on a transparent pixel falls through
		shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool")).notifyResourceLoaded(R.raw.dhre, true);
		assertFalse(touch(view(R.id.tab1), MotionEvent.ACTION_DOWN, 1, 1));
		assertEquals(Thread.State.NEW, tabThreads()[0].getState());

		// a retrigger stops the note still playing: the first note is held at its first write
		CountDownLatch retriggered = new CountDownLatch(1);
		// Holds the first track at its first write until the retrigger, and only while that track
		// is the only one recorded.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			if (played.size() == 1 && played.containsKey(track)) await(retriggered);
		});
		tap(R.id.tab1);
		Thread first = tabThreads()[0];
		while (played.isEmpty()) Thread.sleep(1);
		tap(R.id.tab1);
		retriggered.countDown();
		first.join(5000);
		tabThreads()[0].join(5000);
		int[] lengths = played.values().stream().mapToInt(note -> note.length).sorted().toArray();
		assertEquals(2, lengths.length);
		// The stopped note got at most two 512-byte writes, while the retriggered one played
		// almost all of the asset.
		assertTrue(lengths[0] <= 2 * 512 && lengths[1] >= tab1().length - 6000);
	}

	@Test
	public void fxPlayAtTheMusicVolumeWhileHeld() throws Exception {
		start();
		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Volume 6 should reach SoundPool as 6 divided by the stream maximum; with a maximum of 15
		// that is 0.4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		touch(view(R.id.btFx1), MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(R.drawable.fx_active, icon(R.id.btFx1));
		SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
		assertEquals(6f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				shadowOf(soundPool).getResourcePlaybacks(R.raw.dhre).get(0).leftVolume, 0.001f);
		touch(view(R.id.btFx1), MotionEvent.ACTION_UP, 10, 10);
		assertEquals(R.drawable.fx_normal, icon(R.id.btFx1));
	}

	@Test
	public void macroPlaysItsPatternUntilTappedAgain() throws Exception {
		start();
		tap(R.id.btMacro1);
		wait(350);
		// After 350 ms the pattern must have advanced at least two steps.
		assertTrue(activity.macroStep >= 2);
		assertEquals(R.drawable.beatstation_active, icon(R.id.btMacro1));
		assertNotEquals(Thread.State.NEW, tabThreads()[0].getState());
		tap(R.id.btMacro1);
		// 150 ms lets a step already under way finish; after that the step count must hold for 300
		// ms.
		wait(150);
		int step = activity.macroStep;
		wait(300);
		assertEquals(step, activity.macroStep);
		assertEquals(R.drawable.beatstation_normal, icon(R.id.btMacro1));
	}

	@Test
	public void lockedMacrosIgnoreTapsAndUnlockedOnesSwitchThePattern() throws Exception {
		start();
		tap(R.id.btMacro1);
		tap(R.id.btMacro2);
		assertEquals(R.drawable.beatstation_locked, icon(R.id.btMacro2));
		assertEquals(R.drawable.beatstation_active, icon(R.id.btMacro1));

		unlockByVideo();
		java.util.Timer timer = activity.macroTimer;
		tap(R.id.btMacro2);
		wait(250);
		// Switching patterns keeps the same timer and only swaps the macro field to macro2.
		assertSame(timer, activity.macroTimer);
		assertSame(ReflectionHelpers.getField(activity, "macro2"), ReflectionHelpers.getField(activity, "macro"));
		assertEquals(R.drawable.beatstation_normal, icon(R.id.btMacro1));
	}

	@Test
	public void unlockPopupOpensAndCloses() throws Exception {
		start();
		PopupWindow popup = openPopup();
		assertTrue(popup.isShowing() && activity.freeUnlock.isShown() && activity.paidUnlock.isShown());
		tap(activity.closeText);
		assertFalse(popup.isShowing());
	}

	@Test
	public void freeUnlockNeedsAWatchedVideo() throws Exception {
		start();
		openPopup();
		tap(activity.freeUnlock);
		// With no video ready the free unlock only shows this toast.
		assertEquals("Sorry, no Videos available. Try later", ShadowToast.getTextOfLatestToast());
		assertMacrosLocked(true);
		unlockByVideo();
		assertMacrosLocked(false);
	}

	@Test
	public void paidUnlockStartsThePurchaseAndUnpaidStaysLocked() throws Exception {
		start();
		IntentSenderRequest request = buy();
		assertEquals(activity.purchaseInt, request.requestCode);
		request.send();
		// Sending the request starts the store's purchase screen with the chosen sku.
		assertEquals("beatstation_basic", shadowOf(Start.app()).getNextStartedActivity().getStringExtra("sku"));
		// A cancelled answer leaves the macros locked and saves 0.
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
		assertMacrosLocked(true);
		assertEquals(0, prefs().getInt("beatStation", -1));
	}

	@Test
	public void purchasesWhoseSignatureDoesNotVerifyAreNeverTaken() throws Exception {
		store = Start.registerStore(new StoreBillingService(Start.app()));
		// The store lists this purchase as owned, but its signature fails, so the inventory leaves
		// it out.
		store.addOwned(PURCHASE, BAD_SIGNATURE);
		start();
		assertEquals(0, prefs().getInt("beatStation", -1));
		shadowOf(activity).callOnActivityResult(buy().requestCode, Activity.RESULT_OK, new Intent()
				.putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", BAD_SIGNATURE));
		assertEquals(0, prefs().getInt("beatStation", -1));
		assertMacrosLocked(true);
	}

	@Test
	public void savedFlagUnlocksAtOnceUntilTheStoreAnswers() throws Exception {
		CountDownLatch answer = openWithSavedFlagAndSlowStore();
		// A saved 1 unlocks before the store has answered; the answer has no owned purchase, so
		// the flag drops to 0 and the macros lock again.
		assertMacrosLocked(false);
		answer.countDown();
		settle(() -> prefs().getInt("beatStation", -1) == 0);
		assertMacrosLocked(true);
	}

	@Test
	public void withoutBillingServicePaidUnlockIsCaught() throws Exception {
		// Without the registration no service answers the bind, so setup reports billing
		// unavailable and the paid tap starts nothing.
		store = new StoreBillingService(Start.app()); // made, not registered
		open(true);
		assertNull(buy());
		assertMacrosLocked(true);
	}

	@Test
	public void feedIsSavedAndAnEmptyOrFailedAnswerKeepsIt() throws Exception {
		start();
		settle(() -> feedFile().exists());
		assertEquals(Start.FEED, Files.readString(feedFile().toPath()));
		feed.stop();
		feed = Start.serveFeed("");
		Start.launch(true);
		// The second server answers the feed GET with status 200 and no body; waiting for its one
		// answer makes sure that request was handled.
		settle(() -> feed.answered() == 1);
		feed.stop();
		// With the server stopped the request fails; one settle round lets it run before the file
		// is checked.
		Start.launch(true);
		settle(() -> true);
		assertEquals(Start.FEED, Files.readString(feedFile().toPath()));
	}

	@Test
	public void backOpensTheInfoScreenAndClearsTheFreeUnlock() throws Exception {
		start();
		unlockByVideo();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// Leaving through back resets the free unlock to 0.
		assertEquals(0, activity.freeStation);
		Intent next = shadowOf(activity).getNextStartedActivity();
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
		assertTrue(((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0).isShown());
	}

	@Test
	public void lifecycleStopsEverythingAndIgnoresLateBillingAnswers() throws Exception {
		CountDownLatch answer = openWithSavedFlagAndSlowStore();
		tap(R.id.btMacro1);
		controller.pause();
		assertTrue(AdColony.isPaused());
		controller.resume();
		assertFalse(AdColony.isPaused());
		controller.pause().stop().destroy();
		// The store answers only after destroy, so the saved 1 must stay, the macro timer must
		// stay stopped and the media player must be released.
		answer.countDown();
		wait(150);
		int step = activity.macroStep;
		wait(300);
		assertEquals(step, activity.macroStep);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
		assertEquals(1, prefs().getInt("beatStation", -1));
	}
}
