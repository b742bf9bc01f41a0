/*
 * Reads the directory of a little-endian "wad" archive held in a whole file or in a region of one,
 * such as an asset inside an APK. ReadWADFile parses a header (version, max offset, entry count)
 * and then one record per entry (name length, name bytes, offset, original length, raw length,
 * flags), passing each to a listener. ExtractFile and ExtractFilesOfType use that walk to copy
 * raw_length bytes of matching entries out to disk. Entry offsets are relative to mOffset, the
 * start of the archive within the file.
 */
package com.garlevex.android.coregame;

import android.os.Environment;
import android.util.Log;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WadFileReader {
	/**
	 * Called once per directory entry, in the order stored.
	 */
	public interface WadFileReaderListener {
		void OnReadWadEntry(String name, int offset, int original_length,
				int raw_length, int flags);
	}

	public static String TAG = "WadFileReader";
	File mWadFile;
	/**
	 * Byte position where the archive begins inside mWadFile; added to every entry offset.
	 */
	int mOffset;
	int mSize;

	public WadFileReader(final File file) {
		mWadFile = file;
		mOffset = 0;
		mSize = 0; // 0 = all
	}

	public WadFileReader(final File file, final int offset, final int size) {
		mWadFile = file;
		mOffset = offset;
		mSize = size;
	}

	/**
	 * Returns external storage plus "android/data/<package>/files/", creating the folders on each
	 * call.
	 */
	public static File GetSDDataDir(final String package_name) {
		final File sd_card = Environment.getExternalStorageDirectory();
		final String data_dir_rel_path = "android/data/"
				+ package_name + "/files/";
		final File data_dir = new File(sd_card, data_dir_rel_path);

		data_dir.mkdirs();

		return data_dir;
	}

	/**
	 * Reads an archive in the external data folder from its first byte.
	 */
	static boolean ReadWADFileFromSDCard(final String file_name,
			final String package_name, final WadFileReaderListener listener) {
		final File file_to_read = new File(GetSDDataDir(package_name),
				file_name);
		final WadFileReader reader = new WadFileReader(file_to_read);

		return reader.ReadWADFile(listener);
	}

	/**
	 * Returns true once every entry has been passed to the listener, and false if the file cannot
	 * be opened or a read fails.
	 */
	boolean ReadWADFile(final WadFileReaderListener listener) {
		try {
			final LittleEndianDataInputStream data_stream = new LittleEndianDataInputStream(
					new FileInputStream(mWadFile));
			try {
				data_stream.skip(mOffset);

				// Read in the general wad header
				final int wad_version = data_stream.readInt();
				// Version and max offset are read only to move past them to the entry count.
				final int max_wad_offset = data_stream.readInt();

				final int num_entries = data_stream.readInt();
				for (int i = 0; i < num_entries; i++) {
					// Read a string specifying the path
					final int str_length = data_stream.readInt();
					final byte[] charbuf = new byte[str_length];
					data_stream.read(charbuf);

					final int file_offset = data_stream.readInt();
					final int file_length = data_stream.readInt();
					final int file_raw_length = data_stream.readInt();
					final int flags = data_stream.readInt();

					// Callback
					if (listener != null) {
						// Name bytes are decoded with the platform default charset.
						listener.OnReadWadEntry(new String(charbuf),
								file_offset, file_length, file_raw_length,
								flags);
					}
				}

				data_stream.close();
			} catch (final IOException e) {
				Close(data_stream);
				return false;
			}
		} catch (final FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Ignores null and swallows close errors, so it can run in error paths.
	 */
	static void Close(final Closeable stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (final IOException e) {
		}
	}

	/**
	 * Writes every entry whose name equals file_name to output_path, replacing its contents; the
	 * whole directory is reread on each call.
	 */
	public void ExtractFile(final String file_name, final String output_path) {
		ReadWADFile(new WadFileReaderListener() {
			public void OnReadWadEntry(final String name, final int offset,
					final int original_length, final int raw_length,
					final int flags) {
				if (name.equals(file_name)) {
					final File output_file = new File(output_path);
					FileOutputStream file_out_stream = null;

					try {
						output_file.createNewFile();
						if (!output_file.exists())
							Log.w("WadReader",
									"Can't create output file on SD card: "
											+ output_path);

						file_out_stream = new FileOutputStream(output_file);
					} catch (final IOException e1) {
						e1.printStackTrace();
					}

					if (file_out_stream != null) {
						FileInputStream in_stream = null;
						try {
							final byte[] file_buffer = new byte[1024];
							in_stream = new FileInputStream(
									mWadFile);
							// For an archive at byte 5000 of the file and an entry offset of 200,
							// copying starts at byte 5200.
							in_stream.skip(mOffset + offset);

							// Copies in chunks of at most 1024 bytes, e.g. 2500 bytes as 1024,
							// 1024 and 452.
							int bytes_remaining = raw_length;
							do {
								final int result = in_stream
										.read(file_buffer, 0,
												Math.min(bytes_remaining,
														file_buffer.length));
								if (result < 0)
									throw new EOFException();	// the wad is shorter than the entry
								file_out_stream.write(file_buffer, 0, result);
								bytes_remaining -= result;
							} while (bytes_remaining > 0);

							file_out_stream.close();
							in_stream.close();
						} catch (final IOException e1) {
							e1.printStackTrace();
							Close(file_out_stream);
							Close(in_stream);
						}
					}
				}
			}
		});

	}

	/**
	 * Matches by name suffix, so "mp3" picks "music\\title.mp3" and also any name ending in those
	 * letters.
	 */
	public void ExtractFilesOfType(final String file_extension,
			final String output_parent_path, final boolean overwrite) {
		ReadWADFile(new WadFileReaderListener() {
			public void OnReadWadEntry(final String name, final int offset,
					final int original_length, final int raw_length,
					final int flags) {
				if (name.endsWith(file_extension)) {
					// Replace dos path separators in the path_name
					final String fixed_name = name.replace('\\',
							File.separatorChar);

					final File file_to_extract = new File(fixed_name);
					final File output_dir = new File(output_parent_path);

					// Create the directories if they don't exist
					output_dir.mkdirs();

					final File output_file = new File(output_parent_path,
							file_to_extract.getPath());
					// A name that climbs out of the output folder, such as "..\\x.mp3", is skipped.
					try {
						// Appending the separator keeps a sibling folder whose name merely starts
						// with the output folder's name from passing.
						if (!output_file.getCanonicalPath().startsWith(
								output_dir.getCanonicalPath() + File.separator))
							return;
					} catch (final IOException e) {
						return;
					}
					// With overwrite false, as ExtractAudioToLocalStorage passes, files extracted
					// on an earlier run are left untouched.
					if (overwrite || !output_file.exists())
					{
						// Entry names may contain subfolders, which must exist before the file is
						// created.
						output_file.getParentFile().mkdirs();
						FileOutputStream file_out_stream = null;

						try {
							output_file.createNewFile();
							if (!output_file.exists())
								Log.w("WadReader",
										"Can't create output file on SD card: "
												+ output_file.getPath());

							file_out_stream = new FileOutputStream(output_file);
						} catch (final IOException e1) {
							e1.printStackTrace();
						}

						if (file_out_stream != null) {
							FileInputStream in_stream = null;
							try {
								Log.d(TAG, "Extracting file " + fixed_name + " to " + output_file.getPath());
	
								final byte[] file_buffer = new byte[1024];
								in_stream = new FileInputStream(
										mWadFile);
								in_stream.skip(mOffset + offset);

								int bytes_remaining = raw_length;
								do {
									final int result = in_stream
											.read(file_buffer, 0,
													Math.min(bytes_remaining,
															file_buffer.length));
									if (result < 0)
										throw new EOFException();	// the wad is shorter than the entry
									file_out_stream.write(file_buffer, 0,
											result);
									bytes_remaining -= result;
								} while (bytes_remaining > 0);

								file_out_stream.close();
								in_stream.close();
							} catch (final IOException e1) {
								e1.printStackTrace();
								Close(file_out_stream);
								Close(in_stream);
							}
						}
					}
				}				
			}
		});

	}
}
