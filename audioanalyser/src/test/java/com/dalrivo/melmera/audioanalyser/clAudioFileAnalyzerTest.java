/*
 * Tests the audio plug-in as the program loads it through ServiceLoader, on silent WAV files that
 * each test writes into a temporary directory with wav and then reads back through getFileInfo or
 * plays. The playback tests add a listener and wait on a latch for STOP, and playToItsEnd reuses
 * that pattern. within5s then polls for effects that may only settle after STOP, such as the
 * JavaFX player being disposed or Java Sound source lines being released.
 */
package com.dalrivo.melmera.audioanalyser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dalrivo.melmera.Compute.analyzers.PlayerStatus;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.analyzers.itFileInfo;
import com.dalrivo.melmera.Compute.analyzers.itFilePlayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of the audio plug-in as the program finds it (through {@link ServiceLoader}),
 * on WAV files written by each test.
 */
class clAudioFileAnalyzerTest {

	/**
	 * JUnit fills this with a temporary directory, so file names given to wav only have to differ
	 * within one test.
	 */
	@TempDir
	File dir;

	/**
	 * @return the audio plug-in registered for {@link ServiceLoader}
	 */
	private static itFileAnalyser analyser() {
		// Several analysers may be registered; only the one that is a clAudioFileAnalyzer is
		// returned.
		for (itFileAnalyser a : ServiceLoader.load(itFileAnalyser.class))
			if (a instanceof clAudioFileAnalyzer)
				return a;
		// fail throws, so this return never completes normally; it only satisfies the method's
		// return type.
		return fail("audio plug-in not found by ServiceLoader");
	}

