/*
 * Application that hosts React Native. Its ReactNativeHost lists the native packages, turns
 * developer support off and names index as the script entry. onCreate reads a stored authorization
 * flag, hands it to O000O0O0O00OO0OOO0O calls, then stores the static instance, initializes
 * SoLoader and registers a lifecycle callback. That callback counts started activities and shows a
 * toast when the count drops to zero.
 */
package com.mivinex.dthapp4v;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.O000O0O0O00OO0OOO0O;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
	/**
	 * Assigned only in onCreate, so the static accessors below return null or throw if called
	 * before the application is created.
	 */
	private static Application instance;
	/**
	 * Number of started but not yet stopped activities, changed only by ActivityLifecycleLogger.
	 */
	private int activityCount = 0;
	private final ReactNativeHost mReactNativeHost =
			new ReactNativeHost(this) {
				@Override
				public boolean getUseDeveloperSupport() {
					// With developer support off, the host does not use a development server or
					// developer menu and runs the bundled script.
					return false;
				}

				@Override
				protected List<ReactPackage> getPackages() {
					// Each ReactPackage here adds its native modules and views to the bridge; a
					// new native module becomes reachable from JavaScript once its package is
					// added to this list.
					return Arrays.<ReactPackage>asList(
							new com.facebook.react.shell.MainReactPackage(),
							new ReactVideoPackage(),
							new com.reactnativerestart.RestartPackage(),
							new br.com.dopaminamob.gpsstate.O000O0O00OO0O0OOO0O(), //gps status
							new com.baidu.reactnativemobstat.O000O0O00OO0O0OOO0O(), //baidu
							new com.songlcy.rnupgrade.O000O0O00OO0OO0O0OO(),  // 升级
							new org.reactnative.camera.RNCameraPackage(),
							new com.learnium.RNDeviceInfo.RNDeviceInfo(),
							new com.reactnativecommunity.webview.RNCWebViewPackage(), // to webview,
							new HttpsNativePackage(),
							new com.reactnativecommunity.viewpager.RNCViewPagerPackage(), // to viewpager,
							new com.beefe.picker.PickerViewPackage(), // picker,
							new com.reactnativecomponent.barcode.RCTCapturePackage(), //barcode ,
							new com.swmansion.gesturehandler.react.RNGestureHandlerPackage(),
							new org.devio.rn.splashscreen.SplashScreenReactPackage(),
							new AuthorizedPackage(),
							new GesturePackage(),
							new SettingsSwitchPackage(),
							new RevokeAuthorizationPackage(),
							new VoiceControlPackage(),
							new InfraRedPackage(),
							new com.peel.react.O000O0O00OO0OO0O0OO(),
							new CastPackage(),
							new SatelliteFinderPackage(),
							new SatelliteDiscoveryPackage(),
							new NativeSatelliteViewPackage()
					);
				}

				@Override
				protected String getJSMainModuleName() {
					return "index";
				}
			};

	/**
	 * getContext and getAppContext both return the application context of the stored instance.
	 */
	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static Application getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public ReactNativeHost getReactNativeHost() {
		return mReactNativeHost;
	}

	@Override
	public void onCreate() {
		// authorizedState reads as false until something has written it to the AuthorizedState
		// preferences.
		SharedPreferences sp = getSharedPreferences("AuthorizedState", MODE_PRIVATE);
		boolean isAuthorized = sp.getBoolean("authorizedState", false);
		Log.d("MainApplication", " authorizedState : " + isAuthorized);
		// These calls run before instance is set, so they are given getApplicationContext()
		// directly; the first two get the stored flag.
		O000O0O0O00OO0OOO0O.O000O0O00OO0O0OOOO0(getApplicationContext(), isAuthorized);

		O000O0O0O00OO0OOO0O.O000O0O00OO0O0OOO0O(getApplicationContext(), isAuthorized);

		// This call always gets false, whatever the stored flag is.
		O000O0O0O00OO0OOO0O.O000O0O00OO0OO0O0OO(getApplicationContext(), false);

		super.onCreate();
		instance = this;
		// SoLoader must be initialized before React Native loads its native libraries.
		SoLoader.init(this, /* native exopackage */ false);

		registerActivityLifecycleCallbacks(new ActivityLifecycleLogger());
	}


	/**
	 * Logs each lifecycle step of every activity and keeps activityCount in step with start and
	 * stop.
	 */
	private class ActivityLifecycleLogger implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			Log.d("MainApplication", "onActivityCreated ! " + activity.toString() + " count : " + activityCount);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			activityCount++;
			Log.d("MainApplication", "onActivityStarted ! " + activity.toString() + " count : " + activityCount);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Log.d("MainApplication", "onActivityResumed ! " + activity.toString() + " count : " + activityCount);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Log.d("MainApplication", "onActivityPaused ! " + activity.toString());
		}

		@Override
		public void onActivityStopped(Activity activity) {
			activityCount--;
			Log.d("MainApplication", "onActivityStopped ! " + activity.toString() + " count : " + activityCount);
			// Zero means no activity is started. Switching from activity A to B starts B before A
			// stops, so the count goes 1, 2, 1 and no toast is shown; leaving the last one takes
			// it from 1 to 0 and shows it.
			if (activityCount == 0) {
				Toast.makeText(MainApplication.this.getApplicationContext(), "户户通APP即将退入后台", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			Log.d("MainApplication", "onActivityDestroyed ! " + activity.toString() + " count : " + activityCount);
		}
	}
}
