/*
 * Opens the satellite-finder screen the way the NativeSatelliteView module does and drives it with
 * Robolectric's location and sensor shadows. A GPS fix fills the coordinate and elevation texts,
 * and an orientation event turns the compass. Buttons switch satellite, retry the fix, and open or
 * close the help screen. The last test checks that closing the screen leaves no location listener.
 */
package com.mivinex.dthapp4v;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FindSatelliteTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's LocationManager; tests feed it last-known fixes and live updates.
     */
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is the only enabled provider, and the fine-location grant lets requests for it
        // through.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posts to the main looper before the caller checks the texts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as NativeSatelliteView.show does from MainActivity. */
    private ActivityController<FindSatelliteActivity> open() throws Exception {
        TestHost host = new TestHost();
        TestPromise promise = new TestPromise();
        ((NativeSatelliteViewModule) host.module("NativeSatelliteView")).show(promise);
        // show resolves with a null code after asking the host activity to start the screen.
        assertEquals(null, promise.await().code);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(FindSatelliteActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is fully started
        // before the checks.
        return Robolectric.buildActivity(FindSatelliteActivity.class, intent).setup();
    }

    @Test
    public void showOpensTheCompassThatPointsAtTheSatellite() throws Exception {
        // Set before the screen opens, so its first location read gets 110, 30; the orientation
        // sensor is added so a listener can be registered on it.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(110, 30));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        FindSatelliteActivity activity = open().get();

        // Each coordinate shows as decimal degrees and as degrees, minutes, seconds: 110.0 is
        // 110°0′0″.
        assertEquals("度：110.0/度分秒：110°0′0″", text(activity, R.id.tv_longitude));
        assertEquals("度：30.0/度分秒：30°0′0″", text(activity, R.id.tv_latitude));
        assertEquals("当前卫星：中星9号", text(activity, R.id.tv_current_satellite));
        // The default satellite and its elevation for the 110, 30 fix.
        assertEquals("仰角：50.01°", text(activity, R.id.tv_angle));

        SensorManager activitySensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(activitySensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{45, 0, 0}).build());
        assertEquals("东北", text(activity, R.id.tv_sensor));
        assertEquals("45°", text(activity, R.id.tv_number));
        assertEquals("仰角：50.0°", text(activity, R.id.tv_angle));
        // The compass turns opposite the heading, to -45, and the pointer's expected bearing is
        // reduced by the same 45.
        assertEquals(-45f, activity.findViewById(R.id.iv_commpass_bg).getRotation(), 0.001);
        assertEquals(212.7057f - 45, activity.findViewById(R.id.iv_satellite_pointer).getRotation(), 0.001);

        // btn_9A switches to another satellite, which changes both the name and the elevation.
        click(activity, R.id.btn_9A);
        assertEquals("当前卫星：中星9B", text(activity, R.id.tv_current_satellite));
        assertEquals("仰角：53.82°", text(activity, R.id.tv_angle));

        locations.simulateLocation(fix(116.5, 39.5));
        shadowOf(Looper.getMainLooper()).idle();
        // A live update replaces the fix: 116.5 shows as 116°30′0″, since 0.5° is 30 minutes.
        assertEquals("度：116.5/度分秒：116°30′0″", text(activity, R.id.tv_longitude));

        click(activity, R.id.findsatellite_right);
        Intent help = shadowOf(activity).getNextStartedActivity();
        FindSatelliteHelpActivity helpActivity = Robolectric.buildActivity(FindSatelliteHelpActivity.class, help).setup().get();
        click(helpActivity, R.id.findsatellite_help_left);
        // The help screen's left button finishes only that screen.
        assertTrue(helpActivity.isFinishing());

        click(activity, R.id.findsatellite_left);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAFixTheSatelliteButtonsWaitAndTheLocationButtonAsksAgain() throws Exception {
        FindSatelliteActivity activity = open().get();
        // With no last-known fix, the location text shows the failure message.
        assertEquals("地址获取失败", text(activity, R.id.tv_location));
        click(activity, R.id.btn_9A);
        // Choosing a satellite without a fix leaves the satellite text empty.
        assertEquals("", text(activity, R.id.tv_current_satellite));

        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(110, 30));
        activity.findViewById(R.id.btn_location).performClick();
        // The retry text is set at the click, before the looper runs and the new fix is read.
        assertEquals("正在重新获取...", text(activity, R.id.tv_location));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("度：110.0/度分秒：110°0′0″", text(activity, R.id.tv_longitude));
        // The later fix shows the default satellite, not the one clicked earlier.
        assertEquals("当前卫星：中星9号", text(activity, R.id.tv_current_satellite));
    }

    @Test
    public void aFixAfterTheScreenClosedReachesNoListener() throws Exception {
        ActivityController<FindSatelliteActivity> controller = open();
        click(controller.get(), R.id.findsatellite_left);
        controller.pause().stop().destroy();

        // No listener remains, so the fix simulated next reaches none; the test passes if that
        // update raises nothing.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        locations.simulateLocation(fix(110, 30));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
