/*
 * Hosts the Android side of a native game engine as an abstract base that a concrete game
 * subclasses. The constructor records the single instance in TheGame, runs the subclass's OnInit
 * and loads the native libraries; then OnApplicationInit, StartGame and the activity lifecycle
 * calls drive setup and teardown. StartGame leads to InitialiseGame, which hands the .apk's assets
 * and a data directory to native code, picks a sound player, takes wifi and wake locks and applies
 * settings, then goes through an optional intro before OnReadyForMainActivity installs the GL
 * view. Static methods and static fields let callers reach this instance for license checks,
 * keyboard control and saved-game file I/O, which mirrors writes to external and internal storage.
 * License results, progress spinners and Bluetooth or wifi peer discovery are routed to the UI
 * thread and reported to native code through the declared native methods.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public abstract class GameBase implements DRMSystem.DRMSystemCallback, BluetoothDiscovery.BluetoothDiscoveryCallback
{
    /**
     * Set by the constructor and cleared by OnDestroy. The static entry points below
     * (DoLicenseCheck, ShowKeyboard, the saved-game file methods) dereference it, so they work
     * only between those two points.
     */
    public static GameBase TheGame = null;
    /**
     * Log tag for messages here; OnDestroy sets it to null.
     */
    public static String TAG = "MiniSquadron";
    /**
     * Name of the private SharedPreferences file that holds the game-portal auto-init flag and the
     * one-time notice flag.
     */
    public static String PREFS_FILENAME = "AppPrefs";

    public GameView mGLView;
    public Activity mGameActivity;
    /**
     * Called from the base constructor after TheGame is set and before any native library is
     * loaded. This is the place to change mSettings (for example mNativeLibraryName) and to assign
     * mGamePortal. The subclass's own field initializers have not run yet at that point.
     */
    protected abstract void OnInit();
    
    /**
     * Hook run near the end of InitialiseGame, after locks, preferences and controllers are set up
     * and just before the intro starts.
     */
    protected void OnInitialised()
    {
        
    }
    
    public Application mApplication;
    
    public String PRODUCT_NAME = "MiniSquadron";

    /**
     * Stays null unless the subclass assigns it; every portal call here checks for null first.
     */
    public GamePortalBase mGamePortal;
    boolean mWantsGamePortalAutoLogin = false;
    
 
    /**
     * Passed with mBTPlayUUID to BluetoothDiscovery when ActivateBluetooth first creates it.
     */
    UUID mAppUUID = UUID.fromString("075f9ab0-dbaf-11df-937b-0800200c9a66");
    UUID mBTPlayUUID; 
    
    /**
     * Defaults that a subclass overrides in OnInit. The constructor and InitialiseGame read
     * several of them right after OnInit returns, so changes made later reach only the fields read
     * later.
     */
    public class GameSettings
    {
        public boolean mAutoInit = true;        
        public boolean mEnableMotionControls = false;
        public boolean mEnableExternalControllers = false;

        public boolean mAutoChooseGLContext = true;
        /**
         * GL version passed to GameView.newInstance in OnReadyForMainActivity.
         */
        public int mGLVersion = 1;
                
        /**
         * Suffix that ProcessAssets strips from names like "boom.wav.mp3". The strip always
         * removes four characters, which matches the length of this default.
         */
        public String mUncompressedFileExtension = ".mp3";
        /**
         * ProcessAssets removes this many leading characters from each asset path. "resources/" is
         * 10 characters, so "resources/sfx/" becomes "sfx/"; its length must equal the walked root
         * plus its slash.
         */
        public String mNativeRootDirectory = "resources/";

        public boolean UseOpenFeint = true;
        public boolean mAutoInitGamePortal = true;
        /**
         * With auto-init on, this picks where SignIn happens: true signs in during
         * OnApplicationInit, and false signs in when the intro ends in IncrementIntro or
         * UpdateIntro.
         */
        public boolean mInitGamePortalOnAppStartup = false;
        public boolean UseBlueToothDiscovery = false;   // whether we use bluetooth or wifi for local comms

        public boolean mKeepAwakeAlways = false;        // keep the screen awake from startup

        public String mNativeLibraryName = "minisquadron";
        
        public String mStoreURLPrefix = "http://market.android.com/details?id=";
        public boolean mStoreButtonOverride = false;
        public String mStoreButtonTextOverride = "";        


        public boolean mAsyncMusicPlaying = true;

        /**
         * When true, IncrementIntro builds the main view directly on the calling thread; when
         * false, it steps through UpdateIntro on the UI thread.
         */
        public boolean mNoIntroPhase = true;
    };

    public class DeviceInfo
    {
        /**
         * Set by UpdateDeviceInfo from the display's pixel size.
         */
        public boolean mIsLandscapeByDefault;
    }
    
    public SoundPlayerBase mSoundPlayer;

    public GameSettings mSettings;
    public DeviceInfo mDeviceInfo;
    public InputHandler mInputHandler;    
    ZeeMoteInput mZeemote;
    
    /**
     * A missing library is only logged, so construction continues. Afterward any native call
     * throws UnsatisfiedLinkError, which InitialiseGame catches around just two calls.
     */
    public void LoadNativeLibrary(String library_name )
    {
        try
        {
            System.loadLibrary(library_name);
        }
        catch( UnsatisfiedLinkError e )
        {
            android.util.Log.w(TAG, "unable to load native library " + library_name);
        }
    }
    
    /**
     * The order matters: settings must exist before OnInit can adjust them, and the library name
     * is read only after OnInit returns.
     */
    public GameBase()
    {
        mDeviceInfo = new DeviceInfo();
        mSettings = new GameSettings();

        mBTPlayUUID = UUID.fromString("eec1d060-e7aa-11df-9492-0800200c9a66");
        android.util.Log.d(TAG, "1");

        TheGame = this;

        android.util.Log.d(TAG, "running on " + android.os.Build.MODEL );
        OnInit();

        // Loads the configured library and then a second fixed one; each failure is logged on its
        // own.
        LoadNativeLibrary(mSettings.mNativeLibraryName);
        LoadNativeLibrary("api10");
    }
    
    /**
     * Called with the Application, before StartGame. It reads mAutoInitGamePortal as the settings
     * default, because InitialiseGame only later overwrites that field from preferences.
     */
    public void OnApplicationInit(Application app)
    {
        mApplication = app;

        if( mSettings.UseOpenFeint )
        {
            if( mGamePortal != null )   // this can be null iff the derived class chooses not to set mGamePortal
            {
                InitGamePortal();
                if( mSettings.mAutoInitGamePortal )
                    if( mSettings.mInitGamePortalOnAppStartup )
                    {
                        // start up immediately
                        mGamePortal.SignIn();
                    }
            }
        }
    }

    /**
     * Any exception during portal setup disables the portal on both the Java object and the native
     * side, so the game carries on without it. On success, the native side follows the
     * UseOpenFeint setting.
     */
    public void InitGamePortal()
    {
        if( mGamePortal != null )   // this can be null iff the derived class chooses not to set mGamePortal
        {
            try
            {
                mGamePortal.InitGamePortal(true, this);
                EnableGamePortal(mSettings.UseOpenFeint);
            }
            catch( Exception e )
            {
                mGamePortal.Enable(false);
                EnableGamePortal(false);
            }
        }
    }

    /**
     * The activity must be stored first, because InitialiseGame and everything after it use
     * mGameActivity.
     */
    public void StartGame( Activity theActivity )
    {
        mGameActivity = theActivity;
        InitialiseGame();
    }
    

    /**
     * Dialog ids passed to Activity.showDialog through ShowDialogOnUIThread and mapped to dialogs
     * by OnCreateDialog.
     */
    static final int DIALOG_NOT_LICENSED_ID = 0;
    static final int DIALOG_LICENSED_ID = 1;
    static final int DIALOG_LICENSE_ERROR_ID = 2;
    static final int FACEBOOK_STORY_POSTED_ID = 3;
    static final int OPENFEINT_ACHIEVEMENT_UNLOCKED_ID = 4;
    static final int DIALOG_CHECK_WIFI = 5;
    
    /**
     * Defaults to NullDRM. A subclass can replace it before StartGame, since InitialiseGame calls
     * Init on whichever instance is set.
     */
    protected DRMSystem mDRMSystem = new NullDRM();

    WifiManager.MulticastLock TheMultiCastLock = null;
    WifiManager.WifiLock TheWifiLock = null;
    MiniSquadronWifiDiscovery WifiDiscovery = null;
    
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * Compares the display's width and height: 800x480 gives landscape true, while 480x800 or a
     * square display gives false. It needs mGameActivity, so it only works after StartGame.
     */
    void UpdateDeviceInfo()
    {
        DisplayMetrics dm=new DisplayMetrics();
        mGameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        mDeviceInfo.mIsLandscapeByDefault = dm.widthPixels > dm.heightPixels;				
    }
    
    protected void InitialiseGame()
    {
        // Hands the activity and this callback object to the DRM system; results come back through
        // the OnDRM methods below.
        mDRMSystem.Init( mGameActivity, this);

        android.util.Log.d(TAG, "4");

        // populate asset list
        PackageManager pkmgr = mGameActivity.getPackageManager();
        
        try
        {
            // sourceDir is the .apk path, which lets the native side read assets straight from the
            // package file at the offsets registered below. If the package lookup fails, both the
            // native file-system init and asset registration are skipped and only the error is
            // logged.
            ApplicationInfo appinfo = pkmgr.getApplicationInfo( mGameActivity.getPackageName(), 0 );
                    
        
            // hand the .apk path and the SD data directory to the native file system
            NativeFileSystemInit( appinfo.sourceDir, 0, WadFileReader.GetSDDataDir(mGameActivity.getPackageName()).getAbsolutePath() );
            
            AssetManager assetManager = mGameActivity.getAssets();
            // Walks the assets under "resources" and registers each file's offset and length
            // inside the .apk with native code.
            RegisterFileSystem(assetManager, "resources" );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            android.util.Log.e( TAG, e.getMessage() );
        }

        android.util.Log.d(TAG, "5");

        // A sound player assigned by the subclass is kept. Otherwise API level 9 (Gingerbread) and
        // above get SoundPlayerBase and older versions get SoundPlayerSoundPool. Build.VERSION.SDK
        // is a string, hence the parse.
        if( mSoundPlayer == null )
        {
            if( Integer.parseInt( android.os.Build.VERSION.SDK ) >= android.os.Build.VERSION_CODES.GINGERBREAD )
                mSoundPlayer = new SoundPlayerBase( this );   
            else
                mSoundPlayer = new SoundPlayerSoundPool( this );   
        }

        android.util.Log.d(TAG, "6");
        
        // Held from startup; OnPause releases it and OnResume takes it again.
        GetWifiLock();
        
        WifiDiscovery = new MiniSquadronWifiDiscovery(this);
        
        // The try blocks around the two native setters let initialisation finish even when
        // LoadNativeLibrary could not load the library.
        try
        {
            SetUseBluetoothDiscovery(mSettings.UseBlueToothDiscovery);
        }
        catch( UnsatisfiedLinkError ule )
        {
            // the native library may not be loaded
            ;
        }

        UpdateDeviceInfo();
        
        android.util.Log.d(TAG, "7");


        // From here on the stored preference overrides the settings default. IncrementIntro,
        // UpdateIntro and OnNativeIntroComplete therefore see the saved value, while
        // OnApplicationInit saw the default.
        SharedPreferences settings = mGameActivity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);        
        mSettings.mAutoInitGamePortal = settings.getBoolean( "auto_init_game_portal", mSettings.mAutoInitGamePortal );
        
        // Screen-bright lock that keeps the display lit a little after release (ON_AFTER_RELEASE).
        // It is not reference-counted, so repeated EnableScreenLock calls are undone by a single
        // DisableScreenLock.
        mWakeLock = ((PowerManager)mGameActivity.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        mWakeLock.setReferenceCounted(false);
        
        if( mSettings.mKeepAwakeAlways )
            EnableScreenLock();
                    
        try
        {
            EnableExternalControllers(mSettings.mEnableExternalControllers);
        }
        catch( UnsatisfiedLinkError ule )
        {
            // the native library may not be loaded
            ;
        }

        // An empty override string means no override, and the native setter is not called.
        if( mSettings.mStoreButtonTextOverride.length() != 0 )
        {
            SetStoreButtonTextOverride(mSettings.mStoreButtonTextOverride);
        }

        InitZeemote();

        // This subclass hook runs before the intro starts, so it still comes before the GL view is
        // created.
        OnInitialised();

        IncrementIntro();
    }
    
    /**
     * Intro step counter; it starts at -1 so the first UpdateIntro reports state 0.
     */
    private int IntroState = -1;
    
    /**
     * Either finishes startup directly or hands over to UpdateIntro. In both branches, SignIn here
     * runs only when auto-init is on and startup sign-in is off, the case that OnApplicationInit
     * skips.
     */
    public void IncrementIntro()
    {
        if( mSettings.mNoIntroPhase )
        {
            if( mGamePortal != null )   // this can be null iff the derived class chooses not to set mGamePortal
            {
                if( mSettings.mAutoInitGamePortal )
                    if( !mSettings.mInitGamePortalOnAppStartup )
                    {
                        mGamePortal.SignIn();
                    }
            }

            OnReadyForMainActivity();
        }
        else
        {
            // Posted to the UI thread, so on this branch the main view is built after
            // IncrementIntro returns.
            mGameActivity.runOnUiThread(new Runnable() { public void run() { UpdateIntro(); } } );
        }
    }
    
    /**
     * Advances IntroState and asks OnIntroStateChanged whether the intro is over. The default
     * returns true, so one step ends it at state 0. A subclass that returns false stays on that
     * step until UpdateIntro is called again.
     */
    public void UpdateIntro()
    {
        IntroState++;
        if( OnIntroStateChanged(IntroState) )
            mGameActivity.runOnUiThread(new Runnable() { public void run() { 
                if( mGamePortal != null )   // this can be null iff the derived class chooses not to set mGamePortal
                {
                    if( mSettings.mAutoInitGamePortal )
                        if( !mSettings.mInitGamePortalOnAppStartup )
                        {
                            mGamePortal.SignIn();
                        }
                }

                OnReadyForMainActivity();
            } } );
    }
    
    /**
     * Override point for custom intro steps; return true to finish the intro.
     */
    public boolean OnIntroStateChanged(int new_state)
    {
        return true;
    }
    
    /**
     * Shows a one-time notice only when a portal exists, UseOpenFeint is set and auto sign-in is
     * off. The flag is committed before the dialog is shown, so the notice does not come back even
     * if the app stops while it is on screen. It builds an AlertDialog, so callers must be on the
     * UI thread.
     */
    public void OnNativeIntroComplete()
    {
        
        if( mGamePortal != null )   // this can be null iff the derived class chooses not to set mGamePortal
            if( mSettings.UseOpenFeint )
                if( !mSettings.mAutoInitGamePortal )
                {
                    // show a one-time notice about the game portal
                    
                    SharedPreferences settings = mGameActivity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);        
                    boolean done_notice = settings.getBoolean( "done_game_portal_autoinit_notice", false );
                    if( !done_notice )
                    {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean( "done_game_portal_autoinit_notice", true );
                        editor.commit();
                                                
                        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
                        
                        builder.setMessage("Openfeint allows your high scores to to be shared across the world. Tap the icon in the bottom right corner to join/sign in")
                                .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { dialog.cancel(); } } );
                        
                        AlertDialog alert = builder.create();                       
                        alert.show();
                    }
                }
    }
    
    /**
     * Creates the GL view and input handler and makes the view the activity's content, so it must
     * run on the UI thread. mGLView and mInputHandler stay null until this runs; OnPause and
     * OnResume check for that.
     */
    public void OnReadyForMainActivity()
    {
        mGLView = GameView.newInstance(mGameActivity, this, mSettings.mAutoChooseGLContext, true, mSettings.mGLVersion);
        mInputHandler = InputHandler.newInstance(mGameActivity,mSettings.mEnableMotionControls);
        mGLView.SetInputHandler(mInputHandler);
        
        mGameActivity.setContentView(mGLView);

        android.util.Log.d(TAG, "8");        
    }
    
    /**
     * The wake lock is created in InitialiseGame, so calls made before then do nothing.
     */
    void EnableScreenLock()
    {
        if( mWakeLock != null )
            mWakeLock.acquire();
    }
    
    /**
     * Releases only a held lock, so a call when nothing was acquired does nothing.
     */
    void DisableScreenLock()
    {
        if (mWakeLock != null && mWakeLock.isHeld()) 
        {
            mWakeLock.release();
        }        
    }
    
    /**
     * Static entry that runs a license check on the current game's DRM system; results arrive
     * through the OnDRM callbacks.
     */
    public static void DoLicenseCheck() 
    {
        TheGame.mDRMSystem.DoCheck();
    }

    /**
     * Message used by the license dialogs. It is static and overwritten by each callback, so the
     * latest text is what a newly built dialog shows.
     */
    static String mLicenseStatusText;
    
    private void displayResult( String result )
    {
        mLicenseStatusText = result;
    }

    /**
     * Activity.showDialog has to run on the UI thread and callers here may be on any thread, so
     * the call is posted. Activity.showDialog builds each id's dialog once and reuses it, so the
     * mLicenseStatusText message is fixed the first time that id is shown.
     */
    public void ShowDialogOnUIThread( int code )
    {
        mGameActivity.runOnUiThread(new DialogLauncher(code) );
    }

    class DialogLauncher implements Runnable 
    {
        int mCode;
        DialogLauncher( int code )
        {
            mCode = code;
        }

        public void run()
        {
            mGameActivity.showDialog(mCode);
        }
    };

    /**
     * Shared by the starter and stopper runnables; both run on the UI thread, so they are never
     * run at the same time.
     */
    ProgressDialog mProgressDialog;

    /**
     * Maps the DRM system's busy state onto the spinner dialog.
     */
    @Override
    public void OnDRMStartBusy(String message)
    {
        ShowProgressDialog(true, message);
    }

    @Override
    public void OnDRMStopBusy()
    {
        ShowProgressDialog(false, "");
    }
    
    

    /**
     * The isFinishing checks keep results from reaching a closing activity. Success only stores
     * the text and shows no dialog.
     */
    @Override
    public void OnDRMCheckSuccess()
    {
        if( !mGameActivity.isFinishing() )
            displayResult( "User is licensed");
    }

    /**
     * Stores the failure text before posting the dialog, so Dialog_NotLicensed can read it when
     * the dialog is built.
     */
    @Override
    public void OnDRMCheckFailure(String error_string)
    {
        if( !mGameActivity.isFinishing() )
        {
            displayResult( error_string );
            ShowDialogOnUIThread(DIALOG_NOT_LICENSED_ID);
        }
    }
    
    /**
     * Errors use the error dialog, whose Ok button closes the activity.
     */
    @Override
    public void OnDRMCheckError( String error_string )
    {
        if( !mGameActivity.isFinishing() )
        {
            displayResult(error_string);
            ShowDialogOnUIThread(DIALOG_LICENSE_ERROR_ID);
        }
    }
    

  public void OnCreateOptionsMenu( Menu menu )
  {
  }
  
  /**
   * The default handles no menu items.
   */
  public boolean OnOptionsItemSelected(MenuItem item)
  {
      return false;
  }

  
  public void OnStoreButtonPressed()
  {
      ;
  }
  
  /**
   * Opens the bundled info page from the assets folder in WebViewActivity, through the "url"
   * extra.
   */
  public void OnInfoButtonPressed()
  {
      Intent intent = new Intent(mGameActivity, WebViewActivity.class);
      intent.putExtra("url", "file:///android_asset/infopage/index.html");
      mGameActivity.startActivity(intent);
  }

  /**
   * Both branches post to the UI thread, so a start followed by a stop runs in that order.
   */
  public void ShowProgressDialog( boolean enable, String text )
  {

      if( enable )
          mGameActivity.runOnUiThread(new ProgressDialogStarter(text) );
      else
          mGameActivity.runOnUiThread(new ProgressDialogStopper() );
  }
  
  private class ProgressDialogStarter implements Runnable 
  {
      String mText;
      ProgressDialogStarter( String text )
      {
          mText = text;
      }

      /**
       * Replaces any earlier reference; ProgressDialog.show displays the dialog at once.
       */
      public void run()
      {
          mProgressDialog = ProgressDialog.show( mGameActivity, "", mText );
          mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER );
      }
  };

  private class ProgressDialogStopper implements Runnable 
  {
      public void run()
      {
        // The null check makes a stop without a matching start do nothing, and clearing the field
        // prevents a second dismiss.
        if( mProgressDialog != null )
        {
          mProgressDialog.dismiss();
          mProgressDialog = null;
        }
      }
  };
  
  /**
   * The Purchase button opens mStoreURLPrefix followed by the package name with ACTION_VIEW.
   * Subclasses can override this method to change the button.
   */
  protected AlertDialog.Builder Dialog_NotLicensed_AddNeutralButton( AlertDialog.Builder builder )
  {
      return builder.setNeutralButton("Purchase", new DialogInterface.OnClickListener() 
      {
          public void onClick(DialogInterface dialog, int id) 
          {
              Intent marketIntent = new Intent(
              Intent.ACTION_VIEW, 
              Uri.parse(mSettings.mStoreURLPrefix+mGameActivity.getPackageName()));
              mGameActivity.startActivity(marketIntent);
          };
      });
  }
  
  /**
   * The label comes from the DRM system; pressing the button finishes the activity.
   */
  protected AlertDialog.Builder Dialog_NotLicensed_AddNegativeButton( AlertDialog.Builder builder )
  {
      return builder.setNegativeButton(mDRMSystem.GetExitButtonText(), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { mGameActivity.finish(); } }); // quit without answer          
  }
  
  /**
   * Buttons depend on the DRM system: Retry only when it allows retries, Purchase only when it
   * allows purchases, and the exit button always. The dialog is not cancelable, so Back cannot
   * dismiss it and the user must pick one of these.
   */
  protected Dialog Dialog_NotLicensed()
  {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        if( mDRMSystem.AllowRetries() )
            builder = builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) 
                {
                    // retry the license check
                    mDRMSystem.DoCheck();
                };
            });
            

        if( mDRMSystem.AllowPurchases() )        
            builder = Dialog_NotLicensed_AddNeutralButton( builder );

        builder = Dialog_NotLicensed_AddNegativeButton(builder);

        return builder.setMessage( mLicenseStatusText )
                .setCancelable(false)
                .create();
                
  }

  /**
   * Shown for DIALOG_LICENSED_ID; Ok just closes it.
   */
  protected Dialog Dialog_Licensed()
  {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        return builder.setMessage( mLicenseStatusText )
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {  } })
                .create();                        
  }

  protected Dialog Dialog_CheckWifi()
  {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        return builder.setMessage( "Please ensure that you are connected to a wifi network" )
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { } })
                .create();                        
  }

  /**
   * Unlike the licensed and wifi dialogs, Ok here finishes the activity.
   */
  protected Dialog Dialog_Error()
  {
        AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
        return builder.setMessage( mLicenseStatusText )
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { mGameActivity.finish(); } }) // quit without answer                          
                .create();
  }
  
  /**
   * Called with the id given to showDialog; an id with no case here returns null.
   */
  public Dialog OnCreateDialog( int id ) 
  {
      Dialog dialog = null;
      switch(id) 
      {
      case DIALOG_NOT_LICENSED_ID:
          dialog = Dialog_NotLicensed();
          break;

      case DIALOG_LICENSED_ID:
          dialog = Dialog_Licensed();
          break;
              
      case DIALOG_LICENSE_ERROR_ID:
          dialog = Dialog_Error();
          break;
              
      case FACEBOOK_STORY_POSTED_ID:
          {
              AlertDialog.Builder builder = new AlertDialog.Builder(mGameActivity);
              dialog = builder.setMessage( "Successfully posted on facebook!" )
                      .setCancelable(false)
                      .setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {  } })
                      .create();
          }
          break;
              
      case DIALOG_CHECK_WIFI:
          dialog = Dialog_CheckWifi();
          break;
      }
      return dialog;
  }
  
  /**
   * Creates a fresh wifi lock that is not reference-counted and holds it, so one ReleaseWifiLock
   * frees it. If configuring or acquiring throws, the field is cleared so ReleaseWifiLock will not
   * release a lock that was never taken. It is synchronized with the other lock methods, which
   * share these fields.
   */
  public synchronized void GetWifiLock()
  {
      //create wifilock object
      TheWifiLock = ((WifiManager)mGameActivity.getSystemService(Context.WIFI_SERVICE)).createWifiLock("minisquadron_wifi");
      if( TheWifiLock != null )
      {
          try
          {
              // drop the lock if these calls fail
              TheWifiLock.setReferenceCounted(false);

              //acquire lock
              TheWifiLock.acquire();            
          }
          catch( Exception e )
          {
              TheWifiLock = null;
          }
      }
  }
  
  /**
   * Clearing the field makes a second release, or a release before any Get, do nothing.
   */
  public synchronized void ReleaseWifiLock()
  {
      if( TheWifiLock != null )
      {
          TheWifiLock.release();
          TheWifiLock = null;
      }
  }
  
  /**
   * Same pattern for a multicast lock, which Android requires before the wifi interface passes
   * multicast packets to the app.
   */
  public synchronized void GetMulticastLock()
  {
      TheMultiCastLock = ((WifiManager)mGameActivity.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("fliing_lock");
      if( TheMultiCastLock != null)
      {
          TheMultiCastLock.setReferenceCounted(false);
          TheMultiCastLock.acquire();
      }
  }
  
  public synchronized void ReleaseMulticastLock()
  {
      if( TheMultiCastLock != null)
      {
          TheMultiCastLock.release();
          TheMultiCastLock = null;
      }
  }

  /**
   * Created on first use by ActivateBluetooth. The data methods below check it for null because it
   * does not exist until a Bluetooth path has run.
   */
  BluetoothDiscovery mBlueTooth;

  /**
   * Request codes for startActivityForResult, handled in onActivityResult. FOR_SERVER only picks
   * the branch in ActivateBluetooth; the discoverability request uses
   * REQUEST_ENABLE_BT_DISCOVERABILITY.
   */
  static final int REQUEST_ENABLE_BT_FOR_SERVER = 1;
  static final int REQUEST_ENABLE_BT_FOR_CLIENT = 2;
  static final int REQUEST_ENABLE_BT_DISCOVERABILITY = 3;
  static final int REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES= 4;

  /**
   * Returns false when the device has no Bluetooth adapter, or when the client must first wait for
   * the user to turn Bluetooth on; otherwise returns true. Other request codes only create the
   * discovery object and clear the list.
   */
  public boolean ActivateBluetooth( int request_code )
  {
      if( mBlueTooth == null )
          mBlueTooth = new BluetoothDiscovery(this, "discover"+TAG,mAppUUID, TAG, mBTPlayUUID, this);
      
      BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();

      if( bluetooth_adapter == null ) // Device does not support Bluetooth
      {
          return false;
      }
      else
      {
          // clear the list of available connections
          ClearAvailableNetworkConnections();
          // Clearing and then finalising publishes an empty peer list to native code before the
          // search starts.
          FinaliseAvailableNetworkConnections();

          
          if( request_code == REQUEST_ENABLE_BT_FOR_SERVER )
          {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks the user to make the device discoverable for 300 seconds. The server starts
            // right away, and onActivityResult starts it again if the user agrees.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            mGameActivity.startActivityForResult(discoverableIntent,REQUEST_ENABLE_BT_DISCOVERABILITY);
            mBlueTooth.StartServer();
          }
          else if( request_code == REQUEST_ENABLE_BT_FOR_CLIENT )
          {
              // When Bluetooth is off, this asks the user to enable it under the client request
              // code; onActivityResult then starts the client on RESULT_OK.
              if (!bluetooth_adapter.isEnabled()) 
              {
                  Intent enable_bt_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                  mGameActivity.startActivityForResult(enable_bt_intent, request_code);
                  // wait for activity to complete
                  return false;
              }
        
              mBlueTooth.StartClient();
              return true;
          }                                    
      }
      return true;
  }
  
  public void OnBluetoothDiscoveryCompleted()
  {
      // The whole list is rebuilt from mDevicesInfo on every callback, so entries are never
      // duplicated. Only entries flagged mValid are offered, all on the game port that wifi announces.
      ClearAvailableNetworkConnections();

      for( int i = 0; i <mBlueTooth.mDevicesInfo.size(); i++ )
      {
          if( mBlueTooth.mDevicesInfo.elementAt(i).mValid )
          {
              android.util.Log.d(TAG, "Bluetooth opponent " + mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName() +" at " + mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress );
              SetAvailableNetworkConnection( mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName(), mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress, MiniSquadronWifiDiscovery.GAME_PORT );
          }
      }
 
      FinaliseAvailableNetworkConnections();          
  }
  
  public void OnBluetoothDeviceFound(BluetoothDevice device)
  {
      
  }

  /**
   * Rebuilds the whole list from mDevicesInfo each time a compatible device turns up, instead of
   * adding just this device. The native list then matches what OnBluetoothDiscoveryCompleted would
   * publish.
   */
  public void OnCompatibleBluetoothDeviceFound(BluetoothDevice device)
  {
      ClearAvailableNetworkConnections();

      for( int i = 0; i <mBlueTooth.mDevicesInfo.size(); i++ )
      {
          if( mBlueTooth.mDevicesInfo.elementAt(i).mValid )
          {

              android.util.Log.d(TAG, "Bluetooth opponent " + mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName() +" at " + mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress );
              SetAvailableNetworkConnection( mBlueTooth.mDevicesInfo.elementAt(i).mDevice.getName(), mBlueTooth.mDevicesInfo.elementAt(i).mIPAddress, MiniSquadronWifiDiscovery.GAME_PORT );
          }
      }
 
      FinaliseAvailableNetworkConnections();          
  }
  
  // bluetooth

  int ReceiveNetworkData( byte[] buffer, int num_bytes )
  {
      // Returns 0 bytes when no Bluetooth object exists; otherwise returns whatever
      // BluetoothDiscovery reports.
      if( mBlueTooth != null )
          return mBlueTooth.ReceiveNetworkData( buffer, num_bytes );
      return 0;
  }

  void SendNetworkData( byte[] buffer, int num_bytes )
  {
      if( mBlueTooth != null )
        mBlueTooth.SendNetworkData(buffer,num_bytes);
  }
  
  void OpenNetworkConnection( String device_name )
  {
      // Looks the peer up by the name that was published with SetAvailableNetworkConnection.
      if( mBlueTooth != null )
          mBlueTooth.OpenNetworkConnection(mBlueTooth.FindDiscoveredDevice(device_name));  
  }
  
  void CloseNetworkConnection(  )
  {
      mBlueTooth.CloseNetworkConnection();
  }
  
  /**
   * The activity must forward its own onActivityResult here. The discoverability request reports
   * the granted duration as its result code (300 here) and 0 on refusal, which is why it tests > 0
   * instead of RESULT_OK.
   */
  protected void onActivityResult( int request_code, int result_code, Intent data )
  {
      if( request_code == REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES )
      {
        if (result_code == Activity.RESULT_OK) 
        {
            // bluetooth is going now. let's sync up!
            SyncExternalDevices();
        }            
      }
      else if( request_code == REQUEST_ENABLE_BT_DISCOVERABILITY )
      {
        if (result_code > 0 ) 
        {
              mBlueTooth.StartServer();
        }
      }
      else if( request_code == REQUEST_ENABLE_BT_FOR_CLIENT )
      {
          if( result_code == Activity.RESULT_OK )
          {
              mBlueTooth.StartClient();
          }   
      }            
  }
  
  
  /**
   * Keeps the screen on while searching, then starts a Bluetooth client search or a wifi search
   * depending on UseBlueToothDiscovery. The Bluetooth path is posted to the UI thread because it
   * may launch a system activity, so its result is not seen here.
   */
  void BeginNetworkDiscovery()
  {
    Log.d( "MINISQUADRON", "Begin network discovery");
    EnableScreenLock();

    if( mSettings.UseBlueToothDiscovery )
    {
        mGameActivity.runOnUiThread(new Runnable() { public void run() { ActivateBluetooth(REQUEST_ENABLE_BT_FOR_CLIENT); } } );
        
    }
    else
    {
        WifiDiscovery.BeginNetworkDiscovery();
    }
  }

  /**
   * Undoes BeginNetworkDiscovery: drops the screen lock and stops the same kind of search. The
   * Bluetooth client is stopped only if the discovery object was ever created.
   */
  void EndNetworkDiscovery()
  {
    Log.d( "MINISQUADRON", "End network discovery");

    DisableScreenLock();

    if( mSettings.UseBlueToothDiscovery )
    {
       if( mBlueTooth != null )
            mBlueTooth.StopClient();
     }
    else
    {
        WifiDiscovery.EndNetworkDiscovery();
    }
  }

  /**
   * Host-side counterpart that makes this device findable, either as a discoverable Bluetooth
   * server or through a wifi broadcast.
   */
  void BeginNetworkDiscoveryBroadcast()
  {
      Log.d( "MINISQUADRON", "Begin network discovery broadcast");

      EnableScreenLock();

      if( mSettings.UseBlueToothDiscovery )
      {
          mGameActivity.runOnUiThread(new Runnable() { public void run() { ActivateBluetooth(REQUEST_ENABLE_BT_FOR_SERVER); } } );
      }
      else
      {
            WifiDiscovery.BeginNetworkDiscoveryBroadcast();
      }
  }

  void EndNetworkDiscoveryBroadcast()
  {
      Log.d( "MINISQUADRON", "End network discovery broadcast");

      DisableScreenLock();

      if( mSettings.UseBlueToothDiscovery )
      {
            if( mBlueTooth != null )
                  mBlueTooth.StopServer();
      }
      else
      {
            WifiDiscovery.EndNetworkDiscoveryBroadcast();
      }
  }
  
  interface ProcessAssetsListener 
  {
      // compressed is false when the original file had an extra extension that has been stripped so that the file can be retrieved uncompressed
      public abstract void OnAssetFound(String asset_name, long offset, long size, boolean compressed);
  }
  
  /**
   * Recursively walks an asset directory. For each entry, openFd gives its start offset and length
   * inside the .apk. An entry that openFd rejects with an IOException is treated as a directory
   * and walked with the same callback. If listing the path itself fails, the error is logged and
   * only this level ends.
   */
  void ProcessAssets(AssetManager assetManager, String path, ProcessAssetsListener callback )
  {
      try 
      {
          final String[] files = assetManager.list( path );
         
          // Non-empty paths get a trailing slash so child names can be appended. Recursive calls
          // pass path+name without one, and this step adds it.
          if( path.length() > 0)
              path = path + "/";
          
          for( int i = 0; i < files.length; i++)
          {
              AssetFileDescriptor fd = null;
              try
              {
                  final String file_name = files[i];
                  fd = assetManager.openFd( path+file_name );
                  long start_offset = fd.getStartOffset();
                  long length = fd.getLength();
                  fd.close();

                  boolean uncompressed;
                  
                  // A name counts as uncompressed when it ends with the configured extension and
                  // has a dot eight characters from the end. For example, "boom.wav.mp3" (12
                  // characters) has '.' at index 4 and becomes "boom.wav", while "boom.mp3" (8
                  // characters) fails the length test and keeps its name.
                  uncompressed = file_name.endsWith(mSettings.mUncompressedFileExtension) && file_name.length() > 8 && file_name.charAt(file_name.length()-8) == '.';
                  
                  final String final_file_name = uncompressed ? file_name.substring(0, file_name.length()-4) : file_name;

                  // The root prefix is cut from the path so native code sees names relative to it:
                  // "resources/sfx/" plus "boom.wav" is registered as "sfx/boom.wav".
                  callback.OnAssetFound(path.substring(mSettings.mNativeRootDirectory.length())+final_file_name, start_offset, length, !uncompressed );  // the -4 is to remove the .xxx extension ( .mp3 for example)
              } 
              catch (IOException e) 
              {
                  // not a file, so treat it as a directory
                  if( fd != null )
                      fd.close();
                  
                  ProcessAssets( assetManager, path+files[i], callback );
              }              
          }
      } 
      catch (IOException e) 
      {
          android.util.Log.e( TAG, e.getMessage() );
      }
  }

 
  /**
   * Registers every asset found with native code. The compressed flag is dropped; only name,
   * offset and size are passed on.
   */
  void RegisterFileSystem(AssetManager asset_manager, String path )
  {
      ProcessAssets(asset_manager,path, new ProcessAssetsListener() { 
                        public void OnAssetFound(String asset_name, long offset, long size, boolean compressed) 
                        { 
                            NativeRegisterAsset(asset_name,offset,size); 
                        } } );
  }
  
  public void SetGamePortalAppData( String app_name, String app_key, String app_secret, String app_id  )
  {
      if( mGamePortal != null )
          mGamePortal.SetAppData(app_name, app_key, app_secret, app_id);
  }
  
  /**
   * InitialiseGame passes 0 as the offset.
   */
  private static native void NativeFileSystemInit(String source_dir, long offset, String data_dir );
  private static native void NativeRegisterAsset(String asset_name, long offset, long size );
 
  /**
   * True only for MEDIA_MOUNTED; a card mounted read-only counts as unavailable.
   */
  public static boolean IsSDCardAvailable()
  {
      String state = Environment.getExternalStorageState();

      return Environment.MEDIA_MOUNTED.equals(state);
  }
  
  /**
   * Shared handles for one saved-game file at a time: the open methods set them, the read and
   * write methods use them and the close methods release them. The SD streams are extra copies
   * kept next to the internal ones.
   */
  public static FileOutputStream SavedGameDataOutputStream = null;
  public static FileOutputStream SDSavedGameDataOutputStream = null;
  public static FileInputStream SavedGameDataInputStream = null;
  public static FileInputStream SDSavedGameDataInputStream = null;

  
  /**
   * Opens the file for writing in two places: under android/data/<package>/files/ on external
   * storage when a card is mounted, and in the app's private internal storage. Errors on the SD
   * side are ignored so the internal file is still tried. The result is true only when the
   * internal stream opened, and GameDataFileWrite needs that stream.
   */
  static boolean OpenGameDataFileForWrite( String file_name )
  {
      boolean opened = false;
      
      try
      {
          SDSavedGameDataOutputStream = null;
          
          if( IsSDCardAvailable() )
          {
              File sd_card = Environment.getExternalStorageDirectory();         

              String data_dir_rel_path = "android/data/" + TheGame.mGameActivity.getPackageName() + "/files/";
              
              // if the directory doesn't exist, create it
              File data_dir = new File( sd_card, data_dir_rel_path );
              // mkdirs creates any missing parent folders; its result is not checked because the
              // exists check below catches a failed creation.
              data_dir.mkdirs();
              
              File output_file = new File( data_dir, file_name );
              // createNewFile returns false when the file already exists, so exists() decides. The
              // FileOutputStream then truncates any earlier save.
              output_file.createNewFile();
              if ( !output_file.exists() )
                  android.util.Log.w(TAG, "Can't create save file on SD card: " +data_dir_rel_path + file_name);
              else 
                  SDSavedGameDataOutputStream = new FileOutputStream( output_file );
          }
      }
      catch( IOException e )
      {
          
      }

      try
      {
          SavedGameDataOutputStream = TheGame.mGameActivity.openFileOutput( file_name, Context.MODE_PRIVATE );
          opened = true;
      }
      catch( IOException e )
      {
      }
      
      return opened;
  }
  
  /**
   * Prefers the external-storage copy when it exists, and otherwise opens the internal file.
   * Returns false when there is no SD copy and openFileInput throws because the internal file is
   * missing.
   */
  static boolean OpenGameDataFileForRead( String file_name )
  {
      boolean opened = false;
      try
      {
          SDSavedGameDataInputStream = null;

          if( IsSDCardAvailable() )
          {
              File sd_card = Environment.getExternalStorageDirectory();         

              File input_file = new File( sd_card, "android/data/" + TheGame.mGameActivity.getPackageName() + "/files/"+ file_name );
              
              if( input_file.exists() )
              {
                  SDSavedGameDataInputStream = new FileInputStream(input_file);
              }
          }
          
          if( SDSavedGameDataInputStream == null )
          {
              SavedGameDataInputStream = TheGame.mGameActivity.openFileInput( file_name );
          }
          opened = true;
      }
      catch( IOException e )
      {
      }
      
      return opened;
  }
  
  /**
   * Reads from whichever stream OpenGameDataFileForRead chose. Returns the count from
   * InputStream.read, which is -1 at end of file, or 0 after an IOException.
   */
  static int GameDataFileRead( byte buffer[], int num_bytes )
  {
      int bytes_read = 0;
      
      try
      {
          if( SDSavedGameDataInputStream != null )
          {
              bytes_read = SDSavedGameDataInputStream.read( buffer, 0, num_bytes );
          }
          else
              bytes_read = SavedGameDataInputStream.read( buffer, 0, num_bytes );
      }
      catch( IOException e )
      {          
        Log.e("Savegamedata","read error");
      }
      
      return bytes_read;
  }

  /**
   * Writes the same bytes to the SD copy, when it is open, and then to the internal file.
   */
  static void GameDataFileWrite( byte buffer[], int num_bytes )
  {
      try
      {
          if( SDSavedGameDataOutputStream != null )
          {
              SDSavedGameDataOutputStream.write( buffer, 0, num_bytes );
          }
          SavedGameDataOutputStream.write( buffer, 0, num_bytes );
      }
      catch( IOException e )
      {          
        Log.e("Savegamedata","write  error");
      }     
  }

  /**
   * Flushes and closes whichever write streams are open; if the first one throws, the catch skips
   * the second.
   */
  static void CloseWriteGameDataFile()
  {
      try
      {
          if( SavedGameDataOutputStream != null )
          {
              SavedGameDataOutputStream.flush();
              SavedGameDataOutputStream.close();
          }
          if( SDSavedGameDataOutputStream != null )
          {
              SDSavedGameDataOutputStream.flush();
              SDSavedGameDataOutputStream.close();
          }
      }
      catch( IOException e )
      {
      }     
  }

  static void CloseReadGameDataFile()
  {
      try
      {
          if( SavedGameDataInputStream != null )
          {
              SavedGameDataInputStream.close();
          }
          if( SDSavedGameDataInputStream != null )
          {
              SDSavedGameDataInputStream.close();
          }
      }
      catch( IOException e )
      {
      }     
  }

  /**
   * Releases sound and GL resources, detaches the view from its parent, then clears TAG and
   * TheGame. Static entry points that use TheGame must not run after this, and it expects
   * OnReadyForMainActivity to have created mGLView.
   */
  public void OnDestroy()
  {
      mSoundPlayer.OnDestroy();
      mGLView.OnDestroy();
      
      ViewGroup vg = (ViewGroup)mGLView.getParent();
      vg.removeView(mGLView);
      
      TAG = null;
      mGLView = null;
      TheGame = null;
  }
    
    
  /**
   * Static flag set while the game is paused or waiting on the Bluetooth enable screen; OnResume
   * clears it.
   */
  public static boolean WaitForActivity = false;

  /**
   * Suspends the GL view and the native renderer first, then blocks the calling thread for 800 ms
   * before dropping the screen and wifi locks and pausing sound.
   */
  public void OnPause()
  {
     WaitForActivity = true;
      
    if( mGLView != null )
    {
        mGLView.onPause();
        mGLView.mRenderer.NativeSuspend();
    }
    
    try
    {
        Thread.sleep(800);
    } catch (InterruptedException e)
    {
        e.printStackTrace();
    }
    
    
    DisableScreenLock();
    ReleaseWifiLock();
    mSoundPlayer.OnPause();

  }

  /**
   * Reverses OnPause: takes the wifi lock again, restores the always-on screen lock if configured,
   * clears WaitForActivity, then resumes the view and gives it focus.
   */
  public void OnResume()
  {
      android.util.Log.d(TAG, "onResume");
      
      GetWifiLock();
      // So is the screen lock that mKeepAwakeAlways holds from startup.
      if( mSettings.mKeepAwakeAlways )
          EnableScreenLock();

    WaitForActivity = false;

    if( mGLView != null )
    {
        mGLView.onResume();
        mGLView.requestFocus();
    }
    
    mSoundPlayer.OnResume();

  }
  
  public void OnStop()
  {
      
  }
  
    /**
     * Static entry that goes through TheGame; mInputHandler exists only after
     * OnReadyForMainActivity has run.
     */
    public static void ShowKeyboard()
    {
        android.util.Log.d(TAG, "Showkeyboard");

        TheGame.mInputHandler.ShowKeyboard();
    }
    
    public static void HideKeyboard()
    {
        android.util.Log.d(TAG, "HideKeyboard");

        TheGame.mInputHandler.HideKeyboard();
    }
    

    /**
     * These static methods are implemented in the native library; calling one before
     * LoadNativeLibrary has succeeded throws UnsatisfiedLinkError.
     */
    protected static native void EnableGamePortal( boolean enabled );
    protected static native void EnableInfoButton( boolean enabled );

    protected static native void EnableMultiplayer( boolean enabled );

    protected static native String GetPlayerName();
    public static native void SetDefaultPlayerName( String name );

    private static native void SetLowSpecGPU(boolean enabled);
    protected static native void SetAppWaiting(boolean waiting );
    protected static native void EnableExternalControllers(boolean enabled );
    protected static native void FinaliseAvailableNetworkConnections();
    protected static native void ClearAvailableNetworkConnections();
    protected static native void SetAvailableNetworkConnection( String device_name, String ip_address, int port );
    protected static native void NotifyBluetoothPeerConnected( String device_name );
    protected static native void SetPreferredNetworkIP(String ip_address );
    protected static native void SetStoreButtonTextOverride(String text );
    protected static native void SetUseBluetoothDiscovery( boolean use_bluetooth );
    
    /**
     * Creates and initialises mZeemote only once; later calls keep the existing instance.
     */
    public void InitZeemote()
    {
        if( mZeemote == null )
        {
            mZeemote = new ZeeMoteInput();
            mZeemote.Init(mGameActivity, this);
        }        
    }
    
    /**
     * Acts only when external controllers are enabled. If Bluetooth exists but is off, it asks the
     * user to turn it on and returns; onActivityResult calls this method again on RESULT_OK, and
     * that second pass connects. A device with no adapter also takes the connect branch.
     */
    public void SyncExternalDevices()
    {
        if( mSettings.mEnableExternalControllers )
        {
            WaitForActivity = true;
            
            BluetoothAdapter bluetooth_adapter = BluetoothAdapter.getDefaultAdapter();
            if( bluetooth_adapter != null && !bluetooth_adapter.isEnabled() )
            {
                // first, turn on bluetooth
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mGameActivity.startActivityForResult(enableBtIntent,REQUEST_ENABLE_BT_FOR_EXTERNAL_DEVICES);
                
                // when bluetooth starts, it will call us back and we will syncup automatically
            }
            else
            {
                InitZeemote();
                mZeemote.Connect();
            }
        }
    }
    
}
