/*
 * Shows a compass screen for pointing toward one of two satellites at fixed longitudes. Two
 * location sources run side by side. The LocationHelper listener stores a fix in currentLocation
 * and then selects a satellite, while the LocationRequester callback only fills the coordinate
 * text. selectSatellite turns the stored fix into satelliteAzimuth and satelliteElevation, which
 * the orientation sensor listener reads on every event to rotate the pointers and show the live
 * elevation; the refresh button restarts both sources.
 */
package com.mivinex.dthapp4v;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.mivinex.dthapp4v.ble.LocationHelper;
import com.mivinex.dthapp4v.ble.LocationUtil;

import java.math.BigDecimal;

public class FindSatelliteActivity extends BaseActivity {
    /**
     * Filled by FindSatelliteActivity_ViewBinding and nulled again by its unbind, so these views
     * are usable only while bound.
     */
    @BindView(R.id.tv_sensor)
    TextView tvSensor;
    @BindView(R.id.tv_number)
    TextView tvNumber;
    @BindView(R.id.tv_angle)
    TextView tvAngle;
    @BindView(R.id.iv_satellite_pointer)
    ImageView ivSatellitePointer;
    @BindView(R.id.iv_south_pointer)
    ImageView ivSouthPointer;
    @BindView(R.id.tv_current_satellite)
    TextView tvCurrentSatellite;
    @BindView(R.id.imageView)
    ImageView imageView;
    @BindView(R.id.btn_9A)
    Button btn9A;
    @BindView(R.id.btn_9B)
    Button btn9B;
    @BindView(R.id.tv_longitude)
    TextView tvLongitude;
    @BindView(R.id.tv_latitude)
    TextView tvLatitude;
    @BindView(R.id.tv_location)
    TextView tvLocation;
    @BindView(R.id.btn_location)
    Button btnLocation;
    @BindView(R.id.iv_commpass_bg)
    ImageView ivCommpassBg;
    @BindView(R.id.findsatellite_left)
    ImageView ivGoback;
    @BindView(R.id.findsatellite_right)
    TextView tvHelp;

