/*
 * Single player that routes playback to an itFilePlayer chosen for each file through
 * FileAnalyserProvider. play0 stops the current player, makes the new one current, registers this
 * object as its listener and starts it when playback is supported. Player events come back through
 * update and are forwarded to every registered PlayerListener; on CLOSE this object detaches from
 * the source. stop with no current player sends a synthetic STOP event so that listeners still
 * reset.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.NotPlayableFileException;
import com.dalrivo.melmera.Compute.analyzers.NotPlayableFilePlayer;
import com.dalrivo.melmera.Compute.analyzers.PlayerEvent;
import com.dalrivo.melmera.Compute.analyzers.PlayerListener;
import com.dalrivo.melmera.Compute.analyzers.PlayerStatus;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.analyzers.itFilePlayer;

import java.io.File;
import java.util.Objects;

import javax.sound.sampled.SourceDataLine;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

public class Player
  implements PlayerListener
{
  private itFilePlayer filePlayer = null ;
  private Thread playingThread = null ;
  private SourceDataLine line = null ;

  private EventListenerList listeners = null ;

  private boolean playing ;
  
  /**
   * Built once: a STOP at position 0 whose source is a NotPlayableFilePlayer on a placeholder
   * file.
   */
  private final static PlayerEvent dummyStopEvent = new PlayerEvent(new NotPlayableFilePlayer(new File("dummy")),
    PlayerStatus.STOP, 0L) ;
  
  private Player()
  {}

  public static final Player getInstance()
  {
    return instance ;
  }

  /**
   * Throws NullPointerException naming the file when the entry provides no player.
   */
  public void play(clArchiveEntry arc)
  {
    itFilePlayer fplayer = arc.getFilePlayer() ;
    if(fplayer == null)
      throw new NullPointerException("No file player identified for " + arc.filename) ;
    
    play0(fplayer) ;
  }

  public void play(File file)
  {
    itFilePlayer fplayer =
        FileAnalyserProvider.getInstance().getAnalyser(file).getFilePlayer(file) ;
    if(fplayer == null)
      throw new NullPointerException("No file player identified for " + file.getName()) ;

    play0(fplayer) ;

  }

  public void stop()
  {
    if(filePlayer != null)
      filePlayer.stop() ;
    else
    {
      logger.debug("Force a dummy stop of the player") ;
      firePlayerEvent(dummyStopEvent) ;
    }
  }

  private void play0(itFilePlayer fplayer)
  {
    assert fplayer != null ;

    // The previous player is stopped before the field is replaced, so two players never run at
    // once through this object.
    stop() ;

    // Events are processed by update()
    filePlayer = fplayer ;
    // The new player becomes current and is listened to even when it can't play; the method then
    // returns without starting it.
    filePlayer.addLineListener(this);

    if(!filePlayer.isPlaySupported())
      return ;

    try
    {
      // A NotPlayableFileException is only logged as a warning.
      filePlayer.play() ;
    }
    catch(NotPlayableFileException notPlayableFileException)
    {
      logger.warn("Cannot play that file " + Objects.toString(fplayer.getFile(),"??")) ;
    }
  }

  /**
   * False when no analyser or no player exists for the file, otherwise whatever the player
   * reports.
   */
  public boolean isPlayable(File file)
  {
    itFileAnalyser analyser =
        FileAnalyserProvider.getInstance().getAnalyser(file) ;
    if (analyser == null)
      return false ;

    itFilePlayer player = analyser.getFilePlayer(file) ;
    if (player == null)
      return false ;
    
    return player.isPlaySupported() ; 
  }

  public boolean isMoveToFrameSupported()
  {
    return (filePlayer != null) ? 
        filePlayer.isMoveToFrameSupported() : false ;
  }

  /**
   * Position is a fraction from 0 to 1; with 10000 frames, 0.25 gives frame 2500, the cast
   * truncating any fraction. Does nothing without a current player.
   */
  public void moveToPosition(double position)
  {
    if ((position < 0) || (position > 1))
      throw new IllegalArgumentException("Position out-of-range") ;
    
    if (filePlayer == null)
      return ;
    
    long frame = (long) (filePlayer.getFramesCount() * position) ;
    filePlayer.moveToFrame(frame) ;
  }

  @Override
  public void update(PlayerEvent event)
  {
    // On CLOSE this object detaches from the source player before forwarding, so that player sends
    // it nothing more; the event itself is still passed on.
    if (PlayerStatus.CLOSE.equals(event.getType()))
        ((itFilePlayer) event.getSource()).removeLineListener(this);
    firePlayerEvent(event);
  }

  public void addLineListener(PlayerListener listener)
  {
    if (listeners == null)
      listeners = new EventListenerList() ;
    listeners.add(PlayerListener.class, listener) ;
  }

  public void removeLineListener(PlayerListener listener)
  {
    if (listeners == null)
      return ;
    listeners.remove(PlayerListener.class, listener) ;
  }

  protected void firePlayerEvent(PlayerEvent event)
  {
    if (listeners == null)
      return ;

    // getListeners returns an array copy, so a listener may remove itself during update without
    // breaking the loop.
    for (PlayerListener listener : listeners.getListeners(PlayerListener.class))
      listener.update(event) ;
  }
  
  
  // *********************************************************************************
  // Static stuff
  // *********************************************************************************

  public final static Logger logger = Logger.getLogger(Player.class) ;

  /**
   * Declared after logger; static fields initialise in order, so the logger exists before the
   * instance.
   */
  private final static Player instance = new Player() ;
}
