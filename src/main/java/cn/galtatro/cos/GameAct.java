/*
 * Runs the game's single activity: it plays an intro video, then swaps in a GameView and builds
 * two hidden overlays, one for text input and one for chat. Other code asks for UI work by posting
 * UI_ message codes to mHandler, whose MainHandler shows the overlays, opens settings, the camera,
 * a browser or a web dialog, and drives in-app billing through IabHelper. A billing run queries
 * the inventory, consumes any purchases still owned, then launches one purchase and consumes it.
 * Static fields such as instance, the show flags, the location strings and the device identifiers
 * carry state to the renderer and other classes. The wake lock and location updates are held while
 * the activity is resumed and released on pause.
 */
package cn.galtatro.cos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.galtatro.AvatarGen.AvatarDoneListener;
import cn.galtatro.AvatarGen.AvatarGenLibActivity;
import cn.galtatro.cos.util.IabHelper;
import cn.galtatro.cos.util.IabResult;
import cn.galtatro.cos.util.Inventory;
import cn.galtatro.cos.util.Purchase;

import com.facebook.Settings;
import com.facebook.android.R;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Also serves as the intro VideoView's prepared, completion and error listener, and as the avatar
 * library's done listener through onCompletion(int).
 */
public class GameAct extends Activity implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, AvatarDoneListener {

	public static final String DEBUG_TAG = "cos";
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	public static final int ANDROID_BUILD_GINGERBREAD = android.os.Build.VERSION_CODES.GINGERBREAD;

	/**
	 * Message codes read by MainHandler.handleMessage; each case there lists what a code does.
	 */
	public static final int UI_SHOW_INPUT = 1;
	public static final int UI_SHOW_CHAT = 3;
	public static final int UI_LOCATION_SETTING = 4;
	public static final int UI_CAMERA = 5;
	public static final int UI_UPDATE_USERHEAD = 6;
	public static final int UI_DOWNLOAD = 7;
	public static final int UI_WEBBROWSER = 8;
	public static final int UI_RUSGGPAY1 = 9;
	public static final int UI_RUSGGPAY = 10;
	public static final int UI_RUSGGRESEND = 11;

	/**
	 * Set only by initLanguage, from the locale's country code rather than its language.
	 */
	public static boolean IS_CHINESE = false;
	public static GameAct instance;

	/**
	 * Billing busy gate. It is false while an inventory query, purchase or consume is in flight,
	 * and each billing callback and onActivityResult sets it back to true. UI_RUSGGPAY1 and
	 * UI_RUSGGRESEND start a query only while it is true.
	 */
	public static boolean bIsQueryCompleted = true;
	/**
	 * Marks a consume that an inventory query started, so the consume callbacks go on to post
	 * UI_RUSGGPAY. A consume after a normal purchase leaves it false, so no second purchase
	 * follows.
	 */
	public static boolean bIsQueryConsuming = false;
	public static Handler handler = null;
	/**
	 * The chat overlay's OK button compares this to "leaveMessage" to choose between setEditResult
	 * and sendChatMsg.
	 */
	public static String defaultInput = "";
	public static String chatTitle = "";
	public static boolean isShowInput = false;
	public static boolean isShowChat = false;
	public static String channel;
	public static String subchannel;
	public static String updateUrl;
	public static String webviewUrl;
	/**
	 * Exactly 14 emoticon drawables. initChatLayout indexes them with curid 0..13 and inserts the
	 * tags [GIF1] to [GIF14].
	 */
	private static int emoButton[] = { R.drawable.emo1, R.drawable.emo2,
			R.drawable.emo3, R.drawable.emo4, R.drawable.emo5, R.drawable.emo6,
			R.drawable.emo7, R.drawable.emo8, R.drawable.emo9,
			R.drawable.emo10, R.drawable.emo11, R.drawable.emo12,
			R.drawable.emo13, R.drawable.emo14 };
	public static boolean isEnableLocation = false;
	/**
	 * Two-decimal strings written by updateWithNewLocation. They hold "0.00" whenever no fix is
	 * available.
	 */
	public static String Latitude = "";
	public static String Longitude = "";
	public static String IMEI = "";
	public static String IMSI = "";

