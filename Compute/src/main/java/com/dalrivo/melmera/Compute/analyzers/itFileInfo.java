package com.dalrivo.melmera.Compute.analyzers;

import com.dalrivo.melmera.Compute.ExtraData.Data;

import java.io.File;

/**
 * The result of analysing one file. The optional getters return null when the analyser has nothing
 * to report.
 */
public interface itFileInfo {

    /**
     * Get analysed file.
     * @return analysed file
     */
    File getFile();

    /**
     * Get the frequency in Hz that this file was analyzed.
     *
     * @return file's sample rate in Hz
     */
    float getSampleRate();

    int getSizeInBits();

    float getDuration();

    int getChannels();

    /**
     * The eight info strings default to null. What each one holds is decided by the analyser that
     * fills it.
     */
    default String getInfoStr1() {
	return null;
	}

    default String getInfoStr2() {
	return null;
	}

    default String getInfoStr3() {
	return null;
	}

    default String getInfoStr4() {
	return null;
	}

    default String getInfoStr5() {
	return null;
	}

    default String getInfoStr6() {
	return null;
	}

    default String getInfoStr7() {
	return null;
	}

    default String getInfoStr8() {
	return null;
	}

    /**
     * Returns null, not an empty array, when no chords are known.
     */
    default ChordInfo[] getChords() {
	return null;
	}

    /**
     * Return additional extra information field readed from music file.
     * @return Array of <code>Data[]</code> with non modifiable data from analyzed
     * file or null if file contain no additional data fields.
     */
    default Data[] getExtraData() {
	return null;
	}

    /**
     * Deprecated. itFileAnalyser.getFilePlayer(File) creates players instead.
     */
    @Deprecated
    default itFilePlayer getFilePlayer() {
	return null;
	}
    }
