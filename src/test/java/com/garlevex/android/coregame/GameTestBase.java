/*
 * Base for the game tests. It runs them under Robolectric with the engine shadows that record
 * native calls, resets that record and mounts external storage before each test, and offers
 * helpers to launch an activity and to spot the game view.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the example game with an SD card, the engine's calls recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EngineShadow.Game.class, EngineShadow.Input.class })
public abstract class GameTestBase
{
    @Before
    public void setUpEngineAndStorage()
    {
        // The record is static and shared, so clearing it keeps calls from earlier tests out of
        // the assertions.
        EngineShadow.calls.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static <T extends Activity> T Start(Class<T> activity_class)
    {
        return Robolectric.buildActivity(activity_class).setup().get();
    }

    static boolean ShowsMainView(Activity activity)
    {
        return ((android.view.ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GameView;
    }
}
