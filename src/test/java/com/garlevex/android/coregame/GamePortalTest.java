/*
 * Checks when the game portal signs in. ExampleGame signs in inside OnApplicationInit.
 * LaterSignInGame turns startup init off and installs a CountingPortal, so its sign-in is expected
 * only after the activity starts, and exactly once. Static switches are read in OnInit because the
 * activity builds the game itself; they decide whether app data is set and whether auto-init is
 * on.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GamePortalTest extends GameTestBase
{
    /**
     * Counts SignIn calls after the base sign-in has run, so a test can catch a second sign-in
     * that the boolean flag alone would hide.
     */
    static class CountingPortal extends GamePortalBase
    {
        int mSignIns = 0;

        @Override
        public void SignIn()
        {
            super.SignIn();
            mSignIns++;
        }
    }

    // signs in after the intro; a test may take the app data away or turn auto-init off
    public static class LaterSignInGame extends ExampleGame
    {
        /**
         * These are static and are not reset between tests, so each test that uses LaterSignInGame
         * sets both switches first.
         */
        static boolean sWithAppData = true;
        static boolean sAutoInit = true;

        @Override
        protected void OnInit()
        {
            super.OnInit();
            mSettings.mInitGamePortalOnAppStartup = false;
            mSettings.mAutoInitGamePortal = sAutoInit;
            mGamePortal = new CountingPortal();
            if( sWithAppData )
                SetGamePortalAppData("Example Game", "example-key", "example-secret", "1");
        }
    }

    public static class LaterSignInActivity extends ExampleActivity
    {
        @Override
        protected GameBase NewGame()
        {
            return new LaterSignInGame();
        }
    }

    @Test
    public void portalSignsInAtApplicationStartup()
    {
        ExampleGame game = new ExampleGame();
        game.OnApplicationInit(RuntimeEnvironment.getApplication());

        assertTrue(game.mGamePortal.mSignedIn);
        // The only engine call recorded during application init is enabling the portal with true.
        assertEquals("[EnableGamePortal true]", EngineShadow.calls.toString());
    }

    @Test
    public void portalSignsInOnceAfterTheIntro()
    {
        LaterSignInGame.sWithAppData = true;
        LaterSignInGame.sAutoInit = true;
        LaterSignInGame game = new LaterSignInGame();
        game.OnApplicationInit(RuntimeEnvironment.getApplication());
        // Application init alone leaves this game signed out, because OnInit cleared
        // mInitGamePortalOnAppStartup.
        assertFalse(game.mGamePortal.mSignedIn);

        Start(LaterSignInActivity.class);
        CountingPortal portal = (CountingPortal)GameBase.TheGame.mGamePortal;
        assertTrue(portal.mSignedIn);
        assertEquals(1, portal.mSignIns);
    }

    @Test
    public void portalThatFailsToInitialiseEndsDisabledAndNeverSignsIn()
    {
        LaterSignInGame.sWithAppData = false;
        LaterSignInGame.sAutoInit = true;
        Start(LaterSignInActivity.class);

        // With no app data the portal fails to initialise, the engine is told to disable it, and
        // no sign-in follows.
        assertTrue(EngineShadow.calls.contains("EnableGamePortal false"));
        assertFalse(GameBase.TheGame.mGamePortal.mSignedIn);
    }

    @Test
    public void withoutAutoInitTheNoticeShowsOnceAndTheStoredPreferenceWins()
    {
        LaterSignInGame.sWithAppData = true;
        LaterSignInGame.sAutoInit = false;
        Start(LaterSignInActivity.class);
        assertEquals(0, ((CountingPortal)GameBase.TheGame.mGamePortal).mSignIns);

        GameBase.TheGame.OnNativeIntroComplete();
        // With auto-init off, a notice appears after the intro. A second intro completion, after
        // the dialog record is reset, shows nothing.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();
        ShadowAlertDialog.reset();
        GameBase.TheGame.OnNativeIntroComplete();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A stored true under this preference key, written before the next start, wins over the
        // game's sAutoInit of false.
        RuntimeEnvironment.getApplication().getSharedPreferences(GameBase.PREFS_FILENAME, Context.MODE_PRIVATE).edit().putBoolean("auto_init_game_portal", true).commit();
        Start(LaterSignInActivity.class);
        assertTrue(GameBase.TheGame.mSettings.mAutoInitGamePortal);
    }
}
