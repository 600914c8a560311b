/*
 * Formats archive entries, or collections of them, as display text; parsing returns the input
 * string unchanged. A single entry shows its full file path, and a group shows a group label plus
 * its filename. A collection shows only its first element, adding a multiple-selection prefix and
 * a trailing ",..." when it has more than one element. One lazily created shared instance serves
 * all callers.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Collection;

public class ArchiveEntryFormat extends Format {

	private static ArchiveEntryFormat instance = null;
	
	public static ArchiveEntryFormat getInstance() {
		if (instance == null)
			instance = new ArchiveEntryFormat();
		return instance;
	} 
	
	private ArchiveEntryFormat() {}
	
	@Override
	public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
		// A lone entry: groups get the group label prefix, and other entries get the full path.
		if (obj instanceof clArchiveEntry)
			if (((clArchiveEntry)obj).isGroup())
				return formatGroup((clArchiveEntry) obj, toAppendTo, pos);
			else
				return formatOneOfOne((clArchiveEntry) obj, toAppendTo, pos);
		if (obj instanceof Collection) {
			if (((Collection) obj).isEmpty())
				return toAppendTo;
			// Example: a two-entry list of plain files yields "[<multiple label>] firstname,...",
			// showing the filename rather than the path. A one-entry list shows the full path.
			boolean single = ((Collection) obj).size() == 1;
			if (!single)
				toAppendTo.append("[")
						.append(MyApp.getInstance().getLabel("labMultipleSelection")).append("] ");
			Object item = ((Collection) obj).iterator().next();
			// An element that is not an entry is appended by its toString with no trailing ",...",
			// although the multiple-selection prefix may already have been written.
			if (! (item instanceof clArchiveEntry))
				return toAppendTo.append(item.toString());
			if (((clArchiveEntry)item).isGroup())
				formatGroup((clArchiveEntry) item, toAppendTo, pos);
			else if (single)
				formatOneOfOne((clArchiveEntry) item, toAppendTo, pos);
			else
				formatOneOfMany((clArchiveEntry) item, toAppendTo, pos);
			if (!single)
				toAppendTo.append(",...");
		} else toAppendTo.append(obj != null ? obj : "");
		return toAppendTo;
	}

	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// We return source for any parsing
		return source;
	}
	
	private StringBuffer formatGroup(clArchiveEntry obj, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append("[")
				.append(MyApp.getInstance().getLabel("labGroup")).append("] ")
				.append(obj.getFilename());
	}

	private StringBuffer formatOneOfMany(clArchiveEntry obj, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(obj.getFilename());
	}
	
	private StringBuffer formatOneOfOne(clArchiveEntry obj, StringBuffer toAppendTo, FieldPosition pos) {
		return toAppendTo.append(obj.getFile().getPath());
	}
	
	
}
