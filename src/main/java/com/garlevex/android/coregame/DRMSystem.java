package com.garlevex.android.coregame;

import android.app.Activity;

/**
 * The licence system a game plugs in through GameBase.mDRMSystem. It reports through the callback,
 * which GameBase turns into its busy spinner and licence dialogs.
 */
public interface DRMSystem
{
    public interface DRMSystemCallback
    {
        void OnDRMStartBusy(String message);
        void OnDRMStopBusy();
        void OnDRMCheckSuccess();
        void OnDRMCheckFailure(String error_string);
        void OnDRMCheckError(String error_string);
    }

    void Init(Activity activity, DRMSystemCallback callback);

    // starts a licence check; the result comes through the callback
    void DoCheck();

    String GetExitButtonText();

    boolean AllowRetries();

    boolean AllowPurchases();
}
