/*
 * Defines three shared criteria for archive-only, filesystem-only and mixed files, each pairing a
 * fixed description with a label read from the application's labels.
 */
package com.dalrivo.melmera.Compute;

public class FileCriteria extends AdhocCriteria
{
	private static final String format = "%s";

	/**
	 * These are built when the class loads, so MyApp.getInstance() must already work the first
	 * time FileCriteria is used.
	 */
	public static final FileCriteria ARCHIVE_ONLY_CRITERIA = new FileCriteria("archive",
			String			.format(format, MyApp.getInstance().getLabel("FileCriteriaArchive")));
	public static final FileCriteria FILESYSTEM_ONLY_CRITERIA = new FileCriteria("filesystem",
			String			.format(format, MyApp.getInstance().getLabel("FileCriteriaFilesystem")));
	public static final FileCriteria MIXED_CRITERIA = new FileCriteria("mixed",
			String			.format(format, MyApp.getInstance().getLabel("FileCriteriaMixed")));

	public FileCriteria(String description, String label)
	{
		super(description, label);
	}

}
