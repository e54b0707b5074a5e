package com.lanvelor.fnsdk.core;

import android.view.View;
import android.widget.FrameLayout;

class HideLayoutThread extends Thread 
{
	final SsjjFNSplashManager$1 owner;
	private final FrameLayout splashLayout;
    
    HideLayoutThread(SsjjFNSplashManager$1 owner, FrameLayout splashLayout)
    {
        this.owner = owner;
        this.splashLayout = splashLayout;
    }

    public void run()
    {
        this.splashLayout.setVisibility(View.GONE);
    }
}
