/*
 * Robolectric tests of the game's startup and platform glue, with native calls recorded by
 * EngineShadow. They cover asset registration, the intro gate on the main view, the info page,
 * saved-data files on internal and SD storage, touch, key, keyboard and accelerometer input, and
 * pause, resume and destroy. Each test starts an activity through GameTestBase.Start and then
 * drives static GameBase entry points or GameBase.TheGame directly.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileInputStream;

public class GameTest extends GameTestBase
{
    @Test
    public void startRegistersEveryStoredAssetByItsNativeNameAndShowsTheMainView() throws Exception
    {
        ExampleActivity activity = Start(ExampleActivity.class);

        assertTrue(ShowsMainView(activity));
        // Each pair holds the name stored under the assets resources folder and the name the
        // engine is expected to see. Only theme.ogg.mp3 differs: it loses its trailing .mp3.
        String[][] stored_and_native_names = { { "sfx/boom.ogg", "sfx/boom.ogg" }, { "theme.ogg.mp3", "theme.ogg" }, { "audio.wad", "audio.wad" } };
        for( String[] names : stored_and_native_names )
            try( AssetFileDescriptor fd = activity.getAssets().openFd("resources/" + names[0]) )
            {
                // Each expected call carries the stored file's start offset and length, as openFd
                // reports them.
                assertTrue(EngineShadow.calls.contains("NativeRegisterAsset " + names[1] + " " + fd.getStartOffset() + " " + fd.getLength()));
            }
        // Exactly three registrations rules out any other asset being registered.
        assertEquals(3, EngineShadow.calls.stream().filter(call -> call.startsWith("NativeRegisterAsset")).count());
    }

    public static class IntroGame extends ExampleGame
    {
        @Override
        protected void OnInit()
        {
            super.OnInit();
            // Turning the intro on and answering true only for state 1 lets the test hold the main
            // view back until the intro reaches that state.
            mSettings.mNoIntroPhase = false;
        }

        @Override
        public boolean OnIntroStateChanged(int new_state)
        {
            return new_state == 1;
        }
    }

    public static class IntroActivity extends ExampleActivity
    {
        @Override
        protected GameBase NewGame()
        {
            return new IntroGame();
        }
    }

    @Test
    public void introShowsTheMainViewOnlyOnceItsStateSaysSo()
    {
        IntroActivity activity = Start(IntroActivity.class);
        // Right after start the intro is still running, so the content view is not yet the
        // GameView. One UpdateIntro call is expected to bring it in.
        assertFalse(ShowsMainView(activity));

        GameBase.TheGame.UpdateIntro();
        assertTrue(ShowsMainView(activity));
    }

    @Test
    public void infoButtonOpensTheInfoPage()
    {
        ExampleActivity activity = Start(ExampleActivity.class);

        GameBase.TheGame.OnInfoButtonPressed();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the page is built by hand from the
        // captured intent. Its WebView is the content's first child.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web_view = (WebView)((android.view.ViewGroup)page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/infopage/index.html", shadowOf(web_view).getLastLoadedUrl());
    }

    @Test
    public void savedGameDataGoesToBothFilesAndIsReadFromTheSDCopyFirst() throws Exception
    {
        ExampleActivity activity = Start(ExampleActivity.class);
        activity.getApplicationInfo().targetSdkVersion = 34;    // a game built for a current platform
        byte[] data = { 1, 2, 3, 4 };

        // One write session stores the data twice: once in the app's private files and once under
        // the external android/data/<package>/files folder.
        assertTrue(GameBase.OpenGameDataFileForWrite("save.dat"));
        GameBase.GameDataFileWrite(data, 4);
        GameBase.CloseWriteGameDataFile();

        File sd_copy = new File(Environment.getExternalStorageDirectory(), "android/data/" + activity.getPackageName() + "/files/save.dat");
        assertArrayEquals(data, new FileInputStream(sd_copy).readAllBytes());
        assertArrayEquals(data, activity.openFileInput("save.dat").readAllBytes());

        // the SD copy is read first; without an SD card, the internal file
        java.nio.file.Files.write(sd_copy.toPath(), new byte[] { 9, 9 });
        // The buffer is bigger than either copy, so each read returns the file size: 2 for the
        // overwritten SD copy, then 4 for the internal copy.
        byte[] buffer = new byte[8];
        assertTrue(GameBase.OpenGameDataFileForRead("save.dat"));
        assertEquals(2, GameBase.GameDataFileRead(buffer, 8));
        GameBase.CloseReadGameDataFile();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(GameBase.OpenGameDataFileForRead("save.dat"));
        assertEquals(4, GameBase.GameDataFileRead(buffer, 8));
        GameBase.CloseReadGameDataFile();
        // After the first read the buffer begins 9, 9. The second read overwrites it with 1, 2, 3,
        // 4, so buffer[3] is 4 only if the internal file was read.
        assertEquals(4, buffer[3]);
    }

    @Test
    public void touchesKeysAndTheSoftKeyboardGoThroughTheGameView()
    {
        ExampleActivity activity = Start(ExampleActivity.class);
        GameView view = GameBase.TheGame.mGLView;

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // The recorded calls serve as the failure message, so a mismatch shows what the view
        // actually sent.
        assertTrue(EngineShadow.calls.toString(), EngineShadow.calls.contains("TouchEvent 0 0 12.0 34.0"));
        assertTrue(EngineShadow.calls.contains("KeyDown " + KeyEvent.KEYCODE_DPAD_LEFT));

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The static keyboard calls are checked through this activity's input method manager.
        GameBase.ShowKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        GameBase.HideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void motionControlsTurnTheAccelerometerAxesOnAPortraitDevice()
    {
        ExampleActivity activity = Start(ExampleActivity.class);
        SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        InputHandler.newInstance(activity, true);
        // Worked example: the sensor reports x=1, y=2, z=3 on a device that is portrait by
        // default, and the engine receives -2, 1, 3. So x becomes minus y, y becomes x, and z is
        // kept.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1f, 2f, 3f }).build());
        assertFalse(GameBase.TheGame.mDeviceInfo.mIsLandscapeByDefault);
        assertTrue(EngineShadow.calls.contains("AccelerometerEvent -2.0 1.0 3.0"));
    }

    @Test
    public void pauseResumeAndDestroyRunOnTheGame()
    {
        org.robolectric.android.controller.ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        GameView view = GameBase.TheGame.mGLView;
        // Set before the lifecycle steps so that resume is expected to take a wake lock and hold
        // it.
        GameBase.TheGame.mSettings.mKeepAwakeAlways = true;

        controller.pause();
        // Pause raises the static WaitForActivity flag, and resume lowers it again.
        assertTrue(GameBase.WaitForActivity);
        controller.resume();
        assertFalse(GameBase.WaitForActivity);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy();

        // The view was captured before destroy because TheGame is null afterwards. Destroy is also
        // expected to detach the view from its parent.
        assertNull(view.getParent());
        assertNull(GameBase.TheGame);
    }
}
