/*
 * Default file-name text for an entry: its toString, or "--" when null.
 */
package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.clArchiveEntry;

public interface FileNameFormatter {
	default String formatFileName( clArchiveEntry entry ) {
		return entry!=null?entry.toString():"--";
	}
}
