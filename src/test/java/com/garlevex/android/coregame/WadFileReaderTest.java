/*
 * Tests WadFileReader directly on the bundled audio.wad and on hand-built files. It covers listing
 * entries from the SD data directory, extracting one entry from a WAD embedded at an offset inside
 * a larger file, extracting every entry of a type with overwrite, and keeping extracted names
 * inside the output folder.
 */
package com.garlevex.android.coregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WadFileReaderTest
{
    static final File WAD = new File("src/test/assets/resources/audio.wad");
    File mDir;

    @Before
    public void setUp() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mDir = Files.createTempDirectory("wad").toFile();
    }

    @Test
    public void readFromTheSDCardListsEveryEntryAndFailsForAMissingFile() throws Exception
    {
        Files.copy(WAD.toPath(), new File(WadFileReader.GetSDDataDir("com.example"), "audio.wad").toPath());
        final List<String> names = new ArrayList<String>();

        assertTrue(WadFileReader.ReadWADFileFromSDCard("audio.wad", "com.example", (name, offset, length, raw_length, flags) -> names.add(name + " " + length)));
        // Names keep their backslash separators and length is the entry size; the three entries
        // come in WAD order.
        assertEquals("[music\\track.mp3 24, sfx\\shot.ogg 23, levels\\one.lvl 11]", names.toString());
        // A missing WAD file makes the read return false.
        assertFalse(WadFileReader.ReadWADFileFromSDCard("missing.wad", "com.example", null));
    }

    @Test
    public void extractsOneEntryOfAWadInsideALargerFile() throws Exception
    {
        File larger = new File(mDir, "larger.bin");
        byte[] wad = Files.readAllBytes(WAD.toPath());
        // Seven filler bytes precede the WAD, and the reader is given that offset and the WAD's
        // length.
        byte[] bytes = new byte[7 + wad.length];
        System.arraycopy(wad, 0, bytes, 7, wad.length);
        Files.write(larger.toPath(), bytes);

        File shot = new File(mDir, "shot.ogg");
        new WadFileReader(larger, 7, wad.length).ExtractFile("sfx\\shot.ogg", shot.getPath());
        assertEquals("OggS shot from the wad\n", new String(Files.readAllBytes(shot.toPath())));
    }

    @Test
    public void extractingByTypeWithOverwriteReplacesExistingFiles() throws Exception
    {
        File track = new File(mDir, "music/track.mp3");
        track.getParentFile().mkdirs();
        Files.write(track.toPath(), new byte[] { 5 });

        new WadFileReader(WAD).ExtractFilesOfType("mp3", mDir.getPath(), true);
        // The one-byte track is replaced by the 24-byte entry, while the ogg entry is skipped by
        // type.
        assertEquals(24, track.length());
        assertFalse(new File(mDir, "sfx/shot.ogg").exists());
    }

    @Test
    public void extractingByTypeWritesNothingOutsideTheOutputFolder() throws Exception
    {
        byte[] name = "..\\up.mp3".getBytes();
        // A minimal one-entry WAD in little-endian: three header ints, the name length and the
        // 9-byte name, then four entry ints, then three data bytes. That makes 12 + 4 + 9 + 16 + 3
        // = 44 bytes in all, so capacity - 3 = 41 is where the data starts.
        ByteBuffer wad = ByteBuffer.allocate(12 + 4 + name.length + 16 + 3).order(ByteOrder.LITTLE_ENDIAN);
        wad.putInt(1).putInt(0).putInt(1).putInt(name.length).put(name).putInt(wad.capacity() - 3).putInt(3).putInt(3).putInt(0).put(new byte[] { 1, 2, 3 });
        File file = new File(mDir, "up.wad");
        Files.write(file.toPath(), wad.array());

        new WadFileReader(file).ExtractFilesOfType("mp3", new File(mDir, "out").getPath(), true);
        // The .. in the entry name must not place up.mp3 beside the output folder.
        assertFalse(new File(mDir, "up.mp3").exists());
    }
}