    private SensorManager sensorManager;
    /**
     * Written only by selectSatellite from currentLocation and read by the sensor listener; both
     * stay 0 until a satellite is chosen.
     */
    private float satelliteAzimuth = 0;
    private float satelliteElevation = 0;
    private int heading;
    private double satellite9ALongitude = 101.4;
    private double satellite9BLongitude = 92.2;
    /**
     * Set by the first selectSatellite that has a fix and never cleared; until then the satellite
     * pointer is not rotated.
     */
    private boolean isSatelliteSelected;
    /**
     * Set only by aMapListener on a successful fix; selectSatellite does nothing while it is null,
     * and locationCallback never writes it.
     */
    private AMapLocation currentLocation;
    private ActionBar actionBar = null;
    private LocationRequester locationRequester;
    private LocationRequester.LocationCallback locationCallback = new LocationRequester.LocationCallback() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }
    };

    /**
     * The first non-null fix stops the requester and fills the coordinate text; a null fix is
     * ignored and the requester keeps running. It never sets currentLocation, so it leaves the
     * satellite angles alone, and whichever source reports last decides the shown coordinates.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            locationRequester.stop();
            Log.i("FindSatelliteActivity", "getLongitude = " + location.getLongitude());
            Log.i("FindSatelliteActivity", "getLatitude = " + location.getLatitude());
            tvLongitude.setText("度：" + location.getLongitude() + "/度分秒：" + formatDegrees(location.getLongitude()));
            tvLatitude.setText("度：" + location.getLatitude() + "/度分秒：" + formatDegrees(location.getLatitude()));
        }
    }

    private LocationUtil.Listener statusListener = new LocationUtil.Listener() {

    };

    /**
     * 将度转化成度分秒
     */
    public static String formatDegrees(double degree) {
        // Each cast truncates instead of rounding, e.g. 30.25 gives 30, then 0.25 × 60 = 15
        // minutes and 0 seconds, so "30°15′0″"; a remainder worth 59.9 seconds shows as 59.
        int intDegree = (int) degree;
        double tempDegree = (degree - intDegree) * 60;
        int minute = (int) tempDegree;
        double second = (tempDegree - minute) * 60;
        int intSecond = (int) second;
        return intDegree + "°" + minute + "′" + intSecond + "″";
    }

    /**
     * Location is stopped on every callback, even a null one, which changes nothing else. When
     * O000O0O00OO0OO0O0OO() returns 0 the fix is stored, shown and 9B is selected; any other value
     * clears the coordinates and shows a failure message, keeping the previous currentLocation.
     */
    public AMapLocationListener aMapListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            LocationHelper.getInstance().stopLocation();

            if (location != null) {
                if (location.O000O0O00OO0OO0O0OO() == 0) {
                    currentLocation = location;

                    tvLocation.setText(location.O000O0O00OO0OOO0OO0());
                    tvLongitude.setText("度：" + location.getLongitude() + "/度分秒：" + formatDegrees(location.getLongitude()));
                    tvLatitude.setText("度：" + location.getLatitude() + "/度分秒：" + formatDegrees(location.getLatitude()));
                    selectSatellite(R.id.btn_9B);
                } else {

                    tvLongitude.setText("");
                    tvLatitude.setText("");
                    tvLocation.setText("地址获取失败");
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().hide();

        return R.layout.activity_find_satellite;
    }

    @Override
    protected void initSensor(Bundle savedInstanceState) {
        // TYPE_ORIENTATION reports azimuth in values[0] and pitch in values[1], in degrees; the
        // listener stays registered until onDestroy.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Truncated to whole degrees; values between the four exact cardinal points get
            // two-character labels, e.g. 135 gives 东南 and exactly 180 gives 南.
            heading = (int) sensorEvent.values[0];
            float pitch = sensorEvent.values[1];

            if (heading > 0 && heading < 90) {
                tvSensor.setText("东北");
            } else if (heading > 90 && heading < 180) {
                tvSensor.setText("东南");
            } else if (heading > 180 && heading < 270) {
                tvSensor.setText("西南");
            } else if (heading > 270 && heading < 360) {
                tvSensor.setText("西北");
            } else if (heading == 0) {
                tvSensor.setText("北");
            } else if (heading == 90) {
                tvSensor.setText("东");
            } else if (heading == 180) {
                tvSensor.setText("南");
            } else if (heading == 270) {
                tvSensor.setText("西");
            }

            tvNumber.setText(heading + "°");
            // Adds device pitch to the satellite elevation and keeps one decimal: pitch -12.34
            // with elevation 40 gives 27.66, ×10 = 276.6, rounds to 277, shown as 27.7. This
            // overwrites the two-decimal text set by selectSatellite.
            tvAngle.setText("仰角：" + Math.round((pitch + satelliteElevation) * 10) / 10f + "°");

            // Pivots are set on every event since view sizes are known only after layout; rotating
            // by -heading keeps the dial fixed to real directions as the phone turns.
            ivSouthPointer.setPivotX(ivSouthPointer.getWidth() / 2);
            ivSouthPointer.setPivotY(ivSouthPointer.getHeight() / 2);
            ivSouthPointer.setRotation(-heading);
            ivCommpassBg.setPivotX(ivCommpassBg.getWidth() / 2);
            ivCommpassBg.setPivotY(ivCommpassBg.getHeight() / 2);
            ivCommpassBg.setRotation(-heading);

            if (isSatelliteSelected) {
                ivSatellitePointer.setPivotX(ivSatellitePointer.getWidth() / 2);
                ivSatellitePointer.setPivotY(ivSatellitePointer.getHeight() / 2);
                // Azimuth relative to where the phone faces, e.g. azimuth 200 and heading 170 turn
                // the pointer 30° clockwise.
                ivSatellitePointer.setRotation(satelliteAzimuth - heading);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };

    @Override
    protected void initLocation() {
        LocationHelper.getInstance().startLocation(aMapListener);

        locationRequester = new LocationRequester();
        locationRequester.requestLocation(this, locationCallback);
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish so the close animation replaces the default exit; 0 means no
        // enter animation.
        overridePendingTransition(0, R.anim.activity_close);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(sensorListener);
        locationRequester.stop();

        LocationHelper.getInstance().destroy();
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

    @OnClick({R.id.btn_9A, R.id.btn_9B, R.id.btn_location, R.id.findsatellite_left, R.id.findsatellite_right})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_location:

                prepareReload();

                tvLocation.setText("正在重新获取...");
                // Both sources are asked again because each stops itself after a fix.
                LocationHelper.getInstance().restartLocation(aMapListener);
                locationRequester.requestLocation(this, locationCallback);
                break;
            case R.id.findsatellite_left:

                finish();

                break;
            case R.id.findsatellite_right:

                startActivity(new Intent(this, FindSatelliteHelpActivity.class));

                break;
            case R.id.btn_9A:
            case R.id.btn_9B:

                selectSatellite(view.getId());

                break;
        }
    }

    /**
     * Clears the coordinates of the last fix before asking again; currentLocation stays, so the
     * satellite angles keep working if the new request fails.
     */
    private void prepareReload() {
        tvLongitude.setText("");
        tvLatitude.setText("");
    }

    // Elevation of a geostationary satellite at the given longitude, seen from the current location
    private float calcElevation(double satelliteLongitude) {
        // With c = cos(Δlongitude)·cos(latitude), elevation = atan((c − 0.15) / √(1 − c²)). At
        // latitude 60 under the satellite's longitude c = 0.5, giving atan(0.35 / 0.866) ≈ 22.0°;
        // at the equator c = 1, the divisor is 0, the ratio is +Infinity and the result is 90°.
        return (float) Math.toDegrees(Math.atan((Math.cos(Math.toRadians(satelliteLongitude - currentLocation.getLongitude())) * Math.cos(Math.toRadians(currentLocation.getLatitude())) - 0.15) / Math.sqrt(1 - Math.pow(Math.cos(Math.toRadians(satelliteLongitude - currentLocation.getLongitude())) * Math.cos(Math.toRadians(currentLocation.getLatitude())), 2))));
    }

    // Azimuth of a geostationary satellite at the given longitude, seen from the current location
    private float calcAzimuth(double satelliteLongitude) {
        // Δlongitude is satellite minus current. Equal longitudes give 180; at latitude 30 and
        // Δlongitude −15, tan(−15°)/0.5 ≈ −0.536, atan ≈ −28.2°, so 208.2°.
        return 180 - (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(satelliteLongitude - currentLocation.getLongitude())) / Math.sin(Math.toRadians(currentLocation.getLatitude()))));
    }

    private void selectSatellite(int viewId) {
        // Without a stored fix nothing changes, not even button colors or the selected flag.
        if (currentLocation == null) return;

        isSatelliteSelected = true;

        if (viewId == R.id.btn_9A) {
            btn9A.setTextColor(Color.BLACK);
            btn9B.setTextColor(Color.WHITE);
            tvCurrentSatellite.setText("当前卫星：中星9B");
            satelliteAzimuth = calcAzimuth(satellite9ALongitude);
            satelliteElevation = calcElevation(satellite9ALongitude);
        } else if (viewId == R.id.btn_9B) {
            btn9A.setTextColor(Color.WHITE);
            btn9B.setTextColor(Color.BLACK);
            tvCurrentSatellite.setText("当前卫星：中星9号");
            satelliteAzimuth = calcAzimuth(satellite9BLongitude);
            satelliteElevation = calcElevation(satellite9BLongitude);
        }

        // Shows elevation alone to two decimals, half-up, e.g. 35.678 becomes 35.68; the next
        // sensor event replaces it with pitch plus elevation.
        BigDecimal bg = new BigDecimal(satelliteElevation);
        tvAngle.setText("仰角：" + bg.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue() + "°");
    }
}
