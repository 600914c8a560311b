package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.GUI.Melmera;
import com.dalrivo.melmera.GUI.clListTable;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.log4j.Logger;

/**
 * The drag and drop handler of a {@link clListTable}. Dragging from the table exports the files of the
 * selected entries; files dropped on the table are handed to {@link Melmera#dropFiles(List, clListTable)},
 * which opens the add page with them.
 */
public class ListTransferHandler extends TransferHandler {

	private final clListTable table;
	/**
	 * True while a drag starts from the table: it does not take its own files back
	 */
	private boolean exporting = false;

	protected static Logger loggerGUI = Logger.getLogger(ListTransferHandler.class);

	public ListTransferHandler(clListTable table) {
		this.table = table;
	}

	@Override
	public int getSourceActions(JComponent c) {
		// Copy only: dragged entries always stay in the table.
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		// Group entries are left out. Only the files of plain entries are exported.
		List<File> files = table.getSelectedSamples().stream()
				.filter(entry -> !entry.isGroup())
				.map(clArchiveEntry::getFile)
				.collect(Collectors.toList());
		// With no file to export, no transfer is created and the flag stays unset.
		if (files.isEmpty())
			return null;
		// Set only once a transfer exists. exportDone clears it when the drag ends.
		exporting = true;
		return new Transferable() {
			@Override
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.javaFileListFlavor };
			}

			@Override
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return DataFlavor.javaFileListFlavor.equals(flavor);
			}

			@Override
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(flavor))
					throw new UnsupportedFlavorException(flavor);
				// Every request returns the same list, built when the drag started.
				return files;
			}
		};
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		exporting = false;
	}

	@Override
	public boolean canImport(TransferSupport support) {
		// This refuses a drop while the table's own drag is running, so its files do not come back
		// in as new ones.
		return !exporting && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean importData(TransferSupport support) {
		// Checked again so that an import arriving during the table's own drag is refused here
		// too.
		if (!canImport(support))
			return false;
		try {
			List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			Melmera.getInstance().dropFiles(files, table);
			return true;
		} catch (UnsupportedFlavorException | IOException ex) {
			// A read failure is logged and reported as a refused import. dropFiles is not called.
			loggerGUI.error("While reading the files dropped on the list", ex);
			return false;
		}
	}
}
