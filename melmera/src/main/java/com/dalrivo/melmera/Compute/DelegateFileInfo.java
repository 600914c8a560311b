/*
 * Represents either a named group folder or a single media file, and forwards the analysis queries
 * to an itFileInfo. For a file, that itFileInfo comes from the analyser that FileAnalyserProvider
 * picks for it. The file constructor fails unless the file exists, is not a directory and has an
 * analyser. Before the analyser lookup it records the modification timestamp, the parent folder,
 * the name and the extension. A folder instance has no fileInfo, so every getter returns a
 * fallback instead: -1 for numbers, "" for the info strings, an empty Data array for extra data,
 * and null for chords.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.melmera.Compute.ExtraData.Data;
import com.dalrivo.melmera.Compute.analyzers.ChordInfo;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.analyzers.itFileInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Represents a folder or a file in the attached media
 *
 */
class DelegateFileInfo implements itFileInfo {

	// Physical file attributes that must be reread from the media
	// if file changes
	protected File file = null;
	protected File path = null;
	protected String filename = null;
	protected String filetype = null;
	protected long fileRefreshedTimestamp = 0;
	
	/**
	 * Stays null for folder instances, and that null is what selects the fallbacks in every getter
	 * below.
	 */
	private itFileInfo fileInfo = null;

	/**
	 * Constructor of a folder in the Attached media.
	 */
	public DelegateFileInfo(String groupname) {
		assert groupname != null;
		this.filename = groupname;
		// A folder keeps file and path null and its timestamp at 0, so only its name is
		// meaningful.
		this.filetype = "";
        }


    /**
     * FileNotFoundException for a missing file, plain IOException for a directory or a file type
     * with no analyser.
     */
    public DelegateFileInfo(File file) throws IOException{
        assert file != null;
        if (!file.exists()) {
            throw new FileNotFoundException();
        }
        if (file.isDirectory()) {
            throw new IOException("File cannot be a directory");
        }
        // the file exists
        // remembering its local file attributes
        this.fileRefreshedTimestamp = file.lastModified();

        this.file = file;

        this.path = file.getParentFile();
        filename = file.getName();
        filetype = clArchiveEntry.extractFileExtension(filename);

        itFileAnalyser analyzer = FileAnalyserProvider.getInstance().getAnalyser(file);
        if ( analyzer==null) {
            throw new IOException("No analyser found for this kind of file");
        }

        fileInfo = analyzer.getFileInfo(file);
    }

	/**
	 * Returns the parent folder of the local file
	 */
	public File getFile() {
		// Returns path, the parent directory, not the file field; a folder instance returns null.
		return path;
	}

	@Override
	public float getSampleRate() {
		// -1 marks "unknown" for folder instances; the numeric getters below use the same
		// sentinel.
		return fileInfo==null ? -1 :  fileInfo.getSampleRate();
	}

	@Override
	public int getSizeInBits() {
		return fileInfo==null ? -1 :  fileInfo.getSizeInBits();
	}

	@Override
	public float getDuration() {
		return fileInfo==null ? -1 :  fileInfo.getDuration();
	}

	@Override
	public int getChannels() {
		return fileInfo==null ? -1 :  fileInfo.getChannels();
	}

	@Override
	public String getInfoStr1() {
		// Folder instances yield "" for all eight info strings.
		return fileInfo==null ? "" :  fileInfo.getInfoStr1();
	}
	@Override
	public String getInfoStr2() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr2();
	}
	@Override
	public String getInfoStr3() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr3();
	}
	@Override
	public String getInfoStr4() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr4();
	}
	@Override
	public String getInfoStr5() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr5();
	}
	@Override
	public String getInfoStr6() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr6();
	}
	@Override
	public String getInfoStr7() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr7();
	}
	@Override
	public String getInfoStr8() {
		return fileInfo==null ? "" :  fileInfo.getInfoStr8();
	}

	@Override
	public Data[] getExtraData() {
		// A folder gets a new empty array on each call, so callers can loop over the result
		// without a null check.
		return fileInfo==null ? new Data[0] :  fileInfo.getExtraData();
	}

	@Override
	public ChordInfo[] getChords() {
		// Unlike extra data, a folder returns null here, not an empty array, so callers must check
		// for null.
		return fileInfo==null ? null :  fileInfo.getChords();
	}

}
