/*
 * Full-screen help screen whose only control, the back image, closes the activity. getLayoutId
 * also sets the window to full screen and hides any support action bar before returning the
 * layout, so those window changes happen whenever the layout id is requested.
 */
package com.mivinex.dthapp4v;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

public class FindSatelliteHelpActivity extends BaseActivity {
    @BindView(R.id.findsatellite_help_left)
    ImageView ivGoback;

    @Override
    protected void initData( Bundle savedInstanceState) {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected int getLayoutId() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        return R.layout.activity_findsatellite_help;
    }

    /**
     * Wired by FindSatelliteHelpActivity_ViewBinding; the switch has one case, so a click on the
     * back image finishes the activity and any other id does nothing.
     */
    @OnClick({ R.id.findsatellite_help_left})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.findsatellite_help_left:
                finish();
                break;
        }
    }
}
