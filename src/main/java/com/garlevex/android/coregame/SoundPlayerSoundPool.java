/*
 * Plays sound effects through a SoundPool with 60 slots, while music still goes through the
 * inherited MediaPlayer code. A slot index is the sample_id callers keep: mFileNames maps slots to
 * file names so a repeated name returns its existing slot, and SoundLookup maps slots to SoundPool
 * sound IDs. Samples load from the external data folder when extracted there, otherwise from the
 * "resources/" asset folder. Streams started by PlayAudioSample are then controlled by stream ID
 * for stopping, volume and rate.
 */
package com.garlevex.android.coregame;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SoundPlayerSoundPool extends SoundPlayerBase
{
	public float SFXVolume;
	/**
	 * SoundPool sound ID per slot, or SLOT_FREE while nothing has loaded into it.
	 */
	public int[] SoundLookup;
    public String[] mFileNames; 
	public int[] mPausedSounds;
	
	private final int SLOT_FREE = -2;
	/**
	 * Returned as the sample ID when every slot already has a name.
	 */
	private final int SLOT_ALLOCATED = -1;
	
	public SoundPool GameSounds;		
	
	SoundPlayerSoundPool(GameBase game)
	{
		super(game);
		
		SFXVolume = 1.0f;
		SoundLookup = new int[60];
		mFileNames = new String[60];
		mPausedSounds = new int[64];
		
		// Up to 12 simultaneous streams on the music audio stream.
		GameSounds = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < SoundLookup.length; i++)
		{
			SoundLookup[i] = SLOT_FREE;
		}		
	}

	/**
	 * Linear search by exact name, so asking twice for the same file gives the same slot.
	 */
	public int LoadAudioFile(String file_name)
	{
		//check if this filename has already been used to get a slot
		for (int i = 0; i < mFileNames.length; i++)
		{
			if (mFileNames[i] != null)
			{
				if (mFileNames[i].equals(file_name))
				{
					return i;
				}
			}
		}

		int sample_id = AllocateAudioFile(file_name);
		if (sample_id != SLOT_ALLOCATED)
			LoadAudioFile(file_name, sample_id);
		
		return sample_id;		
	}
	
	/**
	 * Takes the first unnamed slot. The name is stored before loading, so a failed load still
	 * holds the slot with SoundLookup left at SLOT_FREE, and PlayAudioSample then returns -1 for
	 * it.
	 */
	public int AllocateAudioFile(String file_name)
	{
		for (int i = 0; i < SoundLookup.length; i++)
		{
			if (mFileNames[i] == null)
			{
				mFileNames[i] = file_name;

				// Load the file now
				LoadAudioFile(file_name, i);
				return i;
			}
		}

		return SLOT_ALLOCATED;		
	}
	
	public void LoadAudioFile(String file_name, int sample_id)
	{
		AssetManager assets = mGame.mGameActivity.getAssets();

		File sd_music_file = new File(WadFileReader.GetSDDataDir(mGame.mGameActivity.getPackageName()), file_name);
		
		// An extracted copy in the external data folder is preferred over the packaged asset.
		if (sd_music_file.exists())
		{
			SoundLookup[sample_id] = GameSounds.load(sd_music_file.getPath(), 1);	
			
			Log.w("audio", "slot  " + sample_id + " [" + SoundLookup[sample_id] + "]used for audio file " +  sd_music_file.getPath());
		}
		else
		{
			try
			{
				AssetFileDescriptor fd = assets.openFd("resources/" + file_name);
				SoundLookup[sample_id] = GameSounds.load(fd, 1);	

				Log.w("audio", "slot  " + sample_id + " [" + SoundLookup[sample_id] + "]used for audio file resources/" + file_name);

				fd.close();
			}
			catch (IOException e)
			{
				// On a missing asset the slot's SoundLookup entry keeps its earlier value.
				Log.e("MINISQUADRON", e.getMessage());
			}
		}
	}
	
	public int PlayAudioSample(int sample_id, int looping)
	{
		int stream_id = -1;
		// Returns -1 while GameBase.WaitForActivity is set or the slot has no sound ID; SoundPool
		// treats looping 0 as play once and -1 as loop forever.
		if (!GameBase.WaitForActivity && SoundLookup[sample_id] >= 0)
		{
			stream_id = GameSounds.play(SoundLookup[sample_id], SFXVolume, SFXVolume, 1, looping, 1.0f);	
		}
				
		return stream_id;
	}
	public void StopAudioSample(int sample_id, int stream_id)
	{
		if (SoundLookup[sample_id] >= 0)
		{
			GameSounds.stop(stream_id);
		}
	}

	public void SetSFXVolume(float new_volume)
	{
		// Affects only streams started later; running streams change through SetStreamVolume.
		SFXVolume = new_volume;
	}
	public void SetStreamPitchScale(int stream_id, float pitch_scale)
	{
		// Clamp the playback rate to the range 0.5 - 2.0
		float final_val = Math.max(0.5f, Math.min(pitch_scale, 2f));
		// For example 3.0 becomes 2.0 and 0.2 becomes 0.5.
		GameSounds.setRate(stream_id, final_val);
	}
	public void SetStreamVolume(int stream_id, float volume)
	{		
		GameSounds.setVolume(stream_id, volume, volume);
	}
	
	
	void OnPause()
	{
		super.OnPause();
	}
	void OnResume()
	{
		super.OnResume();
	}
	void OnDestroy()
	{
		super.OnDestroy();		
		// Nulled after release so a second OnDestroy does not release it again.
		if (GameSounds != null)
		{
			GameSounds.release();
			GameSounds = null;
		}
	}
}
