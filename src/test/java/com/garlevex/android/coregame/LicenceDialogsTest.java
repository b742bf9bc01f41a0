/*
 * Tests the licence dialogs shown through GameBase. FailingDRM answers every DoCheck through the
 * callback handed to Init: with a failure, or with an error when sError is set. UnlicensedGame
 * installs it together with a store URL prefix. The tests press dialog buttons, idle the main
 * looper so click handlers run, and then check the started intent, the check count or whether the
 * activity is finishing. They also cover the busy spinner, the case with no licence system and the
 * facebook notice.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LicenceDialogsTest extends GameTestBase
{
    // a licence system that fails every check, or reports an error
    static class FailingDRM implements DRMSystem
    {
        /**
         * Static because the game creates its own FailingDRM, so each test sets it before starting
         * the activity.
         */
        static boolean sError = false;
        DRMSystemCallback mCallback;
        int mChecks = 0;

        public void Init(Activity activity, DRMSystemCallback callback) { mCallback = callback; }
        public void DoCheck()
        {
            mChecks++;
            if( sError )
                mCallback.OnDRMCheckError("Licence server unreachable");
            else
                mCallback.OnDRMCheckFailure("Not licensed");
        }
        public String GetExitButtonText() { return "Quit"; }
        /**
         * Allowing retries and purchases puts a retrying positive button and a Purchase button on
         * the not-licensed dialog, beside the exit button with the text above.
         */
        public boolean AllowRetries() { return true; }
        public boolean AllowPurchases() { return true; }
    }

    public static class UnlicensedGame extends ExampleGame
    {
        @Override
        protected void OnInit()
        {
            super.OnInit();
            // The Purchase button opens this prefix followed by the package name, as asserted
            // below.
            mSettings.mStoreURLPrefix = "market://details?id=";
            mDRMSystem = new FailingDRM();
        }
    }

    public static class UnlicensedActivity extends ExampleActivity
    {
        @Override
        protected GameBase NewGame()
        {
            return new UnlicensedGame();
        }
    }

    @Test
    public void failedCheckShowsTheNotLicensedDialogWithTheButtonsTheLicenceSystemAllows()
    {
        FailingDRM.sError = false;
        Activity activity = Start(UnlicensedActivity.class);
        FailingDRM drm = (FailingDRM)GameBase.TheGame.mDRMSystem;

        GameBase.DoLicenseCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not licensed", shadowOf(dialog).getMessage().toString());
        assertEquals("Purchase", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Quit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Button clicks are delivered through the main looper, so it is idled before checking what
        // a click did.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two checks were made: the one from DoLicenseCheck and the one the positive button
        // started. The Purchase click did not add another.
        assertEquals(2, drm.mChecks);

        // The retried check failed again and showed a new dialog, so the latest one is fetched
        // before pressing its exit button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkErrorShowsTheErrorDialogWhoseOkQuits()
    {
        FailingDRM.sError = true;
        Activity activity = Start(UnlicensedActivity.class);

        GameBase.DoLicenseCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Licence server unreachable", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void busySpinnerShowsAndGoes()
    {
        Start(ExampleActivity.class);

        GameBase.TheGame.OnDRMStartBusy("Checking licence");
        ProgressDialog spinner = (ProgressDialog)ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // OnDRMStopBusy dismisses the same ProgressDialog that OnDRMStartBusy showed.
        GameBase.TheGame.OnDRMStopBusy();
        assertFalse(spinner.isShowing());
    }

    @Test
    public void withoutALicenceSystemTheCheckShowsNothing()
    {
        Start(ExampleActivity.class);

        GameBase.DoLicenseCheck();
        // ExampleGame sets no licence system, so DoLicenseCheck shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void facebookDialogShowsItsMessage()
    {
        Start(ExampleActivity.class);

        GameBase.TheGame.ShowDialogOnUIThread(GameBase.FACEBOOK_STORY_POSTED_ID);
        assertEquals("Successfully posted on facebook!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
