/*
 * Tests the sound layer against Robolectric's media shadows. On start, the audio entries of the
 * bundled WAD are extracted to the SD data directory. Music is picked from the SD copy, a raw
 * resource or a fallback track. The SoundPool player gives each file a slot, refuses to play while
 * the game waits for its activity, and clamps pitch. RatePool records rate changes so the clamped
 * values can be read back.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Config(shadows = { EngineShadow.Game.class, SoundTest.RatePool.class })
public class SoundTest extends GameTestBase
{
    @Implements(SoundPool.class)
    public static class RatePool extends ShadowSoundPool
    {
        /**
         * Static because Robolectric creates the shadow itself; the test clears it before use.
         */
        static final List<Float> sRates = new ArrayList<Float>();

        @Implementation
        protected void setRate(int stream_id, float rate)
        {
            sRates.add(rate);
        }
    }

    public static class SoundPoolGame extends ExampleGame
    {
        @Override
        protected void InitialiseGame()
        {
            // Installed before the base initialisation so that TheGame.mSoundPlayer is the
            // SoundPool player the test casts it to.
            mSoundPlayer = new SoundPlayerSoundPool(this);
            super.InitialiseGame();
        }
    }

    public static class SoundPoolActivity extends ExampleActivity
    {
        @Override
        protected GameBase NewGame()
        {
            return new SoundPoolGame();
        }
    }

    static File SDData(Activity activity, String name)
    {
        return new File(WadFileReader.GetSDDataDir(activity.getPackageName()), name);
    }

    @Test
    public void startExtractsTheWadsAudioToTheSDDataDirWithoutOverwriting() throws Exception
    {
        Activity activity = Start(ExampleActivity.class);

        // Decoded as ISO-8859-1 so every byte maps to one char and the track's non-ASCII bytes
        // compare exactly.
        assertEquals("\u00ff\u00fb\u0010\u00c4 track from the wad\n", new String(Files.readAllBytes(SDData(activity, "music/track.mp3").toPath()), "ISO-8859-1"));
        assertEquals("OggS shot from the wad\n", new String(Files.readAllBytes(SDData(activity, "sfx/shot.ogg").toPath())));
        // Only audio entries are extracted; the level file stays inside the WAD.
        assertFalse(SDData(activity, "levels/one.lvl").exists());

        Files.write(SDData(activity, "music/track.mp3").toPath(), new byte[] { 5 });
        // A new SoundPlayerBase runs the extraction again, and the one-byte file written just
        // before must survive it.
        new SoundPlayerBase(GameBase.TheGame);
        assertArrayEquals(new byte[] { 5 }, Files.readAllBytes(SDData(activity, "music/track.mp3").toPath()));
    }

    @Test
    public void musicComesFromTheSDCopyTheRawResourceOrTheFallbackTrack()
    {
        // Every data source gets a 1000 ms duration and no preparation delay, so the music player
        // can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Start(ExampleActivity.class);
        SoundPlayerBase sound = GameBase.TheGame.mSoundPlayer;
        DataSource raw_track = DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
                + activity.getResources().getIdentifier("boccherini_minuet", "raw", activity.getPackageName()));

        // Worked example: track.mp3 has an SD copy and plays from its file URI.
        // Boccherini-Minuet.mp3 maps to the raw resource yet keeps its given name. missing.mp3
        // falls back to that resource, and CurrentMusic becomes boccherini_minuet.mp3.
        sound.LoadMusic("music/track.mp3");
        assertEquals(DataSource.toDataSource(activity, Uri.fromFile(SDData(activity, "music/track.mp3"))), shadowOf(sound.MusicPlayer).getDataSource());
        sound.LoadMusic("Boccherini-Minuet.mp3");
        assertEquals(raw_track, shadowOf(sound.MusicPlayer).getDataSource());
        assertEquals("Boccherini-Minuet.mp3", sound.CurrentMusic);
        sound.LoadMusic("missing.mp3");
        assertEquals(raw_track, shadowOf(sound.MusicPlayer).getDataSource());
        assertEquals("boccherini_minuet.mp3", sound.CurrentMusic);

        sound.PlayMusic(1);
        assertTrue(sound.MusicPlayer.isPlaying());
        assertFalse(sound.MusicPlayer.isLooping());
        sound.SetMusicVolume(0.5f);
        // The volume shows up on the left channel of the shadow player.
        assertEquals(0.5f, shadowOf(sound.MusicPlayer).getLeftVolume(), 0f);

        // resuming reloads the current track and loops it
        MediaPlayer before = sound.MusicPlayer;
        GameBase.TheGame.OnResume();
        assertTrue(sound.MusicPlayer != before && sound.MusicPlayer.isPlaying() && sound.MusicPlayer.isLooping());
        sound.StopMusic();
        assertFalse(sound.MusicPlayer.isPlaying());
    }

    @Test
    public void soundEffectsKeepASlotPerFileAndPlayOnlyWhileNotWaiting()
    {
        Activity activity = Start(SoundPoolActivity.class);
        SoundPlayerSoundPool sound = (SoundPlayerSoundPool)GameBase.TheGame.mSoundPlayer;

        int shot = sound.LoadAudioFile("sfx/shot.ogg");
        // Loading a file again gives back its existing slot.
        assertEquals(shot, sound.LoadAudioFile("sfx/shot.ogg"));
        int boom = sound.LoadAudioFile("sfx/boom.ogg");
        assertTrue(boom != shot && sound.SoundLookup[boom] >= 0);

        // A positive stream id means the sample played, and the path shows it came from the
        // extracted SD copy.
        assertTrue(sound.PlayAudioSample(shot, 0) > 0);
        assertTrue(shadowOf(sound.GameSounds).wasPathPlayed(SDData(activity, "sfx/shot.ogg").getPath()));
        GameBase.WaitForActivity = true;
        assertEquals(-1, sound.PlayAudioSample(shot, 0));
        // WaitForActivity is static, so it is lowered again before the rest of the test.
        GameBase.WaitForActivity = false;

        RatePool.sRates.clear();
        sound.SetStreamPitchScale(1, 0.1f);
        sound.SetStreamPitchScale(1, 1.5f);
        sound.SetStreamPitchScale(1, 3f);
        // Worked example: 0.1 is raised to 0.5, 1.5 passes through, and 3 is cut to 2.0, so rates
        // are held within 0.5 to 2.0.
        assertEquals("[0.5, 1.5, 2.0]", RatePool.sRates.toString());

        java.util.Arrays.fill(sound.mFileNames, "sfx/other.ogg");
        // With every name slot holding another file, even the earlier-loaded boom.ogg is not found
        // and no slot is free, so loading returns -1.
        assertEquals(-1, sound.LoadAudioFile("sfx/boom.ogg"));

        sound.OnDestroy();
        assertNull(sound.GameSounds);
    }
}
