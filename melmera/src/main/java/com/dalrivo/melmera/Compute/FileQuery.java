/*
 * Splits a requested path into a folder to search and an optional name to look for in it, keeping
 * the raw request for toString(). The request is made canonical where possible. If it names an
 * existing non-folder, or a missing path not ending in the separator or a dot, the folder becomes
 * its parent and the last name becomes the query. For a root, path stays null.
 */
package com.dalrivo.melmera.Compute;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileQuery
{
	private final String request;
	public final Path path;
	public final String query;
	public final boolean parseSubDir;
	public final boolean misplaced;

	@Deprecated
	public FileQuery(File folder,boolean parseSubDir,boolean misplaced)
	{
		this(folder.getPath(),parseSubDir,misplaced);
	}
	public FileQuery(String folder,boolean parseSubDir,boolean misplaced)
	{
		assert folder != null;
		request=folder;
		File asFile=new File(folder);
		try
		{
			// If canonicalisation fails, the uncanonical file is kept and the error is dropped.
			asFile=asFile.getCanonicalFile();
		}
		catch(IOException e)
		{}
		this.parseSubDir=parseSubDir;
		this.misplaced=misplaced;

		Path filePath=null;
		String queryName=null;
		if (asFile.getParent() != null) // not "/" or "C:\"
		{
			try
			{
				filePath=asFile.toPath();
			}
			catch(Exception e)
			{
			}
			if (filePath != null)
			{
				filePath=filePath.normalize();
				// Example: a missing "/music/new" gives path /music and query "new", while
				// "/music/new/" keeps path /music/new with a null query.
				if ((Files.exists(filePath) && ! Files.isDirectory (filePath)) ||
					 (Files.notExists(filePath) &&
					 ! (folder.endsWith(File.separator) || folder.endsWith("."))))
				{
					// if a normal file, not a folder
					// or a incomplete folder name => retain parent folder
					filePath=filePath.getParent().normalize();
					queryName=asFile.getName();
				}
			}
			else
			{
				try
				{
					// the path itself could not be built, fall back on its parent folder
					filePath=asFile.getParentFile().toPath();
					filePath=filePath.normalize();
					queryName=asFile.getName();
				}
				catch(Exception e2)
				{
				}
			}
		}
		else
		{
			filePath=null;
			queryName=asFile.getName();
		}
		path=filePath;
		query=queryName;
	}

	@Override
	public String toString()
	{
		return request;
	}
}
