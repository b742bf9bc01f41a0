package com.garlevex.android.coregame;

/** An example game on the library: its settings, its game portal and the portal's app data. */
public class ExampleGame extends GameBase
{
    @Override
    protected void OnInit()
    {
        TAG = "ExampleGame";
        mSettings.mNativeLibraryName = "examplegame";
        mSettings.mEnableExternalControllers = true;
        mSettings.mInitGamePortalOnAppStartup = true;

        mGamePortal = new GamePortalBase();
        SetGamePortalAppData("Example Game", "example-key", "example-secret", "1");
    }
}
