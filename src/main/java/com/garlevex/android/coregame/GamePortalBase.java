package com.garlevex.android.coregame;

/**
 * The base a game's portal (its online scores service) extends. It holds the project's side: the
 * game it was initialised for, its app data and whether it is enabled. The service's own sign-in
 * is not part of this library: here the player counts as signed in once SignIn is called on a
 * portal that is initialised, enabled and has its app data.
 */
public class GamePortalBase
{
    protected GameBase mGame;
    protected String mAppName;
    protected String mAppKey;
    protected String mAppSecret;
    protected String mAppId;
    protected boolean mEnabled = false;
    public boolean mSignedIn = false;

    public void SetAppData(String app_name, String app_key, String app_secret, String app_id)
    {
        mAppName = app_name;
        mAppKey = app_key;
        mAppSecret = app_secret;
        mAppId = app_id;
    }

    public void InitGamePortal(boolean enable, GameBase game) throws Exception
    {
        if( mAppKey == null )
            throw new Exception("game portal has no app data");
        mGame = game;
        Enable(enable);
    }

    public void Enable(boolean enable)
    {
        mEnabled = enable;
    }

    public void SignIn()
    {
        mSignedIn = mGame != null && mEnabled;
    }
}