	// RUR Client параметры
	public static String UA = "";
	/**
	 * RSCREEN and RDENSITY are filled by setRusBuf, and COUNTRYISO by getUUID. All three stay
	 * empty until the game view has been created.
	 */
	public static String RSCREEN = "";
	public static String RDENSITY = "";
	public static String COUNTRYISO = "";
	/**
	 * This field shares its name with java.util.UUID. Where a type is expected, as in getUUID, the
	 * simple name still resolves to the class.
	 */
	public static String UUID;
	static CosViewGroup cvg;

	/**
	 * Only the exact country code "CN" sets the flag. A zh_TW locale, for example, leaves it
	 * false.
	 */
	public static void initLanguage(Resources res) {
		IS_CHINESE = false;
		Locale locale = res.getConfiguration().locale;
		if (locale.getCountry().equals("CN")) {
			IS_CHINESE = true;
		}
	}

	static final String TAG = "cos:";

	/**
	 * Copies the bundled font asset to the res_data folder on external storage. It runs on every
	 * onCreate and overwrites any earlier copy. If copying fails, the partial file is deleted.
	 * Errors thrown while opening either stream propagate to onCreate, which only prints them.
	 */
	public void initAssets() throws IOException {
		String RES_DATA_PATH = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/galtatro_cos/res_data/";
		String FONT_NAME = "simhei.ttf";
		String ASSETS_NAME = "simhei.ttf";

		OutputStream myOutput;
		String outFileName = RES_DATA_PATH + FONT_NAME;
		File tmpFile = new File(RES_DATA_PATH);
		if (!tmpFile.exists())
			tmpFile.mkdirs();
		myOutput = new FileOutputStream(outFileName);
		InputStream myInput = getAssets().open(ASSETS_NAME);
		try {
			// 10 KB chunks. read returns -1 at end of stream, which ends the loop.
			byte[] buffer = new byte[10240];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myInput.close();
			myOutput.close();
		} catch (Exception e) {
			myInput.close();
			myOutput.close();
			File deleteFile = new File(outFileName);
			deleteFile.delete();
		}

	}

