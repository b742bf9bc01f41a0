/*
 * Hosts the game inside an Android Activity. onCreate builds a game through the overridable
 * NewGame factory, runs its application-level initialisation and then starts it on this activity.
 * Every later lifecycle, dialog, activity-result and options-menu callback goes to the static
 * GameBase.TheGame rather than to the local instance.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/** The example game's Activity: it starts the game and hands the Android callbacks on to it. */
public class ExampleActivity extends Activity
{
    /**
     * Tests subclass the activity and override only this method to run a different GameBase
     * subclass under the same forwarding.
     */
    protected GameBase NewGame()
    {
        return new ExampleGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        GameBase game = NewGame();
        game.OnApplicationInit(getApplication());
        game.StartGame(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        GameBase.TheGame.OnPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        GameBase.TheGame.OnResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        GameBase.TheGame.OnDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return GameBase.TheGame.OnCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data)
    {
        GameBase.TheGame.onActivityResult(request_code, result_code, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        GameBase.TheGame.OnCreateOptionsMenu(menu);
        // Returning true lets Android show the menu once the game has filled it in.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return GameBase.TheGame.OnOptionsItemSelected(item);
    }
}
