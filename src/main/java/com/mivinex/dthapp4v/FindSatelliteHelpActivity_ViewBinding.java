/*
 * Connects FindSatelliteHelpActivity's back image to the activity. The constructor finds the view
 * in source, stores it in ivGoback, and gives it a debouncing click listener that forwards to
 * target.onClick. unbind undoes all three and may run only once per binding.
 */
package com.mivinex.dthapp4v;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FindSatelliteHelpActivity_ViewBinding<T extends FindSatelliteHelpActivity> implements Unbinder {
  protected T target;

  private View ivGobackView;

  @UiThread
  public FindSatelliteHelpActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the layout lacks this id, and the text names the field and
    // method that needed it.
    view = Utils.findRequiredView(source, R.id.findsatellite_help_left, "field 'ivGoback' and method 'onClick'");
    target.ivGoback = Utils.castView(view, R.id.findsatellite_help_left, "field 'ivGoback'", ImageView.class);
    ivGobackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is cleared at the end of unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ivGoback = null;

    this.ivGobackView.setOnClickListener(null);
    this.ivGobackView = null;

    this.target = null;
  }
}
