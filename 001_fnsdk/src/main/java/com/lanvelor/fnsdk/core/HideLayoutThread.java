/*
 * When run, sets the splash layout given at construction to GONE, which hides it and also removes
 * it from layout measurement.
 */
package com.lanvelor.fnsdk.core;

import android.view.View;
import android.widget.FrameLayout;

class HideLayoutThread extends Thread 
{
	final SplashAnimationListener owner;
	private final FrameLayout splashLayout;
    
    HideLayoutThread(SplashAnimationListener owner, FrameLayout splashLayout)
    {
        this.owner = owner;
        this.splashLayout = splashLayout;
    }

    public void run()
    {
        this.splashLayout.setVisibility(View.GONE);
    }
}
