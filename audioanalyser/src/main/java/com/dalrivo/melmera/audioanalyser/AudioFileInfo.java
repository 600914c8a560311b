/*
 * Reads a file's audio properties once, at construction, through an AudioFormatAnalyser and keeps
 * them as plain values; the getters only return what the constructor stored.
 */
package com.dalrivo.melmera.audioanalyser;

import com.dalrivo.melmera.Compute.analyzers.itFileInfo;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 * Gathers some informations about a given file.
 * 
 * This implementation do rely on {@linkplain AudioFormatAnalyser}
 *
 */
class AudioFileInfo
	implements itFileInfo {

	
	private File file = null ;
	
	/**
	 * Each value stays -1 when no format could be read, so callers must treat -1 as unknown.
	 */
	protected float sampleRate = -1 ;
	protected int sizeInBits = -1 ;
	protected float duration = -1 ;
	protected int channels = -1 ;
	
	AudioFormatAnalyser formatAnalyser = null ;
	
	private static final Logger logger = Logger.getLogger(AudioFileInfo.class);
	
	/**
	 * 
	 * @param file the file to analyse
	 * @throws FileNotFoundException If the file is unknown
	 */
	public AudioFileInfo(File file) 
		throws FileNotFoundException {
		assert file != null ;
		logger.debug("AudioFileInfo requested for "+file);
		// A missing file throws FileNotFoundException and a directory throws
		// IllegalArgumentException before any analysis is tried.
		if (!file.exists()) { throw new FileNotFoundException() ; }
		if (file.isDirectory()) { throw new IllegalArgumentException("File cannot be a directory") ; }
		this.file = file ;
		formatAnalyser = new AudioFormatAnalyser(file) ;
		if (formatAnalyser.format != null) {
			logger.debug("Could retrieve format for that file");
			sizeInBits = formatAnalyser.format.getSampleSizeInBits() ;
			sampleRate = formatAnalyser.format.getSampleRate() ;
			// Duration in seconds is the whole file length divided by bytes per second; for 44100
			// frames/s of 4-byte stereo 16-bit frames, a 1,764,000-byte file gives 1764000 /
			// 176400 = 10.0.
			duration = file.length() / (formatAnalyser.format.getFrameRate() * formatAnalyser.format.getFrameSize()) ;
			channels = formatAnalyser.format.getChannels() ;
		}
		else {
			logger.debug("Could not retrieve a valid format for that file");
		}
		logger.debug("Duration: "+duration);

	}

	@Override
	public File getFile() {
		return file;
	}
	
	@Override
	public float getSampleRate() {
		return sampleRate ;
	}

	@Override
	public int getSizeInBits() {
		return sizeInBits ;
	}
	
	@Override
	public float getDuration() {
		return duration ;
	}

	@Override
	public int getChannels() {
		return channels ;
	}

	@Override
	public String getInfoStr1() {
		return null ;
	}
	@Override
	public String getInfoStr2() {
		return null ;
	}
}
