package com.belrerel.android.momentum.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates Scroller instances from a single central place.
 */
@Singleton
public class ScrollerFactory {

  @Inject
  public ScrollerFactory() {
  }

  /**
   * Every call returns a new scroller; none is cached or shared.
   */
  public OverScroller createOverScroller(Context context) {
    return new OverScroller(context);
  }
}