	/**
	 * Writes a WAV file of silence (PCM, signed above 8 bits, unsigned at 8 bits).
	 * @return the file written
	 */
	private File wav(String name, float rate, int bits, int channels, float seconds) throws IOException {
		// Samples are signed only above 8 bits, since 8-bit WAV samples are unsigned, and they are
		// little-endian as WAV stores them.
		AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
		// A frame is one sample for every channel: 44100 Hz for 1 second gives 44100 frames.
		int frames = (int) (rate * seconds);
		// The frame size is channels times bytes per sample, so 16-bit stereo gives 4 bytes and 1
		// second gives 176400 bytes.
		byte[] data = new byte[frames * format.getFrameSize()];
		// Silence is the middle value: 0 for signed samples, and 128 (bit pattern 0x80) for
		// unsigned 8-bit ones.
		Arrays.fill(data, (byte) (bits > 8 ? 0 : 128));
		File file = new File(dir, name);
		// The stream length is given in frames, so the header that is written matches the data.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	@Test
	void getFileInfoGivesFormatAndDurationOfWavFiles() throws IOException {
		// 44100 Hz, 16-bit, stereo, lasting 1 second; the duration may differ by up to 0.01
		// second.
		itFileInfo stereo = analyser().getFileInfo(wav("stereo.wav", 44100f, 16, 2, 1f));
		assertEquals(44100f, stereo.getSampleRate());
		assertEquals(16, stereo.getSizeInBits());
		assertEquals(2, stereo.getChannels());
		assertEquals(1f, stereo.getDuration(), 0.01f);

		// 8-bit unsigned mono with a fractional duration of half a second.
		itFileInfo mono = analyser().getFileInfo(wav("mono.wav", 8000f, 8, 1, 0.5f));
		assertEquals(8000f, mono.getSampleRate());
		assertEquals(8, mono.getSizeInBits());
		assertEquals(1, mono.getChannels());
		assertEquals(0.5f, mono.getDuration(), 0.01f);
	}

	@Test
	void getFileInfoOfNonAudioFileHasNoFormat() throws IOException {
		File text = new File(dir, "text.wav");
		// The .wav name is kept but the content is text, so every value is expected to be -1
		// whatever the extension says.
		Files.writeString(text.toPath(), "not a sound at all, only some words to fill a file");
		itFileInfo info = analyser().getFileInfo(text);
		assertEquals(-1f, info.getSampleRate());
		assertEquals(-1, info.getSizeInBits());
		assertEquals(-1, info.getChannels());
		assertEquals(-1f, info.getDuration());
	}

	@Test
	void getExtentionsHoldsWavFlacMp3Ogg() {
		// containsAll allows other extensions as well; only these four are required.
		assertTrue(Arrays.asList(analyser().getExtentions()).containsAll(List.of("wav", "flac", "mp3", "ogg")));
	}

	@Test
	void filePlayerPlaysWavToItsEndAndReportsStatusChanges() throws Exception {
		itFilePlayer player = analyser().getFilePlayer(wav("tone.wav", 8000f, 8, 1, 0.5f));
		// The listener may be called on another thread, hence a concurrent list.
		List<PlayerStatus> changes = new CopyOnWriteArrayList<>();
		CountDownLatch stopped = new CountDownLatch(1);
		player.addLineListener(e -> {
			changes.add(e.getType());
			if (e.getType() == PlayerStatus.STOP)
				stopped.countDown();
		});
		player.play();
		// The wait is bounded, so a player that never stops fails the test instead of hanging it,
		// and the message lists the events seen.
		assertTrue(stopped.await(10, TimeUnit.SECONDS), "no STOP, only " + changes);
		assertTrue(changes.contains(PlayerStatus.PLAY), "no PLAY in " + changes);
		player.close();
	}

	@Test
	void listenerOfOnePlayerHearsNothingOfAnother() throws Exception {
		itFilePlayer one = analyser().getFilePlayer(wav("one.wav", 8000f, 8, 1, 0.5f));
		itFilePlayer other = analyser().getFilePlayer(wav("other.wav", 8000f, 8, 1, 0.5f));
		List<PlayerStatus> heard = new CopyOnWriteArrayList<>();
		one.addLineListener(e -> heard.add(e.getType()));
		// Only the other player plays, so any event reaching one's listener would show that
		// listeners are shared between players.
		playToItsEnd(other);
		assertEquals(List.of(), heard);
		other.close();
	}

	@Test
	void closeAfterTheEndOfTheMediaDisposesThePlayer() throws Exception {
		// The cast inside fxPlayedToItsEnd fails unless getFilePlayer returns the JavaFX player.
		AudioFilePlayerJavaFx player = fxPlayedToItsEnd("end.wav", 0.5f);
		player.close();
		// Disposal can finish after close returns, so the status is polled.
		assertTrue(within5s(() -> player.player.getStatus() == MediaPlayer.Status.DISPOSED));
	}

	@Test
	void javaSoundPlayerReleasesItsLineAtTheEnd() throws Exception {
		// The Java Sound player is built directly, bypassing whichever player the analyser would
		// choose.
		playToItsEnd(new AudioFilePlayerNoJavaFx(wav("line.wav", 8000f, 16, 1, 0.2f)));
		// Passes only when every mixer of the system ends with no open source line.
		assertTrue(within5s(() -> Arrays.stream(AudioSystem.getMixerInfo()).allMatch(i -> AudioSystem.getMixer(i).getSourceLines().length == 0)));
	}

	/** Plays the file and returns once the player reports STOP */
	private static void playToItsEnd(itFilePlayer player) throws Exception {
		CountDownLatch stopped = new CountDownLatch(1);
		// The listener is added before play, so a STOP that comes quickly cannot be missed.
		player.addLineListener(e -> {
			if (e.getType() == PlayerStatus.STOP)
				stopped.countDown();
		});
		player.play();
		assertTrue(stopped.await(10, TimeUnit.SECONDS), "no STOP");
	}

	/** @return the JavaFX player of a WAV file of silence that lasts the seconds given, played to its end */
	private AudioFilePlayerJavaFx fxPlayedToItsEnd(String name, float seconds) throws Exception {
		AudioFilePlayerJavaFx player = (AudioFilePlayerJavaFx) analyser().getFilePlayer(wav(name, 8000f, 8, 1, seconds));
		playToItsEnd(player);
		return player;
	}

	/** @return whether the condition holds, waiting for it 5 seconds at the most */
	private static boolean within5s(BooleanSupplier condition) throws InterruptedException {
		// 50 checks 100 ms apart give about 5 seconds; the result is one last check after the
		// loop.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		return condition.getAsBoolean();
	}
}
