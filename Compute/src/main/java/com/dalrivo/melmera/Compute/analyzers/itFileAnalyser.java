package com.dalrivo.melmera.Compute.analyzers;

import java.io.File;
import java.io.IOException;

public interface itFileAnalyser
    {

    /**
     * The value -1 marks an analyser that states no category. It is the default returned by
     * getPluginCategory.
     */
    int CATEGORY_UNKNOWN = -1;

    /**
     * Category codes. getPluginCategory may return the sum of several of these.
     */
    int CATEGORY_OTHER = 0;

    int CATEGORY_SCORE = 1;

    int CATEGORY_AUDIO = 2;

    int CATEGORY_TEXT = 3;

    /**
     * Lets the analyser register its extra data types. Keep the instance that registerDataType
     * returns, since the application holds only one instance per type and it may differ from the
     * one passed in.
     */
    void registerDataTypeProvider(DataTypeProvider dataTypeProvider);

    /**
     * Get short language independent name.
     * @return short language independent name
     */
    String getName();

    /**
     * Get localized file type name used in list of filters.
     * @return localized file type name used in list of filters
     * or <code>null</code> if no filters will be added
     */
    default String getFileTypeName()
	{
	// Returning null keeps this analyser out of the file filter list.
	return null;
	}

    /**
     * Get short analyzer version. Version for analyser, not for
     * file.
     * @return short analyzer version
     */
    String getVersion();

    /**
     * Analyse specified file and return read data
     * and/or metadata. But sequence data with length more than amount of memory
     * should be not returned - <code>File</code> should return instead.
     * @param file file with audio or nottation data
     * @return data and/or metadata file, for text file (metadata, non music data)
     * null will be returned. <code>null</code> for unimplemented yet
     * @throws IOException
     */
    itFileInfo getFileInfo(File file) throws IOException;

    /**
     * Create file player for specified (just analysed) file for immediately play.
     * @param file file with audio or nottation data
     * @return file player for specified (just analysed) file
     */
    itFilePlayer getFilePlayer(File file);

    /**
     * Get file extentions, for which audio/score data analyser can be applied
     * @return array of file extentions without dot (lowercase string) or <code>null</code>
     * if no file can be loaded (temporary only)
     */
    String[] getExtentions();

    /**
     * @return true if anlyzed files or some part of files opened by this analyser
     * can be <em>easily</em> play or any conversion to buffers for player
     * will be applied card and big speed drop will never happened.
     */
    boolean areFilesPlayable();

    /**
     * Get categories is list should be this analyzer. More then one category
     * (sum of <code>CATEGORY_...</code>) can be set.
     * @return -1 (<code>CATEGORY_UNKNOWN</code>) as default value
     */
    default int getPluginCategory()
	{
	return CATEGORY_UNKNOWN;
	}

    /**
     * Check if this analyzer will be properly initialized. If not this
     * analayzer should not be loaded (add to list).
     * @return true as default value
     */
    default boolean isCorrecltyInitialized()
	{
	// Override to return false when setup failed, so that this analyser is not added to the list.
	return true;
	}

    }
