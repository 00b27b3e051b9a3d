/*
 * Gives ViewPager's page-change callbacks a local type name, adding no methods.
 */
package com.meldator.corp.copytools.ui.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageChangeListener extends ViewPager.OnPageChangeListener {}
