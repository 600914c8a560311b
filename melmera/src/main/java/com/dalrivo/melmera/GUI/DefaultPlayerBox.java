/*
 * A Swing panel with one play/stop button, an autoplay checkbox and a progress slider that drive
 * the shared Player for one chosen file, or for a temporary file played on demand. Calls to the
 * Player to play or stop run on new background threads, and the box registers itself as the
 * Player's listener. update() keeps only events for the current or temporary file, sets the
 * playing flag and passes the matching onStatus handler to the event dispatch thread. A
 * java.util.Timer puts a warning outline on the button if no ready or playing state arrives within
 * WARNINGTASK_DELAY after a start request.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZProgressSlider;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Player;
import com.dalrivo.melmera.Compute.analyzers.PlayerEvent;
import com.dalrivo.melmera.Compute.analyzers.PlayerListener;
import com.dalrivo.melmera.Compute.analyzers.PlayerStatus;
import com.dalrivo.melmera.Compute.analyzers.itFilePlayer;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/* Box that can play a media */
public class DefaultPlayerBox extends JPanel implements PlayerListener {

    /**
     * When selected, _setFile starts playback as soon as a playable file is set.
     */
    protected JCheckBox chkAutoPlay;

    protected JButton btnPlay;
    /**
     * Decides whether a button click asks for stop or play. It is set from player events in
     * update() and reset by the onStatus handlers.
     */
    protected boolean playing = false;
    /**
     * Its range is 0 to SLIDER_MAX. It is shown and enabled only after a PLAY event.
     */
    protected ZProgressSlider slider;

    /**
     * False when no file is set or the Player cannot play the file. enableBtnPlay combines it with
     * the panel's enabled state.
     */
    private boolean playable = true;
    /**
     * The button's outline client property as it was at construction. The ready and playing states
     * put it back over a warning or error outline.
     */
    private final Object playborder;
    private File file = null;
    /**
     * A file played by playTempFile that differs from file. update() accepts its events until a
     * STOP, CLOSE or ERROR event for it clears the field.
     */
    private File tempFile = null;

    /**
     * Non-null only while a warning countdown is pending. Cancelling sets it back to null, and the
     * scheduled task checks for null to see that it was cancelled.
     */
    Timer intermediateTimer = null;

    private static final Logger logger = Logger.getLogger( DefaultPlayerBox.class );

    /**
     * Slider resolution: a slider value maps to the fraction value/1000, so 250 means a quarter of
     * the way.
     */
    final protected static int SLIDER_MAX = 1000;
    /**
     * Milliseconds to wait after a start request before the warning outline is shown.
     */
    final protected static int WARNINGTASK_DELAY = 200;


