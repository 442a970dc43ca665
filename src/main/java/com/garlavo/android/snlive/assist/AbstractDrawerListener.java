package com.garlavo.android.snlive.assist;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * A DrawerLayout.DrawerListener whose methods do nothing, so a subclass overrides only those it
 * needs.
 */
public abstract class AbstractDrawerListener implements DrawerLayout.DrawerListener {

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
