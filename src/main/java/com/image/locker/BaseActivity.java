/*
 * Base screen for the app: it puts the app behind LockScreen when the user comes back from the
 * background, and closes screens after an idle timeout. A static count of resumed screens is
 * raised in onResume and lowered in onPause, so onStop can tell when the app has left the
 * foreground. A shared static timer counts down from the timeout, and any touch refills it. At
 * zero it sends a local quit broadcast that finishes each registered screen. It also runs a banner
 * slot: an in-house placeholder is shown first and then replaced by an AdMob or AppLovin banner,
 * chosen from click times and daily show counts kept in SharedPreferences. Beside these it offers
 * dialogs, a remote config fetch, gallery export, notification checks and window-inset handling.
 */
package com.image.locker;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

	public String DOWNLOAD_TAG = "EXP";

	/**
	 * Preferences file "prefs", opened in onCreate. It holds banner heights, per-network click
	 * times and daily counts, and fetched remote config, so any method that reads it must run
	 * after onCreate.
	 */
	SharedPreferences	mSP;

	/**
	 * Static so one countdown is shared across screens; startScreenLockTimer cancels the previous
	 * timer before creating a new one.
	 */
	static Timer mScreenLockTimer;
	/**
	 * Seconds left before the quit broadcast. It is atomic because the timer thread decrements it
	 * while the UI thread refills it on each touch.
	 */
	static AtomicInteger mTimeLeft = new AtomicInteger();
	TimerTask mTimerTask;
	/**
	 * Seconds taken off per tick, and also the tick period in seconds.
	 */
	int mTimerGap = 5;
	public static final int ACTIVITY_LOCK_SCREEN = 1287;
	public static final int PERMISSION_WRITE_STORAGE = 5;
	public static final int PERMISSION_READ_STORAGE = 6;
	public static final String ADMOB = "admob";
	LocalBroadcastManager mLocalBroadcastManager;
	/**
	 * Every instance registers this in onCreate, so one quit broadcast finishes each live screen.
	 */
	BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive (Context context, Intent intent) {
			Utils.log("action : " + intent.getAction());
			if (intent.getAction().equals(INTENT_QUIT_APP)) {
				finish();
			}
		}
	};

	public static final String INTENT_QUIT_APP = "quit.app";

	/**
	 * Number of screens currently between onResume and onPause, counted across all instances;
	 * onStop treats zero as the app being in the background.
	 */
	private static int mObserverCount = 0;

	public static String TAG = "EXP";

	ProgressDialog	mProgressDialog;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch refills the countdown, so only untouched time moves the app toward the quit
		// broadcast.
		mTimeLeft.set(mScreenTimeoutDuration);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onLowMemory() {
		ILApplication app = (ILApplication) getApplication();
		app.setLowMemory();
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home/up press is consumed even when mCancelable is false; the screen then
				// just stays open.
				if(mCancelable){
					finish();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Timeout in seconds: with 5-second ticks, 300 reaches zero after 60 ticks.
	 */
	int			mScreenTimeoutDuration = 300;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSP = getSharedPreferences("prefs", MODE_PRIVATE);
		registerTimeoutReceiver();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Marks the next AdMob load as a reload, so onAdLoaded does not count it as a new daily
		// show.
		mConfigChange = true;
		if(mAdmobAdView != null){
			loadAdmob();
		}else{
			// Without an AdMob view the placeholder is only resized to the stored height for the
			// new orientation.
			setInhouseBannerHeight();
		}
		super.onConfigurationChanged(newConfig);
	}

	void registerTimeoutReceiver() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(BaseActivity.this);
		mLocalBroadcastManager.registerReceiver(mBroadCastReceiver, new IntentFilter(INTENT_QUIT_APP));
	}

	/**
	 * Message dialog whose fields are filled in by showError before show. A fragment that the
	 * framework re-creates has only its default field values, so mActivity is null and a plain
	 * default dialog is returned.
	 */
	public static class ErrorDialog extends DialogFragment {

		String mTitle, mMessage, mPosText, mNegText;
		WeakReference<BaseActivity > mActivity;
		DialogInterface.OnClickListener mClickListener = null;
		DialogInterface.OnClickListener mNegClickListener = null;
		boolean mCancelable = true;
		
		@Override
		public Dialog onCreateDialog (Bundle savedInstanceState) {
			if(mActivity == null){
				return super.onCreateDialog(savedInstanceState);
			}
			
			BaseActivity activity = mActivity.get();
			if(activity != null){
				// An empty or null positive label falls back to the platform OK text.
				if(TextUtils.isEmpty(mPosText)){
					mPosText = getString(android.R.string.ok);		
				}
		
				AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
				builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(mCancelable).setPositiveButton(mPosText, mClickListener);
				if(!TextUtils.isEmpty(mTitle)){
					builder.setTitle(mTitle);		
				}
				
				if(!TextUtils.isEmpty(mNegText)){
					builder.setNegativeButton(mNegText, mNegClickListener);		
				}
				return builder.create();
			}else{
				return super.onCreateDialog(savedInstanceState);
			}
		}
	}

	/**
	 * Single-button dialog; a null clickListener only dismisses the dialog when the button is
	 * pressed.
	 */
	public void showError(String message, DialogInterface.OnClickListener clickListener) {
		ErrorDialog ed = new ErrorDialog();
		ed.mMessage = message;
		ed.mActivity = new WeakReference<>(this);
		ed.mClickListener = clickListener;
		// mPaused is true from onPause or onSaveInstanceState until onResume. Showing a
		// fragment after state has been saved throws IllegalStateException, so the dialog is
		// dropped in that window.
		if(!mPaused){
			ed.show(getFragmentManager(), "");
		}
	}
	
	/**
	 * isCancelable is set both on the builder and on the fragment, so neither back nor an outside
	 * tap dismisses the dialog when it is false.
	 */
	public void showError(String message, DialogInterface.OnClickListener clickListener, boolean isCancelable) {
		ErrorDialog ed = new ErrorDialog();
		ed.mMessage = message;
		ed.mCancelable = isCancelable;
		ed.mActivity = new WeakReference<>(this);
		ed.mClickListener = clickListener;
		ed.setCancelable(isCancelable);
		if(!mPaused){
			ed.show(getFragmentManager(), "");
		}
	}

	public void showError(String title, String message, DialogInterface.OnClickListener clickListener) {
		ErrorDialog ed = new ErrorDialog();
		ed.mTitle = title;
		ed.mMessage = message;
		ed.mActivity = new WeakReference<>(this);
		ed.mClickListener = clickListener;
		if(!mPaused){
			ed.show(getFragmentManager(), "");
		}
	}

	/**
	 * The negative button is added only when cancelText is not empty.
	 */
	public void showError(String title, String message, String okText, DialogInterface.OnClickListener clickListener,
						  String cancelText, DialogInterface.OnClickListener cancelListener) {
		ErrorDialog ed = new ErrorDialog();
		ed.mMessage = message;
		ed.mTitle = title;
		ed.mActivity = new WeakReference<>(this);
		ed.mClickListener = clickListener;
		ed.mPosText = okText;
		ed.mNegText = cancelText;
		ed.mNegClickListener = cancelListener;
		if(!mPaused){
			ed.show(getFragmentManager(), "");
		}
	}

	@Override
	protected void onPause() {
		// Paired with the increment in onResume. Moving between two screens of the app takes the
		// count 1 → 0 → 1, and the new screen resumes before the old one stops, so onStop sees 1.
		mObserverCount--;
		mPaused = true;
		
		if(mAdmobAdView != null){
			mAdmobAdView.pause();		
		}

		// Banner refresh is halted while hidden and restarted in onResume.
		if(mMaxAdView != null) {
			mMaxAdView.stopAutoRefresh();
		}
		
		super.onPause();

	}

	boolean mPaused = false;
	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// Also covers the state-saved window that can come before onPause, during which fragments
		// cannot be shown.
		mPaused = true;
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		mPaused = false;
		mObserverCount++;

		if(mAdmobAdView != null){
			mAdmobAdView.resume();		
		}

		if(mMaxAdView != null) {
			mMaxAdView.startAutoRefresh();
		}
		
		// Each resume restarts the full countdown.
		startScreenLockTimer();

		Utils.log("onResume count : " + mObserverCount);
		// The flag is static, so whichever screen resumes first after the app returns shows the
		// lock.
		if(mWentToBackground){
			mWentToBackground = false;
			// These screens are part of locking, setting up or starting, so they never push
			// another lock on top of themselves.
			if(!(this instanceof LockScreen || this instanceof PinSetupActivity || this instanceof EmailSetUpActivity || this instanceof SplashScreen)){
				showLockScreen();
			}
		}
	}

	static boolean mWentToBackground = false;

	@Override
	protected void onStop() {
		super.onStop();
		// No screen of the app was resumed after this one paused, so the app went to the background;
		// a screen stopped only to be recreated for a configuration change (rotation) stays unlocked.
		if(mObserverCount == 0 && !isChangingConfigurations()){
			mWentToBackground = true;
		}
	}
	
	private void showLockScreen(){
		ILApplication app = (ILApplication) getApplication();
		Intent intent = new Intent(BaseActivity.this, LockScreen.class);
		// Passes the stored pin and marks the lock as triggered by returning from the background.
		intent.putExtra("pwd", app.mUserData.pin);
		intent.putExtra("homepresslock", true);
		startActivityIfNotNull(BaseActivity.this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ACTIVITY_LOCK_SCREEN && resultCode == RESULT_OK) {
			// When the lock screen returns OK, this screen gets an extra count, so the unlock
			// itself is not read as going to the background.
			mObserverCount++;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if(mAdmobAdView != null){
			mAdmobAdView.destroy();		
		}

		if(mMaxAdView != null) {
			mMaxAdView.destroy();
		}
		Utils.log("onDestroy");
		// Balances the registration made in onCreate.
		mLocalBroadcastManager.unregisterReceiver(mBroadCastReceiver);
		super.onDestroy();
	}

	private ViewGroup mAdHolder;
	/**
	 * A non-null holder is cleared and given the in-house placeholder at once, then a network
	 * banner is requested to replace it. AdMob is tried when canLoadBanner allows it; otherwise
	 * AppLovin is used. A null holder hides the previous holder.
	 */
	public void setAdHolder(ViewGroup holder){
		ViewGroup oldHolder = mAdHolder;
		mAdHolder = holder;
		if(mAdHolder != null){
			holder.removeAllViews();
			mAdHolder.setMinimumHeight(dip2px(50));
			mAdHolder.addView(loadInhouseAd());
			mAdHolder.setVisibility(View.VISIBLE);
			setInhouseBannerHeight();
			if(canLoadBanner(ADMOB)){
				loadAdmob();
			}else{
				loadApplovinBanner();
			}
		}else{
			if(oldHolder != null){
				oldHolder.setVisibility(View.GONE);
			}
		}
	}
	
	public int dip2px(float dipValue) {
		// Rounds to the nearest pixel, for example 50 dp at density 2.625 gives 131.25 + 0.5, cut
		// to 131.
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	boolean mConfigChange = false;
	AdView mAdmobAdView;

	/**
	 * Builds a new AdView on each call, so a configuration change replaces the old view instead of
	 * reusing it.
	 */
	void loadAdmob(){

		Utils.log("Loading Admob banner...!");
		mAdmobAdView = new AdView(this);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdmobAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdSize size = getAdSize();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			// The height of the first adaptive size seen for each orientation is kept and never
			// overwritten; setInhouseBannerHeight uses it so the placeholder matches the real
			// banner.
			if(!mSP.contains("banner_height_portrait")){
				mSP.edit().putInt("banner_height_portrait", size.getHeight()).commit();
			}
		}else{
			if(!mSP.contains("banner_height_landscape")){
				mSP.edit().putInt("banner_height_landscape", size.getHeight()).commit();
			}
		}

		mAdmobAdView.setAdSize(size);
		mAdmobAdView.loadAd(adRequest);
		mAdmobAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded () {
				Utils.log("Admob banner loaded...!");

				// The loaded banner replaces the placeholder only if a holder is still set.
				if(mAdHolder != null){
					mAdHolder.removeAllViews();
					mAdHolder.setBackgroundColor(getResources().getColor(R.color.admob_ad_bg));
					mAdHolder.addView(mAdmobAdView);
				}
				if(mConfigChange){
					mConfigChange = false;
				}else{
					// Only fresh loads count toward the daily limit checked by canLoadBanner.
					incrementAdCount(ADMOB);
				}
				super.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad (LoadAdError adError) {
				super.onAdFailedToLoad(adError);
				Utils.log("Admob banner failed...!");
				// A failed AdMob load falls back to an AppLovin banner.
				loadApplovinBanner();
			}

			@Override public void onAdClicked() {
				Utils.log("Admob clicked");
				// Code to be executed when the user clicks on an ad.
				markAdClickTime(ADMOB);
				super.onAdClicked();
			}

			@Override
			public void onAdOpened() {
				Utils.log("Admob opened");
				// Code to be executed when an ad opens an overlay that covers the screen.
				markAdClickTime(ADMOB);
				super.onAdOpened();
			}
		});
	}

	MaxAdView mMaxAdView;

	/**
	 * Fallback banner. It is built with a full-width, adaptive-height layout and shown in the
	 * holder only once it has loaded.
	 */
	void loadApplovinBanner(){
		Utils.log("Requesting applovin banner...");
		mMaxAdView = new MaxAdView("YOUR_MAX_AD_UNIT_ID", this);
		mMaxAdView.setListener(new MaxAdViewAdListener() {
			@Override
			public void onAdExpanded(final MaxAd ad) { }

			@Override
			public void onAdCollapsed(final MaxAd ad) {}
			@Override
			public void onAdHidden(final MaxAd ad) {}
			@Override
			public void onAdClicked(final MaxAd ad) {
			}
			@Override
			public void onAdLoaded(final MaxAd ad) {
				Utils.log("Max ad loaded");
				mAdHolder.setVisibility(View.VISIBLE);
				mAdHolder.removeAllViews();
				mAdHolder.addView(mMaxAdView);
			}

			@Override
			public void onAdDisplayed(final MaxAd ad) {}

			@Override
			public void onAdLoadFailed(final String adUnitId, final MaxError error) {

				Utils.log("Max banner ad failed " + error.getMediatedNetworkErrorMessage() + " - " + error.getMessage());
			}
			@Override
			public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
				Utils.log("Max ad onAdDisplayFailed");
			}
		});


		int width = ViewGroup.LayoutParams.MATCH_PARENT;
		// The adaptive banner height is given in dp and converted to pixels for the layout params.
		int heightPx = AppLovinSdkUtils.dpToPx( this, MaxAdFormat.BANNER.getAdaptiveSize( this ).getHeight() );

		mMaxAdView.setLayoutParams( new FrameLayout.LayoutParams( width, heightPx ) );
		mMaxAdView.setExtraParameter( "adaptive_banner", "true" );

		mMaxAdView.setBackgroundColor(Color.DKGRAY);

		mMaxAdView.loadAd();
	}

	private AdSize getAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Converts the screen width to dp, for example 1080 px / 2.625 = 411 dp, which is the unit
		// the adaptive size API expects.
		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	View mInHouseAd;
	public void setInhouseBannerHeight(){
		// Falls back to 50 dp until AdMob has stored a height for the current orientation.
		int height = 50;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			height = mSP.getInt("banner_height_portrait", 50);
		}else{
			height = mSP.getInt("banner_height_landscape", 50);
		}

		if(mInHouseAd != null){
			ViewGroup.LayoutParams params = mInHouseAd.getLayoutParams();
			if(params != null){
				params.height = dip2px(height);
				mInHouseAd.setLayoutParams(params);
			}
		}
	}

	/**
	 * Allows a banner only when the last click on this network is more than five minutes old and
	 * fewer than 100 banners were counted today. A network never clicked has time 0, so only the
	 * count applies.
	 */
	public boolean canLoadBanner(String adId){


		long time  = getAdClickTime(adId);
		int count = getAdShowCount(adId);
		int maxCount = 100;

		boolean canLoad = true;

		long current = System.currentTimeMillis();
		long timeGap = 300000;   // 5 minutes
		Calendar cal = Calendar.getInstance();
		// The formatting below only logs the times and does not affect the result.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:s dd:MM:yy");
			Utils.log("current time... " + sdf.format(cal.getTime()));

			cal.setTimeInMillis(time);

			Utils.log(adId + " ad clicked on... " + sdf.format(cal.getTime()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Example: a click 4 minutes ago gives 240000 ≤ 300000, so loading is refused; at 6
		// minutes it is allowed if the count is under 100.
		if((current - time) > timeGap && count < maxCount){
			canLoad = true;
		}else{
			canLoad = false;
		}
		Utils.log("Banner Network - " + adId + " Show count - " + count + " MaxLimit - " + maxCount + " canload - " + canLoad);

		return canLoad;
	}

	public View loadInhouseAd(){

		// Inflated without a parent; setAdHolder adds it to the holder, and its layout params are
		// set there.
		mInHouseAd = getLayoutInflater().inflate(R.layout.dummy_banner_ad, null);
		mInHouseAd.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				launchTTT();
			}
		});
		return mInHouseAd;
	}

	public static float convertDpToPixel(float dp, Context context){
		return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * Opens a fixed store listing in a viewer app when the placeholder is tapped.
	 */
	private void launchTTT(){
		final String url = "https://play.google.com/store/apps/details?id=tictactoe.free.multiplayer";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivityIfNotNull(BaseActivity.this, intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void markAdClickTime(String adNetwork){
		// Stored under "<network>_lastClick" and read back by getAdClickTime.
		mSP.edit().putLong(adNetwork + "_lastClick", System.currentTimeMillis()).commit();
	}

	public long getAdClickTime(String adNetwork){
		return mSP.getLong(adNetwork + "_lastClick", 0);
	}

	/**
	 * Counts per day of the year. When the stored day differs from today, the day is replaced and
	 * the count restarts at 1, so the first load of a new day returns 1.
	 */
	public int incrementAdCount(String network){
		int day = mSP.getInt(network + "_day", -1);

		Calendar cal = Calendar.getInstance();
		int currentDay = cal.get(Calendar.DAY_OF_YEAR);
		if(currentDay != day){
			mSP.edit().putInt(network + "_day", currentDay).commit();
			mSP.edit().putInt(network + "_adcount", 1).commit();
			return 1;
		}

		int count = mSP.getInt(network + "_adcount", 0);
		count++;
		mSP.edit().putInt(network + "_adcount", count).commit();
		return count;
	}

	/**
	 * Reading also rolls the day over, resetting the count to 0, so the limit check starts fresh
	 * each day even before any banner loads.
	 */
	public int getAdShowCount(String network){
		int day = mSP.getInt(network + "_day", -1);

		Calendar cal = Calendar.getInstance();
		int currentDay = cal.get(Calendar.DAY_OF_YEAR);
		if(currentDay != day){
			mSP.edit().putInt(network + "_day", currentDay).commit();
			mSP.edit().putInt(network + "_adcount", 0).commit();
			return 0;
		}

		return mSP.getInt(network + "_adcount", 0);
	}


	public void showProgress(String msg){
		showProgress(msg, false);
	}
	public void showProgress(String msg, boolean isCancelable){
		// One dialog is reused for all calls, so a new message replaces the text of any dialog
		// already showing.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(BaseActivity.this);
		}
		mProgressDialog.setCancelable(isCancelable);
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	public void hideProgress(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Fetches title data from the remote config service off the UI thread. It returns an empty
	 * string when the fetch is skipped or the reply was not 200, and onPostExecute parses only
	 * non-empty results.
	 */
	class PlayfabFetchTask extends AsyncTask<String , Void , String> {
		String server_response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... strings) {
			long lastFetch = mSP.getLong("lastfetch_info", 0);
			long current = System.currentTimeMillis();

			// Fetches at most once per 12 hours (43,200,000 ms). The timestamp is written only after
			// an HTTP 200 body was read, so a failed fetch is retried on the next run.
			if((current - lastFetch) > (12 * 60 * 60 * 1000)) {

				String baseUrl = "https://TITLE_ID.playfabapi.com/Server/GetTitleData";
				URL url;
				HttpURLConnection urlConnection = null;
				server_response = "";
				try {
					url = new URL(baseUrl);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("Content-Type", "application/json");
					// Server-side title data calls authenticate with the secret key header rather
					// than a player session.
					urlConnection.setRequestProperty("X-SecretKey", "YOUR_PLAYFAB_SECRET_KEY");

					urlConnection.setReadTimeout(15000);
					urlConnection.setConnectTimeout(15000);
					urlConnection.setRequestMethod("GET");
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);

					int responseCode = urlConnection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						// Read the response from the server and do something with it
						BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
						String line;
						while ((line = reader.readLine()) != null) {
							server_response += line;
						}
						reader.close();
						mSP.edit().putLong("lastfetch_info", System.currentTimeMillis()).commit();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}else{
				Utils.log("not fetching playfab");
				// Skipped fetches return at once, so onPostExecute sees an empty string and leaves
				// stored config untouched.
				return "";
			}
			return server_response;
		}

		@Override
		protected void onPostExecute(String response) {
			Utils.log("response " + response);
			if(!TextUtils.isEmpty(response)) {

				parsePlayFabResponse(response);
			}

			super.onPostExecute(response);
		}
	}

	/**
	 * Expects {"code":200,"data":{"Data":{...}}}. Any other code, or a missing key, leaves the
	 * stored config as it was.
	 */
	void parsePlayFabResponse(String response) {
		try {
			JSONObject result = new JSONObject(response);
			if(result.has("code")) {
				int responseCode = result.getInt("code");
				if(responseCode == HttpURLConnection.HTTP_OK) {
					result = result.getJSONObject("data");
					JSONObject dataObj = result.getJSONObject("Data");
					saveCrossPromoData(dataObj);
					saveRedirectionInfo(dataObj);

					SharedPreferences.Editor editor = mSP.edit();
					// rect_gap is removed when absent, so a value dropped from the remote config
					// does not linger.
					if(dataObj.has("rect_gap")) {

						int gap = dataObj.getInt("rect_gap");
						editor.putInt("rect_gap", gap);
						editor.commit();
					}else{
						editor.remove("rect_gap");
						editor.commit();
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value is itself a JSON string and is parsed again. Every field read below is required:
	 * if one is missing, the JSONException skips the whole block and nothing is committed.
	 */
	void saveCrossPromoData(JSONObject dataObj) {
		try {
				if (dataObj.has("crosspromotiondata")) {
					String crossPromoJson = dataObj.getString("crosspromotiondata");
					SharedPreferences.Editor editor = mSP.edit();

					JSONObject result = new JSONObject(crossPromoJson);
					boolean showad = result.getBoolean("showad");
					boolean showcrosspromo = result.getBoolean("showcrosspromo");
					int frequency = result.getInt("frequency");
					String picurl = result.getString("picurl");
					String title = result.getString("title");
					String targetApp = result.getString("package");
					String androidurl = result.getString("androidappurl");
					boolean alternateInter = result.getBoolean("alternate_inter");

					editor.putInt("frequency", frequency);
					editor.putBoolean("showad", showad);
					editor.putBoolean("showcrosspromo", showcrosspromo);
					editor.putBoolean("alternate_inter", alternateInter);
					editor.putString("androidappurl", androidurl);
					editor.putString("picurl", picurl);
					editor.putString("title", title);
					editor.putString("promo_package", targetApp);

					editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	boolean mForceRedirect = false;
	/**
	 * Stores the redirect config and mirrors "suspended" into mForceRedirect. A parse failure
	 * leaves both the stored values and the field unchanged.
	 */
	void saveRedirectionInfo(JSONObject dataObj) {
		try {
			if (dataObj.has("gameredirectconfig")) {
				String redirectJson = dataObj.getString("gameredirectconfig");
				JSONObject result = new JSONObject(redirectJson);
				String targetApp = result.getString("targetapp");
				boolean forceRedirect = result.getBoolean("suspended");
				boolean forceUpdate = result.getBoolean("forceupdate");

				SharedPreferences.Editor editor = mSP.edit();
				editor.putBoolean("forceupdate", forceUpdate);
				editor.putBoolean("suspended", forceRedirect);
				editor.putString("targetApp", targetApp);
				editor.commit();
				mForceRedirect = forceRedirect;
			}else{
				mForceRedirect = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	void forceRedirect() {
		// The download button opens the stored targetApp string as a URI; cancel only closes the
		// dialog.
		showError(getString(R.string.redirect_title), getString(R.string.redirect_message),  getString(R.string.download),
				  new DialogInterface.OnClickListener() {
					  @Override public void onClick(DialogInterface dialogInterface, int i) {
						  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSP.getString("targetApp", "")));
						  startActivityIfNotNull(BaseActivity.this, intent);
					  }
				  }, getString(R.string.cancel), null);
	}

	/**
	 * When false, the home/up button does not close the screen.
	 */
	boolean	mCancelable = true;

	void launchAppStore (String storeUri) {
		Uri uri = Uri.parse(storeUri);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivityIfNotNull(BaseActivity.this, goToMarket);
		} catch (ActivityNotFoundException e) {
			// Without an app that can open the URI, the user gets a toast instead of a crash.
			Toast.makeText(BaseActivity.this,
						   "Couldn't launch the market", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when a request was issued, and the result then arrives in
	 * onRequestPermissionsResult with requestCode. Returns false when both permissions are already
	 * granted.
	 */
	public boolean requestPermission(int requestCode){
		int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		
		if(writePermission != PackageManager.PERMISSION_GRANTED || readPermission != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
			return true;
		}
		return false;
	}

	public String saveFileToGalleryLegacy(String source){

		File sourceFile = new File(source);
		File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The target file name comes from Utils.reverseFileExtension on the source name, placed in
		// the public Pictures directory.
		String to = (picDir.getAbsolutePath() + "/") + Utils.reverseFileExtension(sourceFile.getName());
		Utils.log("to : " + to);
		File toFile = new File(to);
		if(!Utils.copyFile(sourceFile, toFile)){
			return null;
		}
		// Scanning makes the copied file visible to gallery apps. The method returns the
		// directory, or null when the copy failed.
		MediaScannerConnection.scanFile(this, new String[]{to}, null, null);
		return picDir.getAbsolutePath();
	}

	public String saveImageToGallery(String source){
		File sourceFile = new File(source);
		String name = Utils.reverseFileExtension(sourceFile.getName());
		String mimeType = Utils.getMimeType(name);
		// Video MIME types go to the video collection; anything else, including an unknown type,
		// goes to images.
		Uri collection = mimeType != null && mimeType.startsWith("video/")
				? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
				: MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		ContentValues values = new ContentValues();
		// These column names are the shared media columns, so they apply to the images collection
		// as well.
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
		values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis());
		values.put(MediaStore.Video.Media.SIZE, sourceFile.length());
		
		values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
		// The pending flag hides the entry from other apps until the copy finishes and the flag is
		// cleared below.
		values.put(MediaStore.Video.Media.IS_PENDING, 1);
		
		Uri uri = this.getContentResolver().insert(collection, values);
		boolean copied = false;
		try (OutputStream stream = this.getContentResolver().openOutputStream(uri, "w");
			 FileInputStream bis = new FileInputStream(sourceFile)) {
			byte[] buf = new byte[512];
			// Copies in 512-byte chunks until read returns -1 at end of file.
			for(;;){
				int len = bis.read(buf, 0, buf.length);
				if(len > 0){
					stream.write(buf, 0, len);
				}else{
					break;
				} 
			}
			copied = true;
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		}
		if(!copied){
			// A failed copy is not published: the pending entry is removed and null tells the
			// caller that nothing was saved.
			this.getContentResolver().delete(uri, null, null);
			return null;
		}
		
		values.clear();
		// Clearing the pending flag publishes the entry. The return value is the relative folder,
		// not a full path.
		values.put(MediaStore.Video.Media.IS_PENDING, 0);
		this.getContentResolver().update(uri, values, null, null); 
		return Environment.DIRECTORY_PICTURES;
	}

	/**
	 * Refills the countdown and replaces any running timer. The first tick comes after 5 s and
	 * then every 5 s, so 300 seconds expire after 5 + 59 × 5 = 300 s of no touches.
	 */
	protected void startScreenLockTimer() {
		mTimeLeft.set(mScreenTimeoutDuration);
		if(mScreenLockTimer != null){
			mScreenLockTimer.cancel();
			mScreenLockTimer = null;
		}
		mScreenLockTimer = new Timer("timouttimer");
		// Held weakly so the timer thread does not keep the broadcast manager alive.
		WeakReference<LocalBroadcastManager> lbm = new WeakReference<LocalBroadcastManager>(mLocalBroadcastManager);
		mTimerTask = new TimerTask () {
			@Override public void run () {
				// Fires only when the value reaches exactly zero. A touch that refills it to 300
				// restarts the 60-tick run.
				if (mTimeLeft.addAndGet(-mTimerGap) == 0) {
					if(lbm != null) {
						LocalBroadcastManager manager = lbm.get();
						if(manager != null)
							manager.sendBroadcast(new Intent(INTENT_QUIT_APP));
					}
					// Cancels the shared static timer, so the countdown stops once the quit
					// broadcast has been sent.
					if(mScreenLockTimer != null)
						mScreenLockTimer.cancel();
				}
			}
		};
		mScreenLockTimer.schedule(mTimerTask, 5000, (mTimerGap * 1000));
	}

	/**
	 * Checks by API level. From API 33 it needs the runtime notification permission and an enabled
	 * "files_sync" channel; on API 26–32 it needs app notifications and that channel enabled;
	 * below that only app notifications.
	 */
	public static boolean canshowNotification(Context context){
		
		Utils.log("Permission granted : " + (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			if(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED){
				return false;
			}
			if(!isNotificationChannelEnabled(context, "files_sync")){
				return false;
			}
		}else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			if(!NotificationManagerCompat.from(context).areNotificationsEnabled()){
				return false;
			}
			if(!isNotificationChannelEnabled(context, "files_sync")){
				return false;
			}
		}else{
			if(!NotificationManagerCompat.from(context).areNotificationsEnabled()){
				return false;
			}
		}
		return true;
	}

	static boolean isNotificationChannelEnabled(Context context, String channelId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
			// A channel set to no importance has been turned off by the user.
			return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
		}
		return true;
	}

	public void addInset(View topView, View bottomView) {
		addInset(topView, 0, bottomView);
	}

	/**
	 * Pads or shifts topView below the system bars and lifts bottomView above the navigation bar
	 * or keyboard, whichever is taller. The same work is registered on both views, so whichever
	 * receives the insets applies both.
	 */
	public void addInset(View topView, int topViewPos, View bottomView) {
		if(topView != null) {

			ViewCompat.setOnApplyWindowInsetsListener(topView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

				int left = insets.left;
				int right = insets.right;
				int top = insets.top;
				int bottom = topView.getPaddingBottom();

				// Position 0 uses padding, keeping the existing bottom padding; any other value
				// uses margins instead, which requires margin layout params.
				if(topViewPos == 0) {
					topView.setPadding(left, top, right, bottom);
				}else{
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
					mlp.setMargins(left, top, right, mlp.bottomMargin);
					topView.setLayoutParams(mlp);
				}

				if(bottomView != null) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
					// Example: a 48 px navigation bar with a 800 px keyboard open gives a bottom
					// margin of 800.
					lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, Math.max(insets.bottom, imeInsets.bottom));
					bottomView.setLayoutParams(lp);
				}

				v.onApplyWindowInsets(windowInsets.toWindowInsets());
				// Returning CONSUMED stops the insets from reaching child views after the view has
				// handled them.
				return WindowInsetsCompat.CONSUMED;
			});
		}

		if(bottomView != null) {
			ViewCompat.setOnApplyWindowInsetsListener(bottomView, (v, windowInsets) -> {
				Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

				int left = insets.left;
				int right = insets.right;
				int top = insets.top;

				if(topView != null) {
					if(topViewPos == 0) {
						topView.setPadding(left, top, right, topView.getPaddingBottom());
					}else{
						ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
						mlp.setMargins(left, top, right, mlp.bottomMargin);
						topView.setLayoutParams(mlp);
					}
				}else{
					Utils.log("TP 2 null");
				}

				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomView.getLayoutParams();
				lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, Math.max(insets.bottom, imeInsets.bottom));
				bottomView.setLayoutParams(lp);

				v.onApplyWindowInsets(windowInsets.toWindowInsets());
				return WindowInsetsCompat.CONSUMED;
			});
		}
	}


	public void addInset() {
		// Uses the standard topPadding and bottomPadding views of the layout; either may be absent
		// and is then skipped.
		addInset(findViewById(R.id.topPadding), 0,  findViewById(R.id.bottomPadding));
	}

	public static void startActivityIfNotNull(BaseActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/image/locker/BaseActivity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored. ActivityNotFoundException still reaches the caller, which is
		// why launchAppStore and launchTTT catch it.
		if(intent==null) return;

		activity.startActivity(intent);
	}
}
