package com.dalrivo.melmera;

import com.dalrivo.melmera.Compute.MyApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Test support: the program's MyApp in a new temporary application folder, with a new archive,
 * as Melmera does it; and WAV files for the audio plug-in.
 * Each test class runs in a JVM of its own (see the surefire settings), so MyApp starts clean.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Points the application folder at a new temporary folder, initialises MyApp there
	 * and creates the archive "test.h2.db" in it, as the current one.
	 * @return the application folder
	 */
	public static File newArchive() throws Exception {
		File dir = Files.createTempDirectory("melmera").toFile();
		System.setProperty("user.dir", dir.getPath());
		MyApp.getInstance().init(true);
		MyApp.getInstance().createArchive(new File(dir, "test.h2.db"));
		return dir;
	}

	/**
	 * Writes a WAV file of silence.
	 * @return the file written
	 */
	public static File wav(File dir, String name, float rate, int bits, int channels, float seconds) throws Exception {
		AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
		int frames = (int) (rate * seconds);
		byte[] data = new byte[frames * format.getFrameSize()];
		Arrays.fill(data, (byte) (bits > 8 ? 0 : 128));
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}
}
