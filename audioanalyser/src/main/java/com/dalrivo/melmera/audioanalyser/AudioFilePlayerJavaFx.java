/*
 * Plays a file through the JavaFX MediaPlayer and turns the player's status and time changes into
 * PlayerEvents for the registered listeners. The constructor only decides from the extension
 * whether the file may be played; configure builds the Media and MediaPlayer lazily on the first
 * play, under a lock. After that, player callbacks drive all events, and the end of the media
 * stops the player so a STOP event follows. close stops the player on a separate thread and
 * disposes it once stopped, with the disposing flag hiding the resulting DISPOSED state from
 * listeners.
 */
package com.dalrivo.melmera.audioanalyser;

import com.dalrivo.melmera.Compute.analyzers.NotPlayableFileException;
import com.dalrivo.melmera.Compute.analyzers.PlayerEvent;
import com.dalrivo.melmera.Compute.analyzers.PlayerStatus;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.beans.Observable;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Lecture d'un fichier avec JavaFX et la classe MediaPlayer
 */
public class AudioFilePlayerJavaFx
  extends AbstractAudioFilePlayer {

  protected Exception formatException = null ;
  /**
   * Starts from the extension check, is set true again by configure once JavaFX is up, and is
   * cleared by each preparation error, including errors reported later by the media or player
   * callbacks.
   */
  protected boolean playable = false ;
  /**
   * Set at the start of configure, so preparation is tried once per instance even when it fails.
   */
  protected boolean configured = false;
  protected Media media =  null ;
  protected MediaPlayer player =  null ;


  private PlayerStatus status = PlayerStatus.NOTAVAILABLE  ;

  private static final List<String> playSupport = Arrays.asList(
    "mp3",
    "aif",
    "aiff",
    "wav" );

  protected static final Logger logger = Logger.getLogger(AudioFilePlayerJavaFx.class);

  private final Object lock = new Object() ;

  public AudioFilePlayerJavaFx(File f) {
    super(f) ;
    String filename = f.getName() ;
    int i = filename.lastIndexOf('.');
    // The extension is the lower-cased text after the last dot, or empty when that dot is first or
    // last: "Song.MP3" gives "mp3", while ".wav" and "song." give "".
    String ext = i > 0 && i < filename.length() - 1
                  ? filename.substring(i+1).toLowerCase(Locale.ENGLISH)
                  : "" ;
    if (SwingUtilities.isEventDispatchThread()) {
      logger.warn("clAudioFilePlayer::new in EDT !! -- But it should be OK");
    }
    if (!clAudioFileAnalyzer.isJavaFxInitialized()) {
      clAudioFileAnalyzer.initJavaFx() ;
    }
    // getSupportedTypes is empty when JavaFX failed to start, so play refuses such a file before
    // configure is ever reached.
    playable = getSupportedTypes().contains(ext);
  }

  private void configure() {
    synchronized (lock) {
      media = null ;
      player = null ;
      configured = true ;

      // Without a working JavaFX, media and player stay null and playable keeps its earlier value.
      if (!clAudioFileAnalyzer.isJavaFxInitialized() || clAudioFileAnalyzer.isJavaFxError()) {
        return ;
      }
      playable = true;

      // Media takes a URL string, so the file is turned into a file: URL first; on failure an
      // ERROR event is fired and no Media is built.
      String fileStr = null ;
      try {
       fileStr = file.toURI().toURL().toExternalForm();
      }
      catch (MalformedURLException ex) {
       formatException  = ex ;
        logger.error("Error when accessing the media : "
                 + formatException.getLocalizedMessage()+" ("+file.getName()+")");
       playable = false ;
       PlayerEvent event = new PlayerEvent(this, PlayerStatus.ERROR, 0, formatException) ;
       firePlayerEvent(event);
     }

      if (fileStr != null) {

        try {
          media  = new Media(fileStr);
        }
        catch (MediaException ex) {
          formatException = ex ;
        }
        if ( media != null && media.getError() != null) {
          formatException = media.getError() ;
        }

        if (formatException != null) {
          logger.error("Error at media preparation for playing: "
                       + formatException.getLocalizedMessage());
          playable = false ;
          PlayerEvent event = new PlayerEvent(this, PlayerStatus.ERROR, 0, formatException) ;
          firePlayerEvent(event);
        }
        else {

          // Errors reported later, while the media loads, take the same path: store the exception,
          // clear playable and fire an ERROR event.
          media.setOnError(() -> {
            formatException = media.getError() ;
            logger.error("Error when peparing media for playing: "
              + formatException.getLocalizedMessage()+" ("+file.getName()+")"
            );
            playable = false ;
            PlayerEvent event = new PlayerEvent(this, PlayerStatus.ERROR, 0, formatException) ;
            firePlayerEvent(event);
          });

          try {
            player = new MediaPlayer(media);
          }
          catch (MediaException ex) {
            formatException = ex ;
          }
          if (player != null && player.getError() != null) {
            formatException = player.getError() ;
          }

          if (formatException != null) {
            logger.error("Error when player preparation for playing: "
                         + formatException.getLocalizedMessage()+" ("+file.getName()+")");
            playable = false ;
            PlayerEvent event = new PlayerEvent(this, PlayerStatus.ERROR, 0, formatException) ;
            firePlayerEvent(event);
          }
          else {

            player.setOnError(() -> {
              formatException = player.getError() ;
              logger.error("Error when peparing player for playing: "
                + formatException.getLocalizedMessage());
              playable = false ;
              PlayerEvent event = new PlayerEvent(this, PlayerStatus.ERROR, 0, formatException) ;
              firePlayerEvent(event);
            });

            logger.debug("Player initialized, with status "+player.statusProperty().toString()+" ("+file.getName()+")");
            // The listener methods below use player without a null check, which holds because they
            // are registered only once a player has been built.
            player.statusProperty().addListener(this::onStatusInvalidated);
            player.currentTimeProperty().addListener(this::onPositionInvalidated);
            player.setOnEndOfMedia(this::onEndOfMedia);

          }
        }
      }
    }
  }


  public PlayerStatus getStatus(){
    return status ;
  }
  /**
   * Tells whether the file can be played.
   * @return true if the file is playable
   */
  @Override
  public boolean isPlaySupported() {
    if (SwingUtilities.isEventDispatchThread()) {
      logger.warn("clAudioFilePlayer::isPlaySupported in EDT !! -- But it should be OK");
    }
    return playable ;
  }

  static List<String> getSupportedTypes() {
    if (clAudioFileAnalyzer.isJavaFxInitialized() && ! clAudioFileAnalyzer.isJavaFxError()) {
      return playSupport ;
    }
    else {
      return Collections.emptyList();
    }
  }

  @Override
  public void play() throws NotPlayableFileException {
    if (SwingUtilities.isEventDispatchThread()) {
      logger.warn("clAudioFilePlayer::play in EDT !!");
    }
    logger.debug("itFilePlayer: in play() ("+file.getName()+")");
    if (!playable) {
      throw new NotPlayableFileException() ;
    }

    synchronized(lock) {
      // configure also takes the lock; Java locks are reentrant, so the nesting is harmless, and
      // checking configured under the lock keeps two threads from building the player twice.
      if (!configured) {
        configure() ;
      }
    }

    // player is null after configure when any preparation step failed or JavaFX was not working;
    // listeners then get an ERROR event before the exception is thrown.
    if (player != null){
      logger.debug("itFilePlayer: about to player.play() with status : "
                    +Objects.toString(player.getStatus(), "NULL")+" ("+file.getName()+")");
      player.play();
      logger.debug("itFilePlayer: player.play() done with status : "
                    +Objects.toString(player.getStatus(), "NULL"));
    }
    else {
      logger.debug("itFilePlayer: no player ("+file.getName()+")");
      NotPlayableFileException ex = new NotPlayableFileException("Play but not player available") ;
      PlayerEvent event = new PlayerEvent(this, PlayerStatus.ERROR, 0, ex) ;
      firePlayerEvent(event);
      throw ex ;
    }
  }

  @Override
  public boolean isStopSupported() {
    return playable ;
  }

  @Override
  public boolean isPauseSupported() {
    return playable ;
  }

  @Override
  public void stop() {
    if (player != null){
      // Pausing and then seeking to zero leaves the player PAUSED at the start, which
      // onStatusInvalidated reports as STOP.
      player.pause();
      player.seek(Duration.ZERO);
    }
  }

  @Override
  public void pause() {
    if (player != null){
      player.pause();
    }
  }

  @Override
  public boolean isMoveToFrameSupported() {
    return true ;
  }


  @Override
  public void moveToFrame(long frame) {
    // Frames here are milliseconds: getFramesCount returns the total duration in ms, and a
    // position past it wraps to 0, so with a 90-second file moveToFrame(95000) seeks to 0 ms.
    if (frame > getFramesCount()) {
      frame = 0 ;
    }
    if (player != null) {
      player.seek(Duration.millis(frame));
    }
  }

  @Override
  public long getFramesCount() {
    return player != null ? (long) player.getTotalDuration().toMillis() : 0;

  }

  @Override
  public Exception getFormatException() {
    return formatException ;
  }


  /*
  Réactions aux changements du player
  */

  public void onStatusInvalidated(Observable obs) {
    logger.debug (player.getStatus() + " ("+file.getName()+")");
    Exception ex = null ;
    PlayerStatus type = null ;
    // UNKNOWN and STALLED are not passed on; PAUSED and STOPPED both map to STOP, and HALTED sends
    // ERROR carrying the stored format exception.
    switch (player.getStatus()) {
      case UNKNOWN:
        break;
      case HALTED:
        type = PlayerStatus.ERROR;
        ex = formatException ;
          break;
      case PAUSED:
        type = PlayerStatus.STOP ;

          break;
      case STOPPED:
        type = PlayerStatus.STOP ;
          break;
      case READY:
        type = PlayerStatus.OPEN ;
          break;
      case PLAYING:
        type = PlayerStatus.PLAY ;
          break;
      case DISPOSED:
        // A dispose requested by close() is not reported
        if (!disposing) {
          type = PlayerStatus.CLOSE ;
        } break;
      case STALLED:
          break;
      default:
          break;
    }
    if (type == null) {
      logger.debug("Discarding player status change to "+player.getStatus() + " ("+file.getName()+")");
      return;
    }

    status = type  ;
    long position= 0 ;
    try {
      // The position is the current time in milliseconds; if it cannot be read, the event still
      // goes out with position 0.
      position = (long) player.getCurrentTime().toMillis();
    }
    catch (Exception e) {
      logger.debug("Some error while retrieving current player position: "+e.getLocalizedMessage() + " ("+file.getName()+")");
    }
    firePlayerEvent(new PlayerEvent(this, type, position, ex));
  }


  public void onPositionInvalidated(Observable ov) {
    long position = (long) player.getCurrentTime().toMillis() ;
    firePlayerEvent(new PlayerEvent(this, PlayerStatus.PROGRESS, position));
  }

  public void onEndOfMedia() {
    // MediaPlayer.stop rewinds to the start and moves the status to STOPPED, which listeners
    // receive as STOP.
    player.stop();
  }

  public void onStopBeforeClose() {
    logger.debug("Stop for Close reached. Now disposing the player");
    // The flag is raised around dispose so that onStatusInvalidated, seeing it set, drops the
    // DISPOSED change instead of reporting CLOSE.
    disposing = true ;
    player.dispose();
    disposing = false ;
  }

  private boolean disposing = false ;
  @Override
  public void close() {
    if (player != null) {
      // The stop-and-dispose sequence runs on its own thread so close returns at once; a player
      // already DISPOSED is left alone.
      Thread stop = new Thread( () -> {
        if (MediaPlayer.Status.STOPPED.equals(player.getStatus())) {
          // already stopped (end of media): stop() would change nothing
          onStopBeforeClose();
        }
        else if (!MediaPlayer.Status.DISPOSED.equals(player.getStatus())) {
          // Disposal waits for the player to report STOPPED, through the onStopped callback.
          player.setOnStopped(this::onStopBeforeClose);
          player.stop();
        }
      });
      stop.start();
    }
  }



}
