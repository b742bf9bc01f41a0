package com.garlevex.android.coregame;

import android.app.Activity;

/**
 * The default for a game with no licence system: it checks nothing and reports nothing, not even
 * a success.
 */
public class NullDRM implements DRMSystem
{
    public void Init(Activity activity, DRMSystemCallback callback)
    {
    }

    public void DoCheck()
    {
    }

    public String GetExitButtonText()
    {
        return "Exit";
    }

    public boolean AllowRetries()
    {
        return false;
    }

    public boolean AllowPurchases()
    {
        return false;
    }
}