    public DefaultPlayerBox() {

        ((FlowLayout)getLayout()).setHgap( 0 );
        ((FlowLayout)getLayout()).setVgap( 0 );
        setBorder( null );

        //build everything
        btnPlay = new JButton( MyApp.getInstance().getLabel( "btnSamplePlay" ) );
        playborder = btnPlay.getClientProperty( "JComponent.outline" );
        add( btnPlay );
        // One button toggles between two actions, chosen by the playing flag at the moment of the
        // click.
        btnPlay.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                if ( playing ) {
                    logger.trace( "btnPlay clicked and playing => requesting stop" );
                    btnStopEntry_actionPerformed( e );
                }
                else {
                    logger.trace( "btnPlay clicked and not playing => requesting play" );
                    btnPlayEntry_actionPerformed( e );
                }
            }
        } );

        chkAutoPlay = new JCheckBox();
        chkAutoPlay.setToolTipText( MyApp.getInstance().getLabel( "labAutoplay" ) );
        add( chkAutoPlay );

        slider = new ZProgressSlider( 0, SLIDER_MAX );
        add( slider );
        // Stays hidden and disabled until onStatusPlaying shows it.
        slider.setVisible( false );
        slider.setEnabled( false );
        slider.addManualChangeListener( this::sliderProgressChanged );
    }

    public void setFile( File file ) {
        // The public entry point always allows autoplay.
        _setFile( file, true );
    }

    /**
     * Same as set file but optionnal autoplay
     *
     * @param f
     * @param doAutoPlay
     */
    protected void _setFile( File f, boolean doAutoPlay ) {
        // The stop runs on a background thread. onStatusReady below resets the button at once.
        // Later events for the old file are dropped by update() unless that file is the temporary
        // one.
        if ( playing ) {
            stop();
        }
        this.file = f;
        // A null file is never playable. For any other file the Player decides.
        playable = f != null && Player.getInstance().isPlayable( f );
        enableBtnPlay();
        // Resets the button text and outline, puts the new file's name in the tooltip and hides
        // the slider, whatever the previous state was.
        onStatusReady( f );
        // Autoplay needs all four conditions: the flag argument, a playable file, the checkbox and
        // an enabled panel.
        if ( doAutoPlay && playable && isAutoPlay() && isEnabled() ) {
            play();
        }
    }

    /**
     * return true is current set file is supported by the player
     *
     * @return true is playable
     */
    public boolean isPlayable() {
        return playable;
    }

    /**
     * Start playing the current file
     */
    public void play() {
        // Without a file nothing happens, and no warning countdown is started.
        if ( file == null ) {
            return;
        }
        _play( file );
    }

    /**
     * Plays any file, not only the set one. _play records it as tempFile when it differs from
     * file, so update() does not drop its events.
     */
    public void playTempFile( File f ) {
        if ( f == null ) {
            return;
        }
        _play( f );
    }

    public void stop() {
        if ( playing ) {
            // Player.stop runs off the event dispatch thread. The UI changes only when the STOP
            // event comes back through update().
            Thread nonEDT = new Thread( () -> Player.getInstance().stop() );
            nonEDT.start();
        }
        else {
            // When nothing is playing, only the UI is reset, with no file name in the tooltip.
            onStatusReady( null );
        }
    }

    private void _play( File f ) {
        assert f != null;
        // The warning countdown starts before the background start. onStatusPlaying or
        // onStatusReady cancel it if the player answers within WARNINGTASK_DELAY.
        scheduleIntermediateWarning();
        //a file other than the current one is tracked as temporary file
        if ( !Objects.equals( this.file, f ) ) {
            // tempFile is set before the thread starts, so the first events for that file already
            // pass the filter in update().
            tempFile = f;
        }
        Thread nonEDT = new Thread( () -> {                     //playback is started off the EDT
            Player.getInstance().removeLineListener( this );
            Player.getInstance().addLineListener( this );
            Player.getInstance().play( f );
        } );
        nonEDT.start();

    }

    public boolean isAutoPlay() {
        return chkAutoPlay.isSelected();
    }
    //event handling *******************************

    private void btnPlayEntry_actionPerformed( ActionEvent e ) {
        logger.debug( "play requested" );
        if ( file == null ) {
            return;
        }
        play();
    }

    private void btnStopEntry_actionPerformed( ActionEvent event ) {
        logger.debug( "stop requested" );
        stop();
    }

    public void sliderProgressChanged( ZProgressSlider.ManualChangeEvent event ) {
        // Seek requests are ignored when the Player cannot move to a frame.
        if ( !Player.getInstance().isMoveToFrameSupported() ) return;
        // Turns the slider value into a fraction: 500 becomes 0.5, which is logged as 50%.
        double value = ( (double)event.getValue() / SLIDER_MAX );
        logger.trace( "Move requested to position " + Math.round( value * 100 ) + "%" );
        Player.getInstance().moveToPosition( value );
    }

    //all player status changes are callbacked by this method implementing the interface PlayerListener
    @Override
    public void update( PlayerEvent event ) {
        assert event != null;
        // The event source is cast to itFilePlayer to learn which file the event concerns.
        File eventFile = ( (itFilePlayer)event.getSource() ).getFile();
        // Only events for the current file or the temporary file pass. Events for any other file,
        // such as a previous file that is still stopping, are dropped.
        if ( !( Objects.equals( file, eventFile ) || Objects.equals( tempFile, eventFile ) ) ) {
            logger.debug( "Discarding other file events : " + eventFile + "\n\t" + ( tempFile != null ? tempFile : "--" ) );
            return;
        }
        // Holds the UI change chosen below. The playing flag itself is set right away on the
        // calling thread.
        Runnable edt = null;
        // PROGRESS events are frequent, so they are not logged.
        if ( !PlayerStatus.PROGRESS.equals( event.getType() ) ) {
            logger.debug( "Received even from player : " + event.getType() + " (" + ( (itFilePlayer)event.getSource() ).getFile().getName() + ")" );
        }

        // A null type leaves edt null, and nothing changes.
        if ( event.getType() != null )
            switch ( event.getType() ) {
            case OPEN -> {
                playing = false;
                edt = () -> onStatusReady( eventFile );
            }
            case STOP -> {
                // Once tempFile is cleared, later events for that file are dropped unless it is
                // also the current file.
                if ( Objects.equals( tempFile, eventFile ) ) tempFile = null;      //this was a temporary file
                playing = false;
                edt = () -> onStatusReady( eventFile ); // this also clears the error status to ready
            }
            case PLAY -> {
                playing = true;
                edt = () -> onStatusPlaying( eventFile );
            }
            // Scales the frame position to the slider. Position 2000 of 8000 frames gives
            // 1000*2000/8000 = 250. The long cast keeps 1000*position from overflowing int for
            // large positions.
            case PROGRESS -> edt = () -> slider.setValue( (int)( ( (long)( SLIDER_MAX ) * event.getPosition() ) / ( (itFilePlayer)event.getSource() ).getFramesCount() ) );
            case CLOSE, ERROR -> {
                //we must not propose to play the temp file ever again after the file has been closed
                if ( Objects.equals( tempFile, eventFile ) ) tempFile = null;
                playing = false;
                edt = () -> onStatusError( eventFile, event.getException() );
            }
            // Same UI result as CLOSE and ERROR, but tempFile is kept.
            case NOTAVAILABLE -> {
                playing = false;
                edt = () -> onStatusError( eventFile, event.getException() );
            }
        }
        // Player events may arrive on any thread. The UI change is posted to the event dispatch
        // thread, or run directly when already on it.
        if ( !SwingUtilities.isEventDispatchThread() ) {
            if ( edt != null ) SwingUtilities.invokeLater( edt );
        }
        else {
            if ( edt != null ) edt.run();
        }
    }

    //states change to edt ****************************

    protected void onStatusPlaying( File f ) {
        cancelIntermediateWarning();
        playing = true;
        btnPlay.setEnabled( true );
        btnPlay.setText( MyApp.getInstance().getLabel( "btnSampleStop" ) );
        // Puts back the original outline, removing any warning or error outline.
        btnPlay.putClientProperty( "JComponent.outline", playborder );
        setBtnPlayTooltip( MyApp.getInstance().getLabel( "btnSampleStop" ), f, null );
        btnPlay.repaint();
        btnPlay.revalidate();
        slider.setVisible( true );
        slider.setEnabled( true );
        // The slider starts at zero, and PROGRESS events move it.
        slider.setValue( 0 );
    }

    /**
     * Unlike the other states, this one starts the warning countdown instead of cancelling it. It
     * disables the slider but leaves its visibility unchanged.
     */
    protected void onStatusAnalyse( File f ) {
        enableBtnPlay();
        scheduleIntermediateWarning();
        slider.setEnabled( false );
        slider.setValue( 0 );
        playing = false;
    }

    protected void onStatusReady( File f ) {
        cancelIntermediateWarning();
        playing = false;
        enableBtnPlay();
        btnPlay.setText( MyApp.getInstance().getLabel( "btnSamplePlay" ) );
        btnPlay.putClientProperty( "JComponent.outline", playborder );
        setBtnPlayTooltip( MyApp.getInstance().getLabel( "btnSamplePlay" ), f, null );
        btnPlay.repaint();
        btnPlay.revalidate();
        slider.setVisible( false );
        slider.setEnabled( false );
    }

    /**
     * Resets to the ready state first. It then replaces the tooltip with the file name and the
     * exception message, with no label, and sets the error outline. That outline stays until a
     * ready or playing state restores playborder.
     */
    protected void onStatusError( File f, Exception ex ) {          //raised by exception
        cancelIntermediateWarning();
        onStatusReady( f );
        setBtnPlayTooltip( null, f, ex ); //tooltip to keep the error message display.
        btnPlay.putClientProperty( "JComponent.outline", "error" );
        btnPlay.repaint();
        btnPlay.revalidate();
        logger.trace( "schedule Warning border reset" );
    }

    //state manipulation to off edt ****************************

    @Override
    public void setEnabled( boolean enabled ) {
        // enableBtnPlay reads isEnabled, so super must be called first.
        super.setEnabled( enabled );
        enableBtnPlay();
        chkAutoPlay.setEnabled( enabled );
        // Disabling stops playback. When nothing is playing, stop only resets the UI.
        if ( !enabled ) stop();
    }

    protected void enableBtnPlay() {
        btnPlay.setEnabled( playable && isEnabled() );
    }

    protected void setBtnPlayTooltip( String label, File file, Exception ex ) {
        // Joins the label, the file name and the exception message with newlines, skipping nulls.
        // Label null, file a.wav and message M give a.wav, a newline, then M. All null gives an
        // empty tooltip.
        StringBuilder sb = new StringBuilder();
        if ( label != null ) sb.append( label );
        if ( file != null ) {
            if ( sb.length() > 0 ) sb.append( "\n" );
            sb.append( file.getName() );
        }
        if ( ex != null ) {
            if ( sb.length() > 0 ) sb.append( "\n" );
            sb.append( ex.getLocalizedMessage() );
        }
        btnPlay.setToolTipText( sb.toString() );
    }

    // intermediate warnings *******************

    private void cancelIntermediateWarning() {
        // Does nothing when no warning is pending.
        if ( intermediateTimer == null )
            return;
        // cancel drops the task if it has not run yet. Setting the field to null also makes an
        // already posted runnable skip its outline change.
        intermediateTimer.cancel();
        intermediateTimer.purge();
        intermediateTimer = null;
    }

    private void scheduleIntermediateWarning() {
        logger.trace( "schedule Warning border requetsed" );
        // Only one countdown runs at a time, so a repeated request keeps the first deadline.
        if ( intermediateTimer != null )
            return;
        intermediateTimer = new Timer();
        TimerTask warningTask = new TimerTask() {
            @Override
            public void run() {//shows a warning border while the player is still starting
                // The timer thread only posts to the event dispatch thread. The null check and the
                // outline change run there, as the onStatus handlers do when update() posts them.
                SwingUtilities.invokeLater( () -> {
                    if ( intermediateTimer == null ) return; // cancelled meanwhile: the player is ready or playing
                    btnPlay.putClientProperty( "JComponent.outline", "warning" );
                    btnPlay.revalidate();
                    btnPlay.repaint();
                    intermediateTimer.purge();
                    // Clearing the field lets the next start request schedule a new countdown.
                    intermediateTimer = null;
                } );
            }
        };//anonymous TimerTask runnable
        // One-shot task with no repeat.
        intermediateTimer.schedule( warningTask, WARNINGTASK_DELAY );
    }
}
