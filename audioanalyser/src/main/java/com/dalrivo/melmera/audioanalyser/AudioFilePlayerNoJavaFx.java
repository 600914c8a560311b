/*
 * Plays a file through javax.sound.sampled. play opens a SourceDataLine in the format chosen by an
 * AudioFormatAnalyser, then run, on a new thread, copies the analyser's stream to the line in
 * 1024-byte chunks and fires a PROGRESS event per chunk. Line events come back through update as
 * OPEN, PLAY, STOP and CLOSE. stop clears the shared playing flag and waits for that thread to
 * finish.
 */
package com.dalrivo.melmera.audioanalyser;

import com.dalrivo.melmera.Compute.analyzers.NotPlayableFileException;
import com.dalrivo.melmera.Compute.analyzers.PlayerEvent;
import com.dalrivo.melmera.Compute.analyzers.PlayerStatus;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Lecture d'un fichier via javax.sound.sampled
 */
public class AudioFilePlayerNoJavaFx
  extends AbstractAudioFilePlayer
  implements Runnable, LineListener {


  /**
   * Both playingThread and playing are static, so they are shared by every instance of this
   * player.
   */
  private static Thread playingThread = null;
  private SourceDataLine line = null ;
  private static boolean playing;

  private final AudioFormatAnalyser analyzer ;

  public AudioFilePlayerNoJavaFx(File f) {
    super(f) ;
    analyzer = new AudioFormatAnalyser(f);
  }

  private PlayerStatus status = PlayerStatus.NOTAVAILABLE  ;

  protected static final Logger logger = Logger.getLogger(AudioFilePlayerNoJavaFx.class);


  static List<String> getSupportedTypes() {
    return Collections.emptyList() ;
  }

  @Override
  public boolean isPlaySupported() {
    return analyzer.playable;
  }


  @Override
  public void play() throws NotPlayableFileException {
    if (SwingUtilities.isEventDispatchThread()) {
      logger.warn("clAudioFilePlayer::play in EDT !!");
    }
    logger.debug("itFilePlayer: in play() ("+file.getName()+")");
    if (!analyzer.playable) {
      throw new NotPlayableFileException(analyzer.formatException);
    }

    DataLine.Info datalineInfo = new DataLine.Info(SourceDataLine.class, analyzer.playingformat);
    try {
      // The system line is tried first; only if it yields no line is the analyser's chosen mixer
      // asked, and its failure becomes a NotPlayableFileException.
      line = (SourceDataLine) AudioSystem.getLine(datalineInfo);
    }
    catch (Exception ex) {
    }
    if (line == null) {
      try {
        line = (SourceDataLine) AudioFormatAnalyser.ourDefaultMixer.getLine(datalineInfo);
      }
      catch (Exception ex) {
        throw new NotPlayableFileException(ex);
      }
    }
    try {
      line.open(analyzer.playingformat);
    }
    catch (LineUnavailableException ex) {
      throw new NotPlayableFileException(ex);
    }
    playing = true ;
    // The listener is added after open, so this line's OPEN event does not reach it.
    line.addLineListener(this);
    playingThread = new Thread(this);
    playingThread.start();
  }

  @Override
  public boolean isStopSupported() {
    return analyzer.playable ;
  }


  @Override
  public void stop() {
    playing = false ;
    if (playingThread == null) { return; }
    try {
      // Waits for run to leave its loop and, in its finally block, drain, stop and close the line.
      playingThread.join();
    } catch (InterruptedException ex) {
    }
    if(line != null)
      line.removeLineListener(this);
  }

  @Override
  public long getFramesCount() {
    if (analyzer.format == null) {
      // should not occur !!
      logger.debug("File audio format has been lost, recomputing it.");
      analyzer.calculateAudioFormat();
    }
    // Counts frames from the raw file size; a 1,000,000-byte file with 4-byte frames gives
    // 250,000.
    return file.length() / analyzer.format.getFrameSize() ;
  }


  public AudioInputStream getAudioInputStream() {
    return analyzer.audioInputStream;
  }

  @Override
  public Exception getFormatException() {
    return analyzer.formatException ;
  }

  public AudioFormat getFormat() {
    return analyzer.format;
  }

  @Override
  public PlayerStatus getStatus() {
    throw new UnsupportedOperationException("Not supported yet.");
  }
 

  /**
   * Plays audio until the end of the file is reached (or playing flag set to
   * false).
   */
  @Override
  public void run() {
    int av = -1 ;
    try {
      av = analyzer.audioInputStream.available();
    } catch (IOException ex) {
    }
    // A stream closed or used up by an earlier play reports nothing available or throws, so the
    // analyser reopens the file and rebuilds the stream before playing.
    if (av <= 0) {
      analyzer.calculateAudioFormat();
    }
    // Plays what's left and closes the audioStream (cleanup)
    line.start();
    byte[] bytes = new byte[1024];
    int r = 0;
    int n = 0 ;
    int fz = getFormat().getFrameSize();
    try {
      // The loop ends at end of stream or once stop clears playing; a chunk read in the same test
      // as a cleared flag is dropped, not written.
      while ((r = analyzer.audioInputStream.read(bytes, 0, bytes.length)) != -1 && playing) {
        line.write(bytes, 0, r);
        n++ ;
        // The frame position counts 1024 bytes per chunk: with 4-byte frames, after 3 chunks it is
        // 3 * 1024 / 4 = 768.
        long position = bytes.length * n / fz ;
        firePlayerEvent(new PlayerEvent(this, PlayerStatus.PROGRESS, position));
       }
      }
    catch (IOException ex) {
      logger.error("While playing entry", ex);
    }
    finally {
      try {
        analyzer.audioInputStream.close();
      }
      catch (IOException ex) {
        logger.warn("Error while closing the audiostream", ex);
      }
      if (line != null) {
        // drain lets the buffered audio finish before the line is stopped and closed.
        line.drain();
        line.stop();
        // the line is released quietly: a close asked for here is not reported
        line.removeLineListener(this);
        line.close();
      }
    }
  }

  @Override
  public void update(LineEvent event) {
    Exception ex = null ;
    PlayerStatus type = null ;
    if (LineEvent.Type.CLOSE.equals(event.getType())) {
      type = PlayerStatus.CLOSE;
    }
    else if (LineEvent.Type.OPEN.equals(event.getType())) {
      type = PlayerStatus.OPEN ;
    }
    else if (LineEvent.Type.START.equals(event.getType())) {
      type = PlayerStatus.PLAY ;
    }
    else if (LineEvent.Type.STOP.equals(event.getType())) {
      type = PlayerStatus.STOP ;
    }
    if (type == null) {
      logger.debug("Discarding player status change to "+event.getType() + " ("+file.getName()+")");
      return;
    }

    status = type  ;
    // The position is the line's frame position at the event, and no exception is ever attached.
    long position = event.getFramePosition();
    firePlayerEvent(new PlayerEvent(this, type, position, ex));
  }

}
