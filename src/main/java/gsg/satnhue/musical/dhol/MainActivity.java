/*
 * Main screen of a dhol drum app. Touches on six pads, four fx buttons, a looping drone button and
 * six pattern buttons all come to onTouch, which sets currentTab or currentMacro and posts
 * runnables to mHandler on the main thread. Each pad hit streams a WAV asset on a fresh
 * PlayThread, and fx sounds come from a SoundPool. Pattern playback uses a Timer whose 100 ms tick
 * posts mRunmacro, which picks the step's pad and posts mPlayback. Patterns 2 to 6 stay locked
 * until beatStation (persisted through in-app billing) or freeStation (set by a watched video ad)
 * is 1.
 */
package gsg.satnhue.musical.dhol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import gsg.satnhue.utils.IabHelper;
import gsg.satnhue.utils.IabResult;
import gsg.satnhue.utils.Inventory;
import gsg.satnhue.utils.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnTouchListener,
		AdColonyAdAvailabilityListener, AdColonyV4VCListener,
		AdColonyAdListener {

	/**
	 * Base address of the feed that GettingTheData downloads; "?src=" and the package name are
	 * appended to it.
	 */
	static final String URL = "http://appfeed.example/";

	/**
	 * SharedPreferences file holding the "beatStation" unlock flag and the optional "nilsub1" ad
	 * unit value read in onCreate.
	 */
	public static final String PREFS_NAME = "gsg.satnhue.musical.dhol";
	/**
	 * Fallback ad unit used when "nilsub1" is absent or shorter than 3 characters.
	 */
	public static final String DEF_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * The view whose sound mPlayback plays next, matched by identity; set by pad and fx touches
	 * and by mRunmacro.
	 */
	private ImageView currentTab;
	/**
	 * Selected pattern button; mRunmacro maps it to its array. onCreate sets it to btMacro1
	 * because onTouch changes its image before any null check.
	 */
	private ImageView currentMacro;
	/**
	 * Pad group that dinChak flattened; rDinchak reads it when it runs to restore the padding.
	 */
	private RelativeLayout currentLayout;
	/**
	 * Pattern array chosen on the latest timer tick.
	 */
	private int[] macro;

	private ImageView btTanpura;
	private ImageView btMacro1;
	private ImageView btMacro2;
	private ImageView btMacro3;
	private ImageView btMacro4;
	private ImageView btMacro5;
	private ImageView btMacro6;
	/**
	 * Visible only while patterns 2 to 6 are locked; touching it opens the unlock popup.
	 */
	private ImageView btUnlockbts;
	private ImageView btFx1;
	private ImageView btFx2;
	private ImageView btFx3;
	private ImageView btFx4;

	/**
	 * rLayout1 wraps pads 1 to 3 and rLayout2 pads 4 to 6, matching the dinChak calls in
	 * mPlayback.
	 */
	private RelativeLayout rLayout1;
	private RelativeLayout rLayout2;

	// for in-app billing
	IabHelper mHelper;
	/**
	 * Both listeners are assigned later in onCreate. The setup callback reads
	 * mGotInventoryListener only when setup finishes.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	/**
	 * Random 4-digit payload (1000 to 9999) passed to launchPurchaseFlow; purchaseInt is the
	 * random request code (1 to 100) for the same flow.
	 */
	String purchaseString;
	int purchaseInt;

	// for the unlock popup
	Button freeUnlock;
	Button paidUnlock;
	TextView closeText;
	/**
	 * A new popup is built on each unlock press; dismisspopup detaches its three buttons from
	 * onTouch before closing it.
	 */
	PopupWindow unlockpopup;
	LinearLayout layoutOfPopup;
	Button insidePopupButton;

	// for Tanpura
	MediaPlayer mediaPlayer;
	/**
	 * 0 or 1; each ACTION_DOWN on btTanpura flips it and starts or pauses the looping player.
	 */
	int tanpuraPlaying = 0;

	// for playing tabs / fx
	PlayThread[] tabthreads = new PlayThread[6];

	/**
	 * Holds only the four fx samples. Pads bypass it and use AudioTrack.
	 */
	private SoundPool soundPool;
	/**
	 * Only indexes 6 to 9 are filled, with load ids for btFx1 to btFx4 in that order.
	 */
	private int[] soundID = new int[10];
	/**
	 * Set by the first load-complete callback, whichever sample finishes first. Until then
	 * mPlayback plays nothing, pads included.
	 */
	boolean loaded = false;

	// for bottom banner
	private AdView adView;

	/**
	 * Pad n sits at index n - 1, which is the pattern value n and the asset tabN.wav.
	 */
	private ImageView[] tabs = new ImageView[6];

	// beat patterns, 32 steps each; 0 = rest, n = tabs[n - 1]
	private int[] macro1 = {1, 1, 0, 0, 4, 1, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0, 1, 1, 0, 0, 4, 1, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0};
	/**
	 * Each pattern has 32 steps, so one cycle at a 100 ms tick lasts 3.2 s. All six use only 0, 1
	 * and 4, so patterns trigger only tab1.wav and tab4.wav.
	 */
	private int[] macro2 = {1, 1, 0, 0, 4, 1, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0, 4, 4, 0, 0};
	private int[] macro3 = {4, 1, 0, 0, 4, 4, 0, 1, 4, 1, 0, 0, 4, 4, 0, 1, 4, 1, 0, 0, 4, 4, 0, 1, 4, 1, 0, 0, 4, 4, 0, 1};
	private int[] macro4 = {4, 1, 0, 0, 4, 4, 0, 1, 4, 4, 0, 0, 4, 4, 0, 1, 4, 1, 0, 0, 4, 4, 0, 1, 4, 4, 0, 0, 4, 4, 0, 1};
	private int[] macro5 = {0, 1, 0, 0, 4, 4, 0, 1, 0, 4, 0, 0, 4, 4, 0, 4, 0, 4, 0, 0, 4, 4, 0, 4, 0, 4, 0, 0, 4, 4, 0, 1};
	private int[] macro6 = {0, 1, 0, 0, 4, 4, 0, 1, 0, 4, 0, 0, 4, 4, 0, 1, 0, 1, 0, 0, 4, 4, 0, 1, 0, 4, 0, 0, 4, 4, 0, 1};

	// for macro system
	int beatStation = 0;
	int freeStation = 0;
	/**
	 * A new Timer is made each time mRuntimer runs, because a cancelled Timer cannot be scheduled
	 * again.
	 */
	Timer macroTimer;
	/**
	 * Created during field initialisation on the main thread, so every runnable posted here runs
	 * on the UI thread.
	 */
	final Handler mHandler = new Handler();

	/**
	 * Initial delay 0 means the first pattern step plays at once, then one step every 100 ms.
	 */
	final Runnable mRuntimer = new Runnable() {
		public void run() {

			// run the macro timer
			macroTimer = new Timer();
			macroTimer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					// The Timer thread only posts. mRunmacro and mPlayback touch views and so must
					// run on the handler's thread.
					mHandler.post(mRunmacro);
				}
			}, 0, 100); // run every 100 ms
		}
	};

	
	// filler tokens stripped from the key fragments
	String[] nahao = {" ","_","Z","#","suck"," ","wow","jadu","tango","pkao","nhao"};

	// key fragments
	String[] locker1 = {"M I I B I j A N B g k q h k i G","9_w_0_B_A_Q_E_F_A_A_O_C_A_Q_8_A","MZIZIZBZCZgZKZCZAZQZEZAZwZDZlZMZTZYZeZVZDZ1Z4ZRZKZJZRZ","#B#z#Y#n8rd#p9O1#G7VH#UIqu#IVq#l#5Tz#HIUZ"};
	
	
	/**
	 * Step index from 0 to 31. Stopping a pattern does not reset it, so a restart continues from
	 * where playback stopped.
	 */
	int macroStep = 0;
	/**
	 * 1 while macroTimer is ticking, 0 otherwise.
	 */
	int macroRunning = 0;

	// the macro runner: plays one step of the active pattern per tick
	final Runnable mRunmacro = new Runnable() {
		
		public void run() {

			// detect which macro is running
			if (currentMacro == btMacro1) {
				macro = macro1;
			} else if (currentMacro == btMacro2) {
				macro = macro2;
			} else if (currentMacro == btMacro3) {
				macro = macro3;
			} else if (currentMacro == btMacro4) {
				macro = macro4;
			} else if (currentMacro == btMacro5) {
				macro = macro5;
			} else if (currentMacro == btMacro6) {
				macro = macro6;
			}

			// Example with macro1: step 0 holds 1, so currentTab becomes tabs[0] and tab1.wav
			// plays; step 2 holds 0, a rest that posts nothing.
			if (macro[macroStep] > 0) {
				currentTab = tabs[macro[macroStep] - 1];
				mHandler.post(mPlayback);
			} 
			// macroStep is not reset when the pattern changes, so switching macros carries on from
			// the same step of the new pattern.
			macroStep++;
			if (macroStep > 31) {
				macroStep = 0; // back to first note :)
			}
		}
	};

	/**
	 * Reads currentTab when it runs, not when it was posted, so a touch landing between post and
	 * run decides which sound plays.
	 */
	final Runnable mPlayback = new Runnable() {
		public void run() {

			// get curret volume settings
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Float ratio of the music stream level, e.g. 7 of 15 gives about 0.47. Only the fx
			// SoundPool calls use it.
			float volume = actualVolume / maxVolume;

			// Until a sample has loaded, every tab and fx request is dropped silently.
			if (loaded) {

				// playing the tabs
				if (currentTab == tabs[0]) {
					// A running thread for the same pad is told to stop, so repeated hits on one
					// pad cut the earlier note; different pads keep overlapping. A new thread is
					// needed because a Thread cannot be started twice.
					if (tabthreads[0].isAlive()) { tabthreads[0].requestStop(); }
					dinChak(rLayout1);
					PlayThread thatSound = new PlayThread();
					thatSound.setNote("tab1.wav");
					tabthreads[0] = thatSound;
					tabthreads[0].start();
				} else if (currentTab == tabs[1]) {
					if (tabthreads[1].isAlive()) { tabthreads[1].requestStop(); }
					dinChak(rLayout1);
					PlayThread thatSound = new PlayThread();
					thatSound.setNote("tab2.wav");
					tabthreads[1] = thatSound;
					tabthreads[1].start();
				} else if (currentTab == tabs[2]) {
					if (tabthreads[2].isAlive()) { tabthreads[2].requestStop(); }
					dinChak(rLayout1);
					PlayThread thatSound = new PlayThread();
					thatSound.setNote("tab3.wav");
					tabthreads[2] = thatSound;
					tabthreads[2].start();
				} else if (currentTab == tabs[3]) {
					if (tabthreads[3].isAlive()) { tabthreads[3].requestStop(); }
					dinChak(rLayout2);
					PlayThread thatSound = new PlayThread();
					thatSound.setNote("tab4.wav");
					tabthreads[3] = thatSound;
					tabthreads[3].start();
				} else if (currentTab == tabs[4]) {
					if (tabthreads[4].isAlive()) { tabthreads[4].requestStop(); }
					dinChak(rLayout2);
					PlayThread thatSound = new PlayThread();
					thatSound.setNote("tab5.wav");
					tabthreads[4] = thatSound;
					tabthreads[4].start();
				} else if (currentTab == tabs[5]) {
					if (tabthreads[5].isAlive()) { tabthreads[5].requestStop(); }
					dinChak(rLayout2);
					PlayThread thatSound = new PlayThread();
					thatSound.setNote("tab6.wav");
					tabthreads[5] = thatSound;
					tabthreads[5].start();


					// playing fx
				} else if (currentTab == btFx1) {
					// Equal left and right volume, priority 1, loop 0 (play once) and normal rate
					// 1f.
					soundPool.play(soundID[6], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx2) {
					soundPool.play(soundID[7], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx3) {
					soundPool.play(soundID[8], volume, volume, 1, 0, 1f);
				} else if (currentTab == btFx4) {
					soundPool.play(soundID[9], volume, volume, 1, 0, 1f);
				}
			}
		}
	};

	// the thread to actually play the tabs
	private class PlayThread extends Thread {
		String note;
		/**
		 * Written from the main thread and read by the playing thread once per chunk, hence
		 * volatile.
		 */
		volatile boolean stop = false;

		public void setNote(String note) {
			this.note = note;
		}

		AudioTrack audioTrack = null;

		public void run() {

			AssetManager assetManager = getApplicationContext().getAssets();

			try {

				// audio conf
				int SAMPLE_RATE = 32000;
				// The bytes are played as 32 kHz mono 16-bit PCM whatever the file itself
				// declares.
				int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int FORMAT = AudioFormat.ENCODING_PCM_16BIT;
				int STREAM = AudioManager.STREAM_MUSIC;
				int MODE = AudioTrack.MODE_STREAM;

				// The descriptor is used only to learn the file length. openFd works only on
				// assets stored uncompressed in the package.
				AssetFileDescriptor descriptor = assetManager.openFd(note);
				InputStream audioStream;
				long fileSize = descriptor.getLength();
				descriptor.close();
				// 512 serves both as the AudioTrack buffer size in bytes and as the read chunk
				// size.
				int bufferSize = 512;
				long total = 0;
				// Example: a 70,000-byte file gives totalToPlay 64,000, which is 125 full chunks
				// of 512 bytes.
				long totalToPlay = fileSize - 6000; // skip the last 6000 bytes of the file
				byte buffer[] = new byte[bufferSize];

				audioTrack = new AudioTrack(STREAM, SAMPLE_RATE, CHANNEL,
						FORMAT, bufferSize, MODE);
				audioTrack.play();
				int i = 0;
				audioStream = null;
				try {
					audioStream = assetManager.open(note);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A stop request takes effect only after the current write returns, so up to one
				// chunk still plays.
				while ((!stop) && (total < totalToPlay)) {
					i = audioStream.read(buffer, 0, bufferSize);
					total = total + audioTrack.write(buffer,
							0, i);
				}
				audioTrack.stop();
				audioTrack.release();
				audioStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sets the flag only. The thread releases its AudioTrack itself when its loop exits.
		 */
		public synchronized void requestStop()
		{
			stop = true;
		}
	}

	// to animate the tabs on touch
	final Runnable rDinchak = new Runnable() {
		public void run() {
			currentLayout.setPadding(5, 5, 5, 5);
		}
	};

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone) {
	}

	/**
	 * Unlocks only when the video was actually shown. freeStation is not saved, so the unlock
	 * lasts until onBackPressed or a restart.
	 */
	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// a watched video unlocks the beat station for this session
		if (ad.shown()) {
			freeStation = 1;
			checkBeatstation();
		}
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
	}

	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
	}

	/**
	 * Shifts the pad group by dropping its padding, then schedules rDinchak to restore it.
	 */
	protected void dinChak(RelativeLayout rLayout) {
		rLayout.setPadding(0, 0, 0, 0);
		currentLayout = rLayout;

		mHandler.postDelayed(rDinchak, 80);
	}

	/**
	 * Inclusive at both ends: for 1000 and 9999 the range is 9000, and Math.random() in [0, 1)
	 * yields 1000 to 9999.
	 */
	public int randomWithRange(int min, int max)
	{
		int range = (max - min) + 1;     
		return (int)(Math.random() * range) + min;
	}

	/**
	 * Pattern 1 is never touched here, so it is always playable. Icons for 2 to 6 and the unlock
	 * button follow the two flags.
	 */
	public void checkBeatstation()
	{
		if ((beatStation == 1) || (freeStation == 1))
		{
			btMacro2.setImageResource(R.drawable.beatstation_normal);
			btMacro3.setImageResource(R.drawable.beatstation_normal);
			btMacro4.setImageResource(R.drawable.beatstation_normal);
			btMacro5.setImageResource(R.drawable.beatstation_normal);
			btMacro6.setImageResource(R.drawable.beatstation_normal);

			btUnlockbts.setVisibility(View.GONE);
	
		}
		else
		{
			btMacro2.setImageResource(R.drawable.beatstation_locked);
			btMacro3.setImageResource(R.drawable.beatstation_locked);
			btMacro4.setImageResource(R.drawable.beatstation_locked);
			btMacro5.setImageResource(R.drawable.beatstation_locked);
			btMacro6.setImageResource(R.drawable.beatstation_locked);

			btUnlockbts.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * tabthreads must be filled before any touch, because mPlayback calls isAlive on the old
	 * thread before replacing it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// for tab playback
		tabthreads[0] = new PlayThread();
		tabthreads[1] = new PlayThread();
		tabthreads[2] = new PlayThread();
		tabthreads[3] = new PlayThread();
		tabthreads[4] = new PlayThread();
		tabthreads[5] = new PlayThread();

		// random developer payload for the purchase
		purchaseString = String.valueOf(randomWithRange(1000,9999));

		String[] packer = {"msucke9XxsuckXnCqpsuckHBEeksuckjgAQasuck49lHsuckwyd","/rg O30J 0orJ 5T I D  7Xx oe p bjL Lj bn Hp F k","9wowyxlwowuC30ywowUyIxwow+2Lowow0qhbwowkygnwow3OLFwow+5pNwowv1owow","deHjaduD+TAbbd6jaduisESsi4h6jaduE34zWUA+LjaduH+GzWcjaduiKZLRjadu"};

		// random request code for the purchase flow
		int i = randomWithRange(1,100);
		purchaseInt = i;

		String deke = "2v8tangoo6QKDWgBvtangoejhYxzVtangoo0q49h7xtangohJ28lrNWXtangopp1DxtangoGmQ7ttangoD/ntango24hx/++pkaolPe3Yf8Cyepkaoq8fbT2SX9pkaoQDNYy4jAILj2SmpkaoyCr6PDFpkaourhWar4pkaoflH8vopkaolyCcIpkaoJ0EJOOArnhao4KmnhaoDp0xt8CFhnhaoW5s3hXZ9eWeOW+xanhaoGMv5snwonhaoK6mnhaoQIDAQAB";

		// Each fragment has its own filler token removed with replaceAll, which reads the token as
		// a regular expression. The cleaned pieces are joined in the order locker1[0..3], then
		// packer[0..3].
		String mother = locker1[0].replaceAll(nahao[0],"") + locker1[1].replaceAll(nahao[1],"") + locker1[2].replaceAll(nahao[2],"") + locker1[3].replaceAll(nahao[3],"") + packer[0].replaceAll(nahao[4],"") + packer[1].replaceAll(nahao[5],"") + packer[2].replaceAll(nahao[6],"") + packer[3].replaceAll(nahao[7],"");

		// deke has three further tokens removed before it is appended to the joined string.
		String newmother = mother + deke.replaceAll(nahao[8],"").replaceAll(nahao[9],"").replaceAll(nahao[10],"");

		// base64-encoded public key used by the billing helper to verify purchases
		mHelper = new IabHelper(this, newmother);
		mHelper.startSetup(new 
				IabHelper.OnIabSetupFinishedListener() 
		{
			public void onIabSetupFinished(IabResult result) 
			{
				// On failure the inventory is never queried, so beatStation keeps the value read
				// from preferences.
				if (!result.isSuccess()) {
					Log.d("TAG", 
							"Problem setting up In-app Billing: " + result);
				} else {
					// Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
					if (mHelper != null){
						Log.d("beatStation", "querying inventory async");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			}
		});



		// Only the "beatstation_basic" SKU unlocks. A success for it stores 1 and updates the
		// icons at once.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, 
					Purchase purchase) 
			{
				// if we were disposed of in the meantime, quit.
				if (mHelper != null) {

					// Early returns are skipped once onDestroy has nulled mHelper, so late
					// callbacks after destruction do nothing.
					if (result.isFailure()) {
						Log.d("TAG", "Error purchasing: " + result);
					} else if (purchase.getSku().equals("beatstation_basic")) {

						Log.d("beatStation", "Purchase Successful");

						SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("beatStation",1);
						editor.commit();
						beatStation = 1;
						checkBeatstation();

					}
				}
			}
		};


		// Overwrites the stored flag with what the store reports, so a missing purchase writes 0
		// even if 1 was saved earlier.
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				Log.d("beatStation", "QueryInventoryFinishedListener");

				// mHelper is nulled in onDestroy; this guards against a query finishing after
				// that.
				if (mHelper == null){
					Log.d("beatStation", "mHelper is null, exitting");
					return;
				}



				if (result.isFailure()) {
					Log.d("beatStation","Failed to query inventory: " + result);
					return;
				}
				else{
					Log.d("beatStation", "Query inventory was successful.");
				}

				Purchase beatStationPurchase = inventory.getPurchase("beatstation_basic");

				int pstatus = 0;
				if (beatStationPurchase != null) {
					pstatus = beatStationPurchase.getPurchaseState();
				}

				// set the settings
				if ((beatStationPurchase != null) && (pstatus == 0)) {
					Log.d("beatStation", "purchase exists");

					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("beatStation",1);
					beatStation = 1;
					editor.commit();
					checkBeatstation();

				} 
				else {

					Log.d("beatStation", "purchase does not exists");

					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("beatStation",0);
					beatStation = 0;
					editor.commit();
					checkBeatstation();

				}

			}
		};

		// setup
		btMacro1 = findViewById(R.id.btMacro1);
		btMacro2 = findViewById(R.id.btMacro2);
		btMacro3 = findViewById(R.id.btMacro3);
		btMacro4 = findViewById(R.id.btMacro4);
		btMacro5 = findViewById(R.id.btMacro5);
		btMacro6 = findViewById(R.id.btMacro6);
		btUnlockbts = findViewById(R.id.btUnlockbts);

		rLayout1 = findViewById(R.id.relativeLayout1);
		rLayout2 = findViewById(R.id.relativeLayout2);

		btTanpura = findViewById(R.id.btTanpura);
		btFx1 = findViewById(R.id.btFx1);
		btFx2 = findViewById(R.id.btFx2);
		btFx3 = findViewById(R.id.btFx3);
		btFx4 = findViewById(R.id.btFx4);

		// setup tanpura
		mediaPlayer = MediaPlayer.create(this, R.raw.algoze); 

		// touch sensing
		btTanpura.setOnTouchListener(this);
		btMacro1.setOnTouchListener(this);
		btMacro2.setOnTouchListener(this);
		btMacro3.setOnTouchListener(this);
		btMacro4.setOnTouchListener(this);
		btMacro5.setOnTouchListener(this);
		btMacro6.setOnTouchListener(this);
		btUnlockbts.setOnTouchListener(this);
		btFx1.setOnTouchListener(this);
		btFx2.setOnTouchListener(this);
		btFx3.setOnTouchListener(this);
		btFx4.setOnTouchListener(this);

		// setup tabs
		tabs[0] = findViewById(R.id.tab1);
		tabs[1] = findViewById(R.id.tab2);
		tabs[2] = findViewById(R.id.tab3);
		tabs[3] = findViewById(R.id.tab4);
		tabs[4] = findViewById(R.id.tab5);
		tabs[5] = findViewById(R.id.tab6);

		// touch sensing and image capture
		tabs[0].setOnTouchListener(this);
		// onTouch reads each pad's drawing cache to test for transparent pixels, so caching must
		// be on.
		tabs[0].setDrawingCacheEnabled(true);
		tabs[1].setOnTouchListener(this);
		tabs[1].setDrawingCacheEnabled(true);
		tabs[2].setOnTouchListener(this);
		tabs[2].setDrawingCacheEnabled(true);
		tabs[3].setOnTouchListener(this);
		tabs[3].setDrawingCacheEnabled(true);
		tabs[4].setOnTouchListener(this);
		tabs[4].setDrawingCacheEnabled(true);
		tabs[5].setOnTouchListener(this);
		tabs[5].setDrawingCacheEnabled(true);

		// use volume button for Tanpura
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// setup sound pool - 10 streams
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// The same flag is set for every sample, so it turns true as soon as any one of the four
		// has loaded.
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool sp, int sampleId, int status) {
				loaded = true;
			}
		});

		// load fx
		soundID[6] = soundPool.load (this, R.raw.dhre,1);
		soundID[7] = soundPool.load (this, R.raw.fxfl,1);
		soundID[8] = soundPool.load (this, R.raw.fxgng,1);
		soundID[9] = soundPool.load (this, R.raw.fxgnr,1);

		// Access saved preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// Defaults to 0 when the key was never written. The inventory callback may overwrite it
		// later.
		beatStation = settings.getInt("beatStation",0);
		// Icons reflect the saved flag right away, before billing setup finishes.
		checkBeatstation();

		currentMacro = btMacro1;

		// AdColony app and zone ids
		AdColony.configure(this, 
				"version:1.6,store:google", 
				"ADCOLONY_APP_ID", 
				"ADCOLONY_ZONE_ID"); 


		// use the stored (scrambled) ad unit id if there is one, otherwise the default
		String adUnitId = settings.getString("nilsub1", null);
		// A missing or short stored value falls back to the default unit.
		if (adUnitId == null) { adUnitId = DEF_AD_UNIT_ID; }
		else if (adUnitId.length() < 3) { adUnitId = DEF_AD_UNIT_ID; }
		else {
			// Example with 16 stored letters "ppppABCDEFGHqqqq": four are cut from each end,
			// leaving "ABCDEFGH". Then lastTwo "GH", firstTwo "AB", middle "EF" and secondTwo "CD"
			// give "GHABEFCD".
			adUnitId = adUnitId.substring(4,adUnitId.length()-4);
			String lastTwo = adUnitId.substring(adUnitId.length()-2,adUnitId.length());
			String firstTwo = adUnitId.substring(0,2);
			String middle = adUnitId.substring(4,adUnitId.length()-2);
			String secondTwo = adUnitId.substring(2,4);
			adUnitId = lastTwo + firstTwo + middle + secondTwo;
		} 

		//now the ad
		adView = new AdView(this); // Create an ad.
		adView.setAdSize(AdSize.SMART_BANNER); // Set the ad size.
		adView.setAdUnitId(adUnitId); // adUnitId - see above.

		// Holder for the banner; the listener below makes it visible only after an ad loads.
		LinearLayout layout = findViewById(R.id.adLayout);
		layout.addView(adView); // Add the ad to the view

		// Initiate a generic request to load it with an ad
		final AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		// show the bottom ad layout once an ad has loaded
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdClosed() { }
		});

		adView.loadAd(adRequest);

		// The task's result is never read; the download only refreshes the local feed file.
		new GettingTheData().execute(new String[0]);
	}

	/**
	 * Fetches the feed on a background thread and writes it to "feedxml" in the app's files
	 * directory. A null or empty response leaves any earlier file in place.
	 */
	public class GettingTheData extends AsyncTask<String, Void, String> { 
		@SuppressLint("CommitPrefEdits")
		@Override 
		protected String doInBackground(String... params) {
			XMLParser parser = new XMLParser(); 
			String xml = parser.getXmlFromUrl(URL + "?src=" + getApplicationContext().getPackageName()); 

			if ((xml != null) && !xml.isEmpty()) {
				File file = new File(getApplicationContext().getFilesDir(),"feedxml");
				try {
					// FileOutputStream without append replaces the previous file contents.
					FileOutputStream outputStream= new FileOutputStream(file); 
					outputStream.write(xml.getBytes()); 
					outputStream.close(); 
				} catch (Exception e) { 
					e.printStackTrace(); 
				}
			}						
			return "executed"; 			
		}
	}

	/**
	 * The purchase flow reports back through this activity result, using purchaseInt as the
	 * request code, so it must reach mHelper.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d("beatStation", "onActivityResult not handled by IABUtil.");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {


		if (v == btTanpura) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (tanpuraPlaying == 0) {
					tanpuraPlaying = 1;
					btTanpura.setImageResource(R.drawable.tanpura_active);
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				} else {
					tanpuraPlaying = 0;
					mediaPlayer.pause();
					btTanpura.setImageResource(R.drawable.tanpura_normal);
				}
			}
		} 
		else if ((v == btMacro1) || (v == btMacro2) 
				|| (v == btMacro3) || (v == btMacro4) 
				|| (v == btMacro5) || (v == btMacro6)) 
		{
			// beat station
			if ((v == btMacro1) || (beatStation == 1) || (freeStation == 1)){
				if (event.getAction() == MotionEvent.ACTION_DOWN) { 

					// Resets the previous button's icon first, so only the newly pressed button
					// ends up active, or none when the active pattern is stopped.
					currentMacro.setImageResource(R.drawable.beatstation_normal);

					// macroRunning is 1 while the macro timer runs. The first press starts the
					// timer. Pressing a different macro switches the pattern on the running timer.
					// Pressing the active macro again cancels it.
					if (macroRunning == 0) {
						macroRunning = 1;
						currentMacro = (ImageView) v;
						currentMacro.setImageResource(R.drawable.beatstation_active);
						mHandler.post(mRuntimer);
					} else {
						if (currentMacro != v) {
							currentMacro = (ImageView) v;
							currentMacro.setImageResource(R.drawable.beatstation_active);
						} else {
							macroRunning = 0;
							macroTimer.cancel();
							macroTimer.purge();
							currentMacro.setImageResource(R.drawable.beatstation_normal);
						}
					} 
				}
			}
			return true;
		}

		// this button launches pop-up to unlock content
		else if (v == btUnlockbts) {
			// Only beatStation is checked here; the button is already hidden whenever either flag
			// is 1.
			if (beatStation == 0) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popUpView = inflater.inflate(R.layout.unlock_popup, null, false);

					unlockpopup = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

					freeUnlock = popUpView.findViewById(R.id.freeUnlock);
					paidUnlock = popUpView.findViewById(R.id.paidUnlock);
					closeText = popUpView.findViewById(R.id.closeText);

					View parent = findViewById(R.id.layoutMain);
					unlockpopup.showAtLocation(parent, Gravity.CENTER_HORIZONTAL, 0, 0);

					// These popup buttons route to onTouch for every action, not just ACTION_DOWN.
					// Each handler calls dismisspopup first, which removes the listeners, so only
					// one event of a gesture acts.
					freeUnlock.setOnTouchListener(this);
					paidUnlock.setOnTouchListener(this);
					closeText.setOnTouchListener(this);
				}
			}
			return true;
		} 
		else if ((v == freeUnlock) && (beatStation == 0))
		{
			dismisspopup();
			// A shown video reaches onAdColonyAdAttemptFinished, which sets freeStation.
			AdColonyV4VCAd vad = new AdColonyV4VCAd("ADCOLONY_ZONE_ID").withListener(this);
			if (vad.isReady()) {
			    vad.show();
			} 
			else {
				Toast.makeText(this, "Sorry, no Videos available. Try later", Toast.LENGTH_SHORT).show();
				dismisspopup();
			}
			return true;
		}
		else if ((v == paidUnlock) && (beatStation == 0))
		{
			dismisspopup();

			if (mHelper != null) 
			{
				try {
					// Called right before launching the flow. An IllegalStateException from the
					// helper is only logged and the touch is still consumed.
					mHelper.flagEndAsync();
					mHelper.launchPurchaseFlow(this, "beatstation_basic", purchaseInt, 
							mPurchaseFinishedListener, purchaseString);
				} catch (IllegalStateException ex) {
					Log.d ("beatStation", "illegal state execption");
					return true;
				}
			}
			return true;
		} else if (v == closeText) {
			dismisspopup();
			return true;
		} 
		else if ((v == this.btFx1) || (v == this.btFx2) 
				|| (v == this.btFx3) || (v == this.btFx4)) 
		{
			// fx buttons: highlight while pressed and play the sound
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The icon is highlighted on ACTION_DOWN, where the sound is also played, and
				// restored on ACTION_UP.
				currentTab = (ImageView) v;
				currentTab.setImageResource(R.drawable.fx_active);
				mHandler.post(mPlayback);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				currentTab = (ImageView) v;
				currentTab.setImageResource(R.drawable.fx_normal);
			}
			return true;
		}
		else if ((v == this.tabs[0]) || (v == this.tabs[1])
				|| (v == this.tabs[2]) || (v == this.tabs[3])
				|| (v == this.tabs[4]) || (v == this.tabs[5]))
		{

			// ignore touches on transparent pixels of the tab image
			Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (!((x > 0) && (y > 0) && (x < bmp.getWidth()) && (y < bmp.getHeight()))) {
			} else {
				int pixel = bmp.getPixel(x, y);
				if (pixel == 0) {
					return false;
				}
			}

			// Pads play only on ACTION_DOWN, so holding or releasing a pad does nothing.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				currentTab = (ImageView) v; // sets imageView to the pressed imageView
				mHandler.post(mPlayback);
			}
			return true;
		} 

		return true;
	}


	/**
	 * Expects the popup fields to have been set by an earlier unlock press.
	 */
	public void dismisspopup() {
		paidUnlock.setOnTouchListener(null);
		freeUnlock.setOnTouchListener(null);
		closeText.setOnTouchListener(null);
		unlockpopup.dismiss();
	}

	@Override
	public void onBackPressed() {
		// Clears the free unlock, opens InfoActivity, then lets super.onBackPressed finish this
		// screen.
		freeStation = 0;
		Intent myIntent = new Intent(this, InfoActivity.class);
		this.startActivity(myIntent);
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each AdColony pause here is paired with the resume in onResume.
		AdColony.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdColony.resume(this);
	}

	@Override
	public void onDestroy() {
		// macroTimer is null when no macro was ever started.
		if (macroTimer != null){
			macroTimer.cancel();
			macroTimer.purge();
		}
		// The drone player is stopped only when playing, then released either way.
		if (mediaPlayer != null){
			if (mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
		if (soundPool != null){
			soundPool.release();
		}
		if (adView != null){
			adView.removeAllViews();
			adView.destroy();
		}
		// After dispose, mHelper is set to null so any billing callback still pending exits early.
		super.onDestroy();
		if (mHelper != null){
			try {
				mHelper.dispose();
			} catch (Exception e) {
				//just ignore
			}
			mHelper = null;
		}
	}
}