	/**
	 * Asks before quitting. OK finishes the activity and also ends the process with System.exit.
	 * Cancel only lets the dialog dismiss itself.
	 */
	public void onBackPressed() {
		new AlertDialog.Builder(instance)
				.setTitle(getString(R.string.app_name))
				.setMessage(getString(R.string.ui_quit_conment))
				.setPositiveButton(getString(R.string.ui_quit_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								instance.finish();
								System.exit(0);
							}
						})
				.setNegativeButton(getString(R.string.ui_quit_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	/**
	 * Does the same quit confirmation with the custom CDialog. The close and cancel buttons only
	 * close the dialog, while OK finishes and exits the process.
	 */
	public void GameExit() {
		final CDialog dialog = new CDialog(this);
		dialog.setTextSize(32);
		dialog.setTextColor(Color.WHITE);
		dialog.btn_ok.setTextSize(24);
		dialog.btn_cancel.setTextSize(24);
		dialog.setMargins(dialog.btn_close, 0, 35, 48, 10);
		dialog.setMargins(dialog.text_content, 15, 0, 0, 0);
		dialog.setMargins(dialog.btn_ok, 0, 0, 20, 0);
		dialog.setMargins(dialog.btn_cancel, 20, 0, 0, 0);
		dialog.btn_ok.setText(R.string.ui_quit_ok);
		dialog.btn_ok.setTextColor(Color.WHITE);
		dialog.btn_cancel.setText(R.string.ui_quit_cancel);
		dialog.btn_cancel.setTextColor(Color.WHITE);
		dialog.setContent(R.string.ui_quit_conment);
		dialog.btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.closeDialog();
			}
		});
		dialog.btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.closeDialog();
			}
		});
		dialog.btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				System.exit(0);
			}
		});
		dialog.showDialog();
	}

	IabHelper mHelper;
	static final String SKU_GAS = "android.test.purchased";
	/**
	 * Request code handed to launchPurchaseFlow. The purchase result comes back through
	 * onActivityResult, where mHelper.handleActivityResult picks it up.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Other code sets these before posting UI_RUSGGPAY1. produceID becomes the SKU passed to
	 * launchPurchaseFlow, and orderID its last argument.
	 */
	private String Ggurl;
	private String orderID;
	private String produceID;

	public String getProduceID() {
		return produceID;
	}

	public void setProduceID(String produceID) {
		this.produceID = produceID;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getGgurl() {
		return Ggurl;
	}

	public void setGgurl(String ggurl) {
		Ggurl = ggurl;
	}

	boolean mIsPremium = false;

	// Does the user have an active subscription to the infinite gas plan?
	boolean mSubscribedToInfiniteGas = false;

	/**
	 * Logs the message as an error and shows it in a dialog. Because it builds a dialog, it has to
	 * run on the UI thread.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * On failure or a rejected payload it reports the problem and reopens the gate. On success it
	 * consumes the purchase, and the gate stays closed until mConsumeFinishedListener runs.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);
			if (result.isFailure()) {
				complain("Покупка не удалась:" + result);
				bIsQueryCompleted = true;

				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Покупка не удалась");
				bIsQueryCompleted = true;

				return;
			}

			Log.d(TAG, "Purchase successful.");
			Log.d(TAG, "Purchase SKU is: " + purchase.getSku());

			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Continues to the purchase step only when bIsQueryConsuming was set by the inventory
		// path; the 100 ms delay posts UI_RUSGGPAY back through mHandler. The gate reopens whether
		// or not the consume succeeded.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				if (bIsQueryConsuming) {
					instance.mHandler.sendEmptyMessageDelayed(UI_RUSGGPAY, 100);
					bIsQueryConsuming = false;
				}
			} else {
				complain("Ошибка\u00a0использования " + result);
			}
			bIsQueryCompleted = true;
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// An empty inventory goes straight to UI_RUSGGPAY. Otherwise every owned purchase is
		// consumed first, and bIsQueryConsuming makes the multi-consume callback continue to the
		// purchase afterwards.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				complain("Не найдено: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");
			List<Purchase> consumelist = inventory.getAllPurchases();
			if (consumelist.equals(null) || consumelist.isEmpty()) {
				instance.mHandler.sendEmptyMessageDelayed(UI_RUSGGPAY, 100);
				Log.d(TAG,
						"Initial inventory query finished; enabling main UI.");
			} else {
				Log.d(TAG, "We have gas. Consuming it.");
				bIsQueryConsuming = true;
				mHelper.consumeAsync(consumelist, mConsumeMultiFinishedListener);
			}
		}
	};

	// Callback that notifies when a multi-consume operation finishes.
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		// isAllSuccess starts true, so an empty result list counts as success. A single failed
		// result is enough to stop the purchase step and show the error dialog.
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			Log.d(TAG, "Consumption Multittttt finished. Purchase: " + purchases
					+ ", result: " + results);
			boolean isAllSuccess = true;
			Iterator<IabResult> itResult = results.iterator();
			if (itResult.hasNext()) {
				while (itResult.hasNext()) {
					IabResult result = itResult.next();
					if (result.isFailure()) {
						isAllSuccess = false;
					}
				}
			} else {
				Log.d(TAG, "Result List is null");
			}

			if (isAllSuccess) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				if (bIsQueryConsuming) {
					instance.mHandler.sendEmptyMessageDelayed(UI_RUSGGPAY, 100);
					bIsQueryConsuming = false;
				}
			} else {
				complain("使用道具错误: " + itResult);
			}
			bIsQueryCompleted = true;
			Log.d(TAG, "End consumption flow.");
		}
	};

	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * mGV stays null until the intro ends or is skipped, which is why each lifecycle method checks
	 * it. isResend arms UI_RUSGGPAY: UI_RUSGGPAY1 sets it false, and the one launch it allows sets
	 * it true again. A UI_RUSGGRESEND query therefore reaches UI_RUSGGPAY with the flag true, so
	 * it only consumes leftover purchases and launches no new one.
	 */
	private PowerManager.WakeLock mWL = null;
	private GameView mGV = null;
	private boolean isResend = true;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);
		if (data != null) {
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}

			bIsQueryCompleted = true;
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(DEBUG_TAG, "onDestory");
		super.onDestroy();
		// offer the game view a chance to clean up
		if (mGV != null) {
			mGV.mGR.releaseGame();
		}
		// release the wakelock
		if (mWL != null && mWL.isHeld()) {
			mWL.release();
		}

		System.exit(0);
	}

	@Override
	protected void onPause() {
		Log.d(DEBUG_TAG, "onPause");
		// offer the game view a chance to pause
		if (mGV != null) {
			mGV.mGR.onPause();
		}
		super.onPause();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		// let the screen turn off while the game is in the background
		if (mWL != null && mWL.isHeld()) {
			mWL.release();
		}
	}

	@Override
	protected void onRestart() {
		Log.d(DEBUG_TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.d(DEBUG_TAG, "onResume");
		super.onResume();
		if (mGV != null) {
			mGV.mGR.onResume();
		}
		if (mWL != null && !mWL.isHeld()) {
			mWL.acquire();
		}
		if (getProvider()) {
			locationManager.requestLocationUpdates(provider, 2000, 10,
					locationListener);
		}
		// Reports the app install through the Facebook SDK on every resume.
		Settings.publishInstallAsync(getApplicationContext(),
				"YOUR_FACEBOOK_APP_ID");
	}

	@Override
	protected void onStart() {
		Log.d(DEBUG_TAG, "onStart");
		super.onStart();
		// Opens a Flurry session, which onStop closes.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		Log.d(DEBUG_TAG, "onStop");
		if (mGV != null) {
			mGV.mGR.onStop();
		}
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// force the landscape mode
		if (android.os.Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		initLanguage(getResources());
		try {
			initAssets();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		instance = this;
		getLocation(GameAct.instance);
		// Created on the main thread, so Runnables posted to it run on the UI thread.
		GameAct.handler = new Handler();
		channel = getString(R.string.channel);
		subchannel = getString(R.string.subchannel);
		// grab an instance of the power manager facility
		mWL = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, DEBUG_TAG);
		// grab the wakelock
		mWL.acquire();
		// turn on fullscreen and title-less window mode
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android only accepts requestWindowFeature before content is set, so this must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final ScaleVideoView videoView = new ScaleVideoView(this);
		// Plays the raw intro resource through an android.resource URI. onPrepared starts
		// playback, and onCompletion swaps to the game view.
		videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.intro));
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);

		RelativeLayout layout = new RelativeLayout(this);
		TextView tv = new TextView(this);
		tv.setText("Пропустить>>");
		tv.setTextSize(24);
		tv.setGravity(Gravity.RIGHT);
		tv.setTextColor(Color.WHITE);
		tv.setId(1);
		// Mirrors onCompletion: it stops the video, installs the GameView, builds both overlays
		// and computes the UUID and device fields. Any change to that startup has to be made in
		// both places.
		tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				videoView.stopPlayback();
				mGV = new GameView(getApplication(), instance);
				setContentView(mGV);
				mGV.requestFocus();
				mGV.setFocusable(true);
				initInputLayout();
				initChatLayout();
				UUID = getUUID();
			}
		});
		RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		skipParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		skipParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipParams.addRule(RelativeLayout.ABOVE, 1);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layout.addView(videoView, videoParams);
		layout.addView(tv, skipParams);
		// Keeps the skip label drawn above the video surface.
		tv.bringToFront();
		setContentView(layout);

		TapjoyLog.enableLogging(true);

		TapjoyConnect.requestTapjoyConnect(this.getApplicationContext(),
				"YOUR_TAPJOY_APP_ID",
				"YOUR_TAPJOY_SECRET_KEY");

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);
		// Setup only logs or reports its result. No inventory query starts here; queries start
		// from UI_RUSGGPAY1 and UI_RUSGGRESEND.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Ошибка оплаты:" + result);
					return;
				} else {
					Log.d("", "Setup successful. Querying inventory.");
				}
			}
		});

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The overlays must exist before any UI_SHOW_INPUT or UI_SHOW_CHAT is handled, because
		// MainHandler uses inputlayout and chatlayout directly. getUUID also fills IMEI, IMSI,
		// COUNTRYISO, UA, RSCREEN and RDENSITY as side effects.
		mp.stop();
		mGV = new GameView(getApplication(), this);
		setContentView(mGV);
		mGV.requestFocus();
		mGV.setFocusable(true);
		initInputLayout();
		initChatLayout();
		UUID = getUUID();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.setLooping(false);// 设置不循环播放
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

	/**
	 * Created during field initialisation of the activity, so it is bound to the main thread's
	 * looper and runs every case on the UI thread.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UI_SHOW_INPUT:
				if (!isShowInput) {
					// Each overlay is added to the content only once; adding a view that already
					// has a parent throws. The flags are per activity, while the layouts are
					// rebuilt each time the game view is created.
					if (!hasAddedInputLayout) {
						GameAct.instance.addContentView(inputlayout,
								new LayoutParams(LayoutParams.FILL_PARENT,
										LayoutParams.FILL_PARENT));
						hasAddedInputLayout = true;
					}
					inputlayout.bringToFront();
					inputlayout.setVisibility(View.VISIBLE);
					inputlayout.setVisibility(View.GONE);
					inputlayout.bringToFront();
					inputlayout.setVisibility(View.VISIBLE);
					// While this stays true, further UI_SHOW_INPUT messages are ignored. The
					// overlay's own buttons reset it.
					isShowInput = true;
				}
				break;
			case UI_SHOW_CHAT:
				if (!isShowChat) {
					if (!hasAddedChatLayout) {
						GameAct.instance.addContentView(chatlayout,
								new LayoutParams(LayoutParams.FILL_PARENT,
										LayoutParams.FILL_PARENT));
						hasAddedChatLayout = true;
					}
					chatlayout.bringToFront();
					chatlayout.setVisibility(View.VISIBLE);
					chatlayout.setVisibility(View.GONE);
					chatlayout.bringToFront();
					chatlayout.setVisibility(View.VISIBLE);
					isShowChat = true;
				}
				break;
			case UI_LOCATION_SETTING:
				// Request code 0. The result passes through onActivityResult like billing results
				// do.
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(intent, 0);
				break;

			case UI_CAMERA:
				Intent myIntent = new Intent(GameAct.instance,
						AvatarGenLibActivity.class);
				startActivity(myIntent);
				// The listener is registered statically on the avatar activity. Its result arrives
				// in onCompletion(int) below.
				AvatarGenLibActivity
						.setAvatarDoneListener(GameAct.instance);

				break;

			case UI_UPDATE_USERHEAD:
				// Only raises a renderer flag; the renderer does the actual update when it next
				// sees it.
				GameRenderer.changeUserHead=true;
				break;

			case UI_DOWNLOAD:
				Intent it = new Intent(Intent.ACTION_VIEW,
						Uri.parse(GameAct.updateUrl));
				// Targets the stock browser component explicitly. If that component is absent,
				// startActivity throws ActivityNotFoundException. The activity finishes after the
				// browser is launched.
				it.setClassName("com.android.browser",
						"com.android.browser.BrowserActivity");
				startActivity(it);
				GameAct.instance.finish();
				break;
			case UI_WEBBROWSER:
				WebBrowser dialog = new WebBrowser(GameAct.instance,
						GameAct.webviewUrl);
				dialog.setWebViewClient(new CosWebViewClient(dialog));
				dialog.show();
				break;
			case UI_RUSGGPAY1:
				// Arms the purchase step before querying, so the UI_RUSGGPAY that follows the
				// query actually launches the purchase flow.
				isResend = false;
				if (bIsQueryCompleted) {
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (Exception e) {
						bIsQueryCompleted = true;
						Toast.makeText(GameAct.instance, "Не найдено!", 1000)
								.show();
						break;
					}
					// The gate closes only after queryInventoryAsync returned without throwing. A
					// thrown exception leaves it open and shows a toast instead.
					bIsQueryCompleted = false;
				} else {
					Toast.makeText(GameAct.instance, "Поиск, подождите…", 1000)
							.show();
				}
				break;
			case UI_RUSGGPAY:
				// Launches at most one purchase per UI_RUSGGPAY1. Setting isResend back to true
				// disarms the step again.
				if (!isResend) {
					mHelper.launchPurchaseFlow(GameAct.this, getProduceID(),
							RC_REQUEST, mPurchaseFinishedListener, getOrderID());
					isResend = true;
				}
				break;
			case UI_RUSGGRESEND:
				// Queries only when no purchase is armed. The query then just consumes owned
				// items, as traced above isResend.
				if (isResend) {

					if (bIsQueryCompleted) {
						try {

							mHelper.queryInventoryAsync(mGotInventoryListener);
						} catch (Exception e) {
							bIsQueryCompleted = true;
							Toast.makeText(GameAct.instance, "Не найдено!",
									1000).show();
							break;
						}
						bIsQueryCompleted = false;
					} else {
						Toast.makeText(GameAct.instance, "Поиск, подождите…", 1000)
								.show();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Assumes initChatLayout has run, with child 0 as the label and child 1 as the EditText, which
	 * is also a TextView. After init the chat layout has four children: label, field, button row
	 * and emoticon row.
	 */
	public void setChatDefault(String title, String defaultInput) {
		if (chatlayout.getChildCount() > 1) {
			TextView tmpTitle = (TextView) chatlayout.getChildAt(0);
			tmpTitle.setText(title);
			TextView tmpInput = (TextView) chatlayout.getChildAt(1);
			tmpInput.setText(defaultInput);

		}
	}

	public Handler mHandler = new MainHandler();

	private LinearLayout inputlayout;
	private LinearLayout chatlayout;
	private boolean hasAddedInputLayout = false;
	private boolean hasAddedChatLayout = false;

	/**
	 * Builds the input overlay: a label, a single-line field, and a row with cancel on the left
	 * and OK on the right. OK copies the text into GameRenderer.inputText and raises isInputText
	 * for the renderer to read. Both buttons hide the overlay, reset isShowInput and clear the
	 * field. Background 0xE5000000 is black at alpha 229/255, about 90 % opaque.
	 */
	private void initInputLayout() {
		inputlayout = new LinearLayout(GameAct.instance);
		inputlayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		inputlayout.setBackgroundColor(0xE5000000);

		inputlayout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(GameAct.instance);
		label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		label.setText(R.string.ui_input_label);
		label.setTextSize(30);
		inputlayout.addView(label);

		final EditText edittext = new EditText(GameAct.instance);
		edittext.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		edittext.setSingleLine();
		edittext.setText("");
		inputlayout.addView(edittext);

		RelativeLayout buttonLayout = new RelativeLayout(GameAct.instance);
		buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		Button btnCancel = new Button(GameAct.instance);
		btnCancel.setText(R.string.ui_input_btncancel);
		btnCancel.setWidth(200);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputlayout.setVisibility(View.GONE);
				GameAct.isShowInput = false;
				edittext.setText("");
			}
		});
		buttonLayout.addView(btnCancel, lp1);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Button btnOK = new Button(GameAct.instance);
		btnOK.setText(R.string.ui_input_btnok);
		btnOK.setWidth(200);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameRenderer.inputText = edittext.getText().toString();
				GameRenderer.isInputText = true;
				inputlayout.setVisibility(View.GONE);
				GameAct.isShowInput = false;
				edittext.setText("");
			}
		});
		buttonLayout.addView(btnOK, lp2);
		inputlayout.addView(buttonLayout);
	}

	/**
	 * Builds the chat overlay the same way. It adds a clear button in the centre of the row and a
	 * scrollable two-row emoticon grid below it. Tapping an emoticon appends its tag to the field
	 * instead of sending anything.
	 */
	private void initChatLayout() {
		chatlayout = new LinearLayout(GameAct.instance);
		chatlayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		chatlayout.setBackgroundColor(0xE5000000);

		chatlayout.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(GameAct.instance);
		label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		label.setText(R.string.ui_input_label);
		label.setTextSize(30);
		chatlayout.addView(label);

		final EditText edittext = new EditText(GameAct.instance);
		edittext.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		edittext.setSingleLine();
		edittext.setText("");
		chatlayout.addView(edittext);

		RelativeLayout buttonLayout = new RelativeLayout(GameAct.instance);
		buttonLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		Button btnCancel = new Button(GameAct.instance);
		btnCancel.setText(R.string.ui_input_btncancel);
		btnCancel.setWidth(200);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chatlayout.setVisibility(View.GONE);
				GameAct.isShowChat = false;
			}
		});
		buttonLayout.addView(btnCancel, lp1);

		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		Button btnClear = new Button(GameAct.instance);
		btnClear.setText("очистить");
		btnClear.setWidth(200);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edittext.setText("");
			}
		});
		buttonLayout.addView(btnClear, lp3);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		Button btnOK = new Button(GameAct.instance);
		btnOK.setText(R.string.ui_input_btnok);
		btnOK.setWidth(200);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routing depends on the static defaultInput that other code sets before posting
				// UI_SHOW_CHAT. Unlike cancel, OK also clears the field.
				if ("leaveMessage".equals(defaultInput))
					GameRenderer.instance.setEditResult(edittext
							.getText().toString());
				else
					GameRenderer.instance.sendChatMsg(edittext
							.getText().toString());
				chatlayout.setVisibility(View.GONE);
				GameAct.isShowChat = false;
				edittext.setText("");
			}
		});
		buttonLayout.addView(btnOK, lp2);
		chatlayout.addView(buttonLayout);

		RelativeLayout emoLayout = new RelativeLayout(GameAct.instance);
		emoLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		HorizontalScrollView sv = new HorizontalScrollView(GameAct.instance);
		TableLayout tl = new TableLayout(GameAct.instance);
		// Two rows of seven slots cover the 14 emoticons. For example, y=1 and x=3 gives curid 10,
		// which shows emo11 and appends "[GIF11]". The >13 guard keeps curid inside emoButton.
		for (int y = 0; y < 2; y++) {

			TableRow tr = new TableRow(GameAct.instance);
			for (int x = 0; x < 7; x++) {
				// The final local gives each button's listener its own index; the loop variables
				// cannot be captured.
				final int curid = y * 7 + x;
				if (curid > 13)
					break;
				ImageButton ibtn = new ImageButton(GameAct.instance);
				ibtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						edittext.append("[GIF" + (curid + 1) + "]");
					}
				});
				ibtn.setImageResource(emoButton[curid]);
				ibtn.setBackgroundColor(Color.TRANSPARENT);
				tr.addView(ibtn);
			}
			tl.addView(tr);
		}
		sv.addView(tl, lp3);
		emoLayout.addView(sv, lp4);
		chatlayout.addView(emoLayout);

	}

	private LocationManager locationManager;
	private Location location;
	private String provider;

	/**
	 * Stores the manager in a field that onResume and onPause reuse. The last known fix is read
	 * only when the secure provider list contains gps; otherwise null is published, which shows as
	 * "0.00". The returned location may be null.
	 */
	public Location getLocation(Context context) {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (getProvider()) {
			openGPS();
			if (isGPSOpen()) {
				location = locationManager.getLastKnownLocation(provider);
			} else {
				location = null;
			}
			updateWithNewLocation(location);
			locationManager.requestLocationUpdates(provider, 2000, 10,
					locationListener);

		}
		return location;
	}

	/**
	 * LOCATION_PROVIDERS_ALLOWED is a comma-separated list. For example, "network,gps" gives true
	 * and "network" gives false.
	 */
	private boolean isGPSOpen() {
		boolean result = false;
		try {
			String provider = android.provider.Settings.Secure.getString(
					getContentResolver(),
					android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			result = provider.toLowerCase().contains("gps");
		} catch (IllegalArgumentException e) {

		}
		return result;
	}

	/**
	 * 只检查定位提供者状态，不做任何处理
	 */
	private void openGPS() {
		if (locationManager != null) {
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				}
			}
		}
	}

	/**
	 * 获得定位提供者
	 * */
	private boolean getProvider() {
		// 构建位置查询条件
		Criteria criteria = new Criteria();
		// 查询精度：高
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// 是否查询海拨：否
		criteria.setAltitudeRequired(false);
		// 是否查询方位角 : 否
		criteria.setBearingRequired(false);
		// 是否允许付费：是
		criteria.setCostAllowed(true);
		// 电量要求：低
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// 返回最合适的符合条件的provider，只考虑已启用的provider
		provider = locationManager.getBestProvider(criteria, true);

		// As a side effect this overwrites the provider field, which onResume and getLocation then
		// pass to requestLocationUpdates.
		return (provider != null);
	}

	/**
	 * String.format uses the default locale, so where a comma is the decimal separator 55.751
	 * becomes "55,75" rather than "55.75".
	 */
	private void updateWithNewLocation(Location location) {
		if (location != null) {
			// 获取维度信息
			double lat = location.getLatitude();
			// 获取经度信息
			double lng = location.getLongitude();
			isEnableLocation = true;
			Latitude = String.format("%.2f", lat);
			Longitude = String.format("%.2f", lng);
		} else {
			isEnableLocation = false;
			Latitude = "0.00";
			Longitude = "0.00";
		}
	}

	/**
	 * A disabled provider resets the position to unknown. Enabling a provider does nothing until a
	 * fix arrives through onLocationChanged.
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			updateWithNewLocation(null);
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	@Override
	public void onCompletion(int arg) {
		switch (arg) {
		case 1:
			Timer timer = new Timer();
			timer.schedule(new UserHead(timer), 2000);
			break;
		}
	}

	/**
	 * Runs on the Timer's own thread, so it reaches the UI through mHandler instead of touching
	 * views or the renderer directly.
	 */
	class UserHead extends TimerTask {
		private final Timer timer;

		UserHead(Timer timer) {
			this.timer = timer;
		}

		public void run() {
			instance.mHandler.sendEmptyMessageDelayed(GameAct.UI_UPDATE_USERHEAD, 0);
			// one task a timer: end its thread once the task has run
			timer.cancel();
		}
	}

	// 计算uuid
	private String getUUID() {
		// Derives an ID from hashes of the Android ID, the device ID and the SIM serial. The
		// Android ID fills the high 64 bits; the device ID hash, shifted up 32, is ORed with the
		// serial hash for the low 64. A UUID already stored in uuid.dat takes precedence, and the
		// derived one is written there only on first run or after a failed read. The carrier and
		// device fields are refreshed before the file check, so they update even when a stored ID
		// is returned.
		String uuidpath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/.galtatro/data/";
		final String uuidname = "uuid.dat";
		File tmpFile = new File(uuidpath);
		if (!tmpFile.exists())
			tmpFile.mkdirs();
		File ufile = new File(uuidpath + uuidname);

		final TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null result into the string "null", so hashCode is never
		// called on null.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();

		// 其他参数
		if ((tm.getSimCountryIso().equals("") || tm.getSimCountryIso() == ""))
			COUNTRYISO = tm.getNetworkCountryIso();
		else
			COUNTRYISO = tm.getSimCountryIso();
		if (tm.getSubscriberId() != null)
			IMSI = tm.getSubscriberId();
		else
			IMSI = "";
		if (tm.getDeviceId() != null)
			IMEI = tm.getDeviceId();
		else
			IMEI = "";
		setRusBuf();
		// 先从文件读取
		if (ufile.exists()) {
			// readUTF expects the length-prefixed modified UTF-8 that writeUTF below produces. If
			// reading fails, for example on an empty file, the error is printed and the derived ID
			// overwrites the file.
			try {
				FileInputStream fis = new FileInputStream(ufile);
				DataInputStream dis = new DataInputStream(fis);
				try {
					return dis.readUTF();
				} finally {
					dis.close();
					fis.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				ufile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(ufile);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.writeUTF(uniqueId);

			dos.close();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return uniqueId;
	}

	/**
	 * UA joins build properties as key/value pairs separated by semicolons, beginning
	 * "android;VERSION/<release>;MANUFACTURER/...". RSCREEN is width by height in the current
	 * orientation, such as "1280x720" in landscape, and RDENSITY is the dpi bucket as text, such
	 * as "320".
	 */
	public void setRusBuf() {
		String ua = "android";
		ua = ua + ";VERSION/" + android.os.Build.VERSION.RELEASE;
		ua = ua + ";MANUFACTURER/" + android.os.Build.MANUFACTURER;
		ua = ua + ";MODEL/" + android.os.Build.MODEL;
		ua = ua + ";BOARD/" + android.os.Build.BOARD;
		ua = ua + ";BRAND/" + android.os.Build.BRAND;
		ua = ua + ";DEVICE/" + android.os.Build.DEVICE;
		ua = ua + ";HARDWARE/" + android.os.Build.HARDWARE;
		ua = ua + ";PRODUCT/" + android.os.Build.PRODUCT;

		UA = ua;
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		RSCREEN = width + "x" + height;
		RDENSITY = String.valueOf(metrics.densityDpi);

	}

	/**
	 * Returns the text before the first '@' of the first account of type com.google, or an empty
	 * string when no such account exists.
	 */
	public String getUsername() {
		AccountManager mgr = AccountManager.get(this);
		Account[] accts = mgr.getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();
		for (Account acc : accts) {
			possibleEmails.add(acc.name);
		}
		String result = "";
		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
			final String email = possibleEmails.get(0);
			String[] parts = email.split("@");
			if (parts.length > 0 && parts[0] != null)
				result = parts[0];
		}
		return result;
	}

}
