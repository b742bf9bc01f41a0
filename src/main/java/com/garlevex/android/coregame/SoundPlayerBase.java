/*
 * Plays background music through a single MediaPlayer and declares sound-effect methods that do
 * nothing here and are overridden in SoundPlayerSoundPool. Construction first copies mp3 (and ogg)
 * entries out of wad assets in the APK into the external data folder, so LoadMusic can find them
 * there before falling back to raw resources. MusicPlayer and CurrentMusic are the shared state:
 * LoadMusic sets both, PlayMusic and SetMusicVolume act on the player, and the OnPause, OnResume
 * and OnDestroy lifecycle hooks pause, rebuild or release it.
 */
package com.garlevex.android.coregame;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class SoundPlayerBase
{
	/**
	 * Supplies the activity used for context, resources, assets and the package name.
	 */
	GameBase mGame;

	/**
	 * Applied to both stereo channels; a value changed while no player exists is still used by the
	 * next PlayMusic.
	 */
	public float MusicVolume;
	
	/**
	 * Path of the last requested track, kept so OnResume can reload it.
	 */
	String CurrentMusic;
	MediaPlayer MusicPlayer;

	SoundPlayerBase(GameBase game)
	{
		MusicVolume = 1.0f;
		CurrentMusic = null;
		MusicPlayer = null;
		
		mGame = game;
		
		ExtractAudioToLocalStorage(true);	
	}
	
	/**
	 * Returns -1 as "no slot" in the base player.
	 */
	public int LoadAudioFile(String file_name)
	{
		return -1;
	}
	
	public void LoadAudioFile(String file_name, int sample_id)
	{
		
	}
	
	public int PlayAudioSample(int sample_id, int looping)
	{
		return -1;
	}
	public void StopAudioSample(int sample_id, int stream_id)
	{
	}
	public void SetSFXVolume(float new_volume)
	{
	}
	public void SetStreamPitchScale(int stream_id, float pitch_scale)
	{
	}
	public void SetStreamVolume(int stream_id, float volume)
	{			
	}
	
	/**
	 * Pausing keeps the player and CurrentMusic, but OnResume replaces the player, so the track
	 * restarts from its beginning.
	 */
	void OnPause()
	{
		//music
		if (MusicPlayer != null)
		{
			if (MusicPlayer.isPlaying())
			{
				MusicPlayer.pause();
			}
		}
	}
	void OnResume()
	{
		// CurrentMusic survives OnPause but is cleared by StopMusic and OnDestroy. Resume rebuilds
		// the player from the path and plays it looping, since -1 is not 1.
		if (CurrentMusic != null)
		{
			LoadMusic(CurrentMusic);
			PlayMusic(-1);
		}
	}
	void OnDestroy()
	{
		//music
		if (MusicPlayer != null)
		{
			try
			{
				// Stop throws IllegalStateException in some player states; catching it lets
				// release and the null reset still run.
				MusicPlayer.stop();
			}
			catch(IllegalStateException e)
			{
				Log.e(GameBase.TAG, "Mediaplayer can't be stopped - " + e.toString());		
			}
			MusicPlayer.release();
			MusicPlayer = null;
		}		
		CurrentMusic = null;
	}
		
	
	/**
	 * Records the path before loading, so OnResume retries it even if this load finds nothing; the
	 * fallback call below overwrites it with the fallback name.
	 */
	public void LoadMusic(String path)
	{
		CurrentMusic = path;
		
		int resource_id;
		if (MusicPlayer != null)
		{
			// The old player is released before a new one is made, so at most one MediaPlayer is
			// held.
			MusicPlayer.stop();
			MusicPlayer.release();
			MusicPlayer = null;
		}
		if (MusicPlayer == null)
		{
			// A file already extracted into the external data folder takes precedence over a
			// bundled raw resource.
			File sd_music_file = new File(WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()), path);
			if (sd_music_file.exists())
			{
				MusicPlayer = MediaPlayer.create(mGame.mGameActivity, Uri.fromFile(sd_music_file));
			}
			else
			{
				Resources res = mGame.mGameActivity.getResources();
				Log.w("music", "LoadMusic  looking for " + path.substring(0, path.length() - 4).replace('-', '_').toLowerCase());
				// Builds the raw resource name by dropping the last four characters and mapping
				// '-' to '_' in lower case, e.g. "Title-Theme.mp3" becomes "title_theme";
				// getIdentifier returns 0 when no such resource exists.
				resource_id = res.getIdentifier(path.substring(0, path.length() - 4).replace('-', '_').toLowerCase(), "raw", mGame.mGameActivity.getPackageName());
				if (resource_id != 0)
				{  		
					MusicPlayer = MediaPlayer.create(mGame.mGameActivity, resource_id);
				}
				else
				{
					Log.e("MINISQUADRON", "can't  find music resource");
					
					LoadMusic("boccherini_minuet.mp3");
				}
			}
		}
	}
	
	/**
	 * A num_loops of 1 plays once; any other value loops forever. Does nothing when no player was
	 * created.
	 */
	public void PlayMusic(int num_loops)
	{
		if (MusicPlayer != null)
		{
			try
			{
				Log.d(GameBase.TAG, "Play music " + String.valueOf(num_loops) + " volume" + String.valueOf(MusicVolume));
				MusicPlayer.setLooping(num_loops != 1);
				MusicPlayer.setVolume(MusicVolume, MusicVolume);
				MusicPlayer.start();
			}
			catch(IllegalStateException e)
			{
				Log.e("Minisquadron", "can't start music");
			}
		}		
	}
	public void StopMusic()
	{
		// A stopped track is not played again on resume.
		CurrentMusic = null;
        if (MusicPlayer != null)
        {
			try
			{
				// The player is only stopped, not released; the next LoadMusic or OnDestroy
				// releases it.
				if (MusicPlayer.isPlaying())
				{
					MusicPlayer.stop();
				}
			}
			catch(IllegalStateException e)
			{
				Log.e("Minisquadron", "can't stop music");
			}
        }     	   						            	
	}
	public void SetMusicVolume(float new_volume)
	{		
        //If the volume is the same don't set it again
        float volume_change = MusicVolume - new_volume;
        // Differences under 0.0001 count as no change, e.g. 0.5 to 0.50005 is skipped.
        if(!(Math.abs(volume_change) < 0.0001))
        {
            MusicVolume = new_volume;
            
            if (MusicPlayer != null)
            {
            	try
            	{
            		MusicPlayer.setVolume(MusicVolume, MusicVolume);
            	}
            	catch(IllegalStateException e)
            	{
            		Log.e(GameBase.TAG, "Can't set music volume " + e.toString());
            	}
            }
        }			
	}
	
	
	
	/**
	 * Walks the APK assets through mGame.ProcessAssets, passing the native root directory with its
	 * last character removed. For each .wad asset it extracts mp3 files, and ogg files when
	 * extract_sfx is set, without overwriting existing copies.
	 */
	void ExtractAudioToLocalStorage(boolean extract_sfx)
	{
		mGame.ProcessAssets(mGame.mGameActivity.getAssets(), mGame.mSettings.mNativeRootDirectory.substring(0, mGame.mSettings.mNativeRootDirectory.length() - 1), 
		new GameBase.ProcessAssetsListener()
		{
			public void OnAssetFound(String asset_name, long offset, long size, boolean compressed)
			{
				if (asset_name.endsWith(".mp3"))
				{
					Log.w(GameBase.TAG, "Found mp3 in assets but extrqct from apk not yet implemented");
					return;
				}
								
				if (asset_name.endsWith(".wad"))
				{
					try
					{
						// The wad is read straight from the APK file at the asset's offset and
						// size, so the APK path is needed.
						ApplicationInfo appinfo = mGame.mGameActivity.getPackageManager().getApplicationInfo(mGame.mGameActivity.getPackageName(), 0);

						File apk_file = new File(appinfo.sourceDir);

						WadFileReader wad_file = new WadFileReader(apk_file, (int)offset, (int)size);

						wad_file.ExtractFilesOfType("mp3", WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()).getPath(), false);
						if (extract_sfx)
						{
							wad_file.ExtractFilesOfType("ogg", WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()).getPath(), false);
						}						
					}
					catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
}
