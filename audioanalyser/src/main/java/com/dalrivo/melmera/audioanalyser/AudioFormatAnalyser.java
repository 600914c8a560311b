/*
 * Opens a file as an AudioInputStream and checks whether its format can go to a playback line;
 * when it cannot, the stream is replaced by one converted to 16-bit signed PCM. Results stay in
 * package fields (stream, source format, playing format, playable flag, exception) that the
 * players read directly. A mixer whose name contains "Java" is chosen once for all instances and
 * serves as the second place to look for a line.
 */
package com.dalrivo.melmera.audioanalyser;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.apache.log4j.Logger;

/**
 * Calculates the {@link AudioFormat} of a file, helping with conversion.
 * For internal use only.
 */

public class AudioFormatAnalyser {
  AudioInputStream audioInputStream = null ;
  Exception formatException = null ;
  AudioFormat format = null ;
  AudioFormat playingformat = null ;
  boolean playable = false ;
  File file = null ;
  static Mixer ourDefaultMixer = null ;

  private static final Logger logger = Logger.getLogger(AudioFormatAnalyser.class);

	/**
	 * Choisit un mixer Java, ou à défaut le mixer par défaut du système
	 */
	private static void initMixer() {
		ourDefaultMixer = null;
		Mixer.Info[] infos = AudioSystem.getMixerInfo();
		Mixer defmix = AudioSystem.getMixer(null);
		logger.info("Retrieving Mixers");
		for (Mixer.Info info : infos) {
			Mixer mix = AudioSystem.getMixer(info);
			logger.debug("found: " + info.toString());
			// When several names contain "Java", the last one listed wins; with none, the system
			// default mixer is used.
			if (info.getName().contains("Java")) {
				ourDefaultMixer = mix;
				logger.debug("\tThis will become our default");
			}
			if (mix.equals(defmix)) {
				logger.debug("\tThis is system's default");
			}
		}
		if (ourDefaultMixer == null) {
			ourDefaultMixer = defmix;
		}
		logger.info("Choosen mixer is: " + ourDefaultMixer.toString());
	}

  public AudioFormatAnalyser(File f) {
    this.file = f ;
    calculateAudioFormat() ;
  }

  /**
   * Calculates the audio format and tries a conversion when needed and possible.
   */
  protected final void calculateAudioFormat() {

    // The mixer is chosen lazily on the first analysis and then kept in the static field.
    if (ourDefaultMixer == null) {
      initMixer();
    }

    // Earlier results are cleared first, so calling this again, as the players do, reopens the
    // file from its start.
    audioInputStream = null ;
    format = null ;
    playingformat = null ;

    if (file.exists()) {
      AudioFormat targetFormat	= null ;
      try {
        audioInputStream = AudioSystem.getAudioInputStream(file);
        format = audioInputStream.getFormat();
        DataLine.Info datalineInfo = new DataLine.Info(SourceDataLine.class, format);
        // The system's own lines are asked first, then the chosen mixer; either one accepting the
        // source format means no conversion.
        if (AudioSystem.isLineSupported(datalineInfo)) {
          logger.debug("Format OK ("+ format + ") ");
          playingformat = format ;
        }
        else if (ourDefaultMixer.isLineSupported(datalineInfo)) {
          logger.debug("Format OK ("+ format + ") [via own Mixer] ");
          playingformat = format;
        }
        else {
					logger.debug("Format pas supporté ("+ format + ")");
					// The fallback target keeps sample rate and channels with 2 bytes per sample,
					// so stereo gives 4-byte frames and a frame rate equal to the sample rate;
					// big-endian is tried first.
					targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						format.getSampleRate(),
						16,
						format.getChannels(),
						format.getChannels() * 2,
						format.getSampleRate(),
						true);
         try { 
					 playingformat = convert(targetFormat);
				 }
				 catch (UnsupportedAudioFileException ex) {
					 formatException = ex ;
				 }
					 
          if (formatException != null) {
						logger.debug("=> Trying another conversion (little endian)");
						targetFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
							format.getSampleRate(),
							16,
							format.getChannels(),
							format.getChannels() * 2,
							format.getSampleRate(),
							false);
           try { 
						 playingformat = convert(targetFormat);
						 // A little-endian success clears the error left by the big-endian
						 // attempt.
						 formatException = null ;
					 }
					 catch (UnsupportedAudioFileException ex) {
						 formatException = ex ;
					 }
          }
        }
      }
      catch (IOException| UnsupportedAudioFileException ex) {
        logger.warn(String.format("Calculate audio format for %s: %s", file, ex.toString()));
        formatException  = ex ;
      }

      // playable reflects any exception left from opening or converting; for a missing file it is
      // simply false.
      playable = formatException == null ;
    }
    else {
      playable = false ;
    }

  }

  private AudioFormat convert(AudioFormat format) throws UnsupportedAudioFileException {
		// The list of target encodings is only logged.
		AudioFormat.Encoding[] encodings = AudioSystem.getTargetEncodings(this.format);
		logger.debug("Possible encodings: ");
		for (AudioFormat.Encoding enc : encodings) {
			logger.debug("\t" + enc);
		}
		try {
			// The field is replaced by the converting stream, so later reads, including the
			// players', receive converted bytes.
			audioInputStream = AudioSystem.getAudioInputStream(format, audioInputStream);
			AudioFormat convertedFormat = audioInputStream.getFormat();
			logger.debug("Conversion to " + convertedFormat);
			DataLine.Info datalineInfo = new DataLine.Info(SourceDataLine.class, convertedFormat);
			if (AudioSystem.isLineSupported(datalineInfo)) {
				logger.debug("\tSupported");
				return convertedFormat;
			}
			else if (!ourDefaultMixer.isLineSupported(datalineInfo)) {
				logger.debug("\tbut new line is not supported");
				throw new UnsupportedAudioFileException("Line found for new format but not supported") ;
			}
			else {
				logger.debug("\tvia our DefaultMixer");
				return convertedFormat;
			}
		}
		catch (UnsupportedAudioFileException ex) {
			throw ex ;
		}
    catch (Exception ex) {
      logger.warn("Conversion impossible: " + ex.toString());
			// Any other failure, such as the library refusing the conversion, is rethrown as
			// UnsupportedAudioFileException so callers handle one type.
			throw new UnsupportedAudioFileException(ex.getMessage()) ;
    }
  }

  public Exception getFormatException() {
    return formatException ;
  }

  public AudioFormat getFormat() {
    return format ;
  }


  
}
