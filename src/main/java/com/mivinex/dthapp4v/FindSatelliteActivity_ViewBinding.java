/*
 * Connects FindSatelliteActivity's annotated fields to views found by id in a source view, and
 * routes clicks on five of them to the activity's onClick. The constructor assigns every field and
 * installs debouncing listeners, keeping each clicked view so unbind can remove its listener.
 * unbind nulls the activity's fields, detaches the listeners and drops the target, and may run
 * only once.
 */
package com.mivinex.dthapp4v;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FindSatelliteActivity_ViewBinding<T extends FindSatelliteActivity> implements Unbinder {
    /**
     * Null after unbind, which is how a second unbind is detected.
     */
    protected T target;

    /**
     * Kept only so unbind can remove the click listeners after the activity's own fields have been
     * nulled.
     */
    private View view9A;
    private View view9B;
    private View viewLocation;
    private View viewGoBack;
    private View viewHelp;

    @UiThread
    public FindSatelliteActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Reused for each clickable view: found once, cast into the activity field, remembered for
        // unbind, then given a listener.
        View view;
        target.tvSensor = Utils.findRequiredViewAsType(source, R.id.tv_sensor, "field 'tvSensor'", TextView.class);
        target.tvNumber = Utils.findRequiredViewAsType(source, R.id.tv_number, "field 'tvNumber'", TextView.class);
        target.tvAngle = Utils.findRequiredViewAsType(source, R.id.tv_angle, "field 'tvAngle'", TextView.class);
        target.ivSatellitePointer = Utils.findRequiredViewAsType(source, R.id.iv_satellite_pointer, "field 'ivSatellitePointer'", ImageView.class);
        target.ivSouthPointer = Utils.findRequiredViewAsType(source, R.id.iv_south_pointer, "field 'ivSouthPointer'", ImageView.class);
        target.tvCurrentSatellite = Utils.findRequiredViewAsType(source, R.id.tv_current_satellite, "field 'tvCurrentSatellite'", TextView.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.btn_9A, "field 'btn9A' and method 'onClick'");
        target.btn9A = Utils.castView(view, R.id.btn_9A, "field 'btn9A'", Button.class);
        view9A = view;
        // Butterknife's debouncing listener drops repeat clicks that arrive before the main thread
        // has finished the current one, then forwards the view to onClick, which switches on its
        // id.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_9B, "field 'btn9B' and method 'onClick'");
        target.btn9B = Utils.castView(view, R.id.btn_9B, "field 'btn9B'", Button.class);
        view9B = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.tvLongitude = Utils.findRequiredViewAsType(source, R.id.tv_longitude, "field 'tvLongitude'", TextView.class);
        target.tvLatitude = Utils.findRequiredViewAsType(source, R.id.tv_latitude, "field 'tvLatitude'", TextView.class);
        target.tvLocation = Utils.findRequiredViewAsType(source, R.id.tv_location, "field 'tvLocation'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_location, "field 'btnLocation' and method 'onClick'");
        target.btnLocation = Utils.castView(view, R.id.btn_location, "field 'btnLocation'", Button.class);
        viewLocation = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        target.ivCommpassBg = Utils.findRequiredViewAsType(source, R.id.iv_commpass_bg, "field 'ivCommpassBg'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.findsatellite_left, "field 'ivGoback' and method 'onClick'");
        target.ivGoback = Utils.castView(view, R.id.findsatellite_left, "field 'ivGoback'", ImageView.class);
        viewGoBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.findsatellite_right, "field 'tvHelp' and method 'onClick'");
        // Though a TextView, it is clickable like the buttons and opens the help screen through
        // onClick.
        target.tvHelp = Utils.castView(view, R.id.findsatellite_right, "field 'tvHelp'", TextView.class);
        viewHelp = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClick(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // A second call throws instead of touching views again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Clears every field the constructor set, one for one, so a field added there needs a line
        // here too.
        target.tvSensor = null;
        target.tvNumber = null;
        target.tvAngle = null;
        target.ivSatellitePointer = null;
        target.ivSouthPointer = null;
        target.tvCurrentSatellite = null;
        target.imageView = null;
        target.btn9A = null;
        target.btn9B = null;
        target.tvLongitude = null;
        target.tvLatitude = null;
        target.tvLocation = null;
        target.btnLocation = null;
        target.ivCommpassBg = null;
        target.ivGoback = null;
        target.tvHelp = null;

        // Each listener captures target, so removing them stops the views from holding the
        // activity.
        view9A.setOnClickListener(null);
        view9A = null;
        view9B.setOnClickListener(null);
        view9B = null;
        viewLocation.setOnClickListener(null);
        viewLocation = null;
        viewGoBack.setOnClickListener(null);
        viewGoBack = null;
        viewHelp.setOnClickListener(null);
        viewHelp = null;

        // Cleared last so the check above fails on any later call.
        this.target = null;
    }
}
