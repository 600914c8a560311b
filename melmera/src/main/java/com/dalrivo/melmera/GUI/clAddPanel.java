/*
 * Swing panel for choosing files to add to the archive. It shows either a file chooser that
 * browses folders or a one-column table of dropped files, switched through a CardLayout by Mode.
 * It also holds editors for default values (tags, type, builder flag, rating, description, related
 * entries), which are packed into a DefaultValues object. That object is sent with the ADD event,
 * or saved and restored under the preference "default.values". The widgets are built once by
 * create(). Each gainMPFocus call recompiles the ongoing-file regex and picks the mode. The file
 * filters read the shared fields skipOngoingFiles, ongoingpattern and limittounknowfiles, so the
 * views are rescanned whenever those change.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.dalrivo.swing.MultiButton;
import com.dalrivo.swing.ZMultiplePagesPanel;
import com.dalrivo.swing.ZTextBarSeparator;
import com.dalrivo.swing.clComboBox;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.enRating;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.RowFilter;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Widgets are not built in the constructor; create() builds them on first use. As a
 * PropertyChangeListener the panel only reacts to the "archive" property.
 */
public class clAddPanel extends MelmeraPanel implements ZMultiplePagesPanel.DifferedCreation, ZMultiplePagesPanel.MultiplePageComponent, PropertyChangeListener{
	
	/**
	 * Key in filters for the filter that accepts every extension known to the analysers;
	 * pushDefaultValues falls back to it when no saved key matches.
	 */
	protected final String ALLKNOWN_FILTER= "ALLKNOWN";
	/**
	 * Key in filters for the filter that applies only the directory, ongoing-file and unknown-file
	 * rules of LimitableFilter.
	 */
	protected final String ALL_FILTER= "ALL";
	
	protected JPanel filespanel = new JPanel();
	protected MelmeraFileChooser filechooser;
	protected JTable droppedfilechooser;
	
	protected JPanel playerpanel = new JPanel();
	protected DefaultPlayerBox droppedfileplayer;
	protected DefaultTagsPanel panTags_Source;
	protected DefaultTagsPanel panTags_Feeling;
    protected AbstractRelatedEntriesPanel panRelEntries;
    protected itMelmeraEditor selRating;
    protected itMelmeraEditor lstType;
    protected itMelmeraEditor chkHasBuilder;
    protected JTextArea txtDescription;

    protected JCheckBox chkParseSubdir;
    protected JCheckBox chkIncludeTempFiles;
    protected JCheckBox chkLimitToUnknown;
    protected clComboBox lstBehaviour;
    
    /**
     * When true and ongoingpattern is set, LimitableFilter rejects files whose name matches the
     * pattern.
     */
    protected boolean skipOngoingFiles;
    /**
     * Null when the "ongoingregexp" preference is blank; recompiled on every gainMPFocus call.
     */
    protected Pattern ongoingpattern = null;
    /**
     * When true, LimitableFilter accepts only files for which clArchiveEntry.readFromDbLimited
     * returns null.
     */
    protected boolean limittounknowfiles;
	/**
	 * Maps each LimitableFilter's short description to the filter, filled by the overridden
	 * addChoosableFileFilter, so a saved short description can reselect the same filter.
	 */
	protected Map<String, FileFilter> filters;
	
    protected static Logger loggerGUI = Logger.getLogger(clAddPanel.class);
    protected boolean isCreated = false;
	/**
	 * Set when no archive exists while the widgets are built; propertyChange then loads the saved
	 * defaults once and clears it.
	 */
	protected boolean shouldreaddefaults = false;
	private clArchive archive;
	protected List<String> dbfiles = new ArrayList<>();
	
	public clAddPanel() {
		loggerGUI.debug("Instanciate new Add panel");
	}

	/**
	 * A blank preference turns skipping off; otherwise skipOngoingFiles keeps its current value.
	 * Pattern.compile throws PatternSyntaxException on an invalid regex, and the exception
	 * propagates out of gainMPFocus. The method needs chkIncludeTempFiles, so it must run after
	 * create().
	 */
	private void compileOngoingFilePattern() {
		String regexp = MyApp.getInstance().getPreference("ongoingregexp", "");
		if(regexp.trim().isEmpty()) {
			skipOngoingFiles = false;
			ongoingpattern = null;
		}
		else {
			ongoingpattern = Pattern.compile(regexp);
		}
		chkIncludeTempFiles.setEnabled(ongoingpattern!= null);
	}

	/**
	 * Runs at most once. The listener is registered after jbInit, so the resetDefaultValues call
	 * in propertyChange always finds the widgets built.
	 */
	public void create(){
		if(isCreated)
			return;			
		isCreated = true;
		archive = MyApp.getInstance().getArchive();
		jbInit();
		MyApp.getInstance().addPropertyChangeListener("archive", this);
		computeDbFiles();
	}
	
	public boolean isCreated(){
		return isCreated;
	}
	
	private void jbInit() {
		loggerGUI.info("Add panel: init");
		// Two columns, one for labels and one growing field column; only the first row grows, so
		// the file area takes any extra height.
		setLayout(new MigLayout("gapx 5lp, gapy 3lp, align leading",
				"[align label][fill, grow]",
				"[grow][][][][][][][][][][]"));

		//init filechooser
		initFileChooser();
		
		// Each card is keyed by a Mode name, and setMode shows the card with the matching key.
		filespanel = new JPanel();
		CardLayout cardlayout = new CardLayout();
		filespanel.setLayout(cardlayout);
		filespanel.add(filechooser, Mode.NORMAL.name());
		JScrollPane sc = new JScrollPane(droppedfilechooser);
		// Makes the table fill the whole scroll pane height even when it holds few rows.
		droppedfilechooser.setFillsViewportHeight(true);
		filespanel.add(sc, Mode.ONDROP.name());
		
		add(filespanel, "span 2, grow"); //$NON-NLS-1$
		
		//Displays separator text
		ZTextBarSeparator sep = new clDefaultTextBarSepartor(MyApp.getInstance().getLabel("labAddOptionsPanel"));
		add(sep, "newline, span 2, width 100%"); //$NON-NLS-1$
		
		chkParseSubdir = new JCheckBox(MyApp.getInstance().getLabel("labAddOptionParseSubdirectories"), true);
		// The split makes this checkbox share one centred row with the following option
		// components.
		add(chkParseSubdir, "newline, span 2, split 5, align center, gapafter 10lp"); //$NON-NLS-1$

		
		
        // Copies the checkbox state into skipOngoingFiles, then refreshes both views so the
        // filters are applied again with the new value.
        AbstractAction action = new AbstractAction(MyApp.getInstance().getLabel("labAddOptionIncludeOngoing")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				skipOngoingFiles = chkIncludeTempFiles.isSelected();
				filechooser.rescanCurrentDirectory();
				((DroppedFilesTableModel)droppedfilechooser.getModel()).fireTableDataChanged();
			}
        };
		// Starts from the field, which is false until pushDefaultValues sets it.
		action.putValue(AbstractAction.SELECTED_KEY, skipOngoingFiles);
        chkIncludeTempFiles = new JCheckBox(action);
		add(chkIncludeTempFiles);
		// Disabled while no ongoing pattern is compiled; compileOngoingFilePattern updates this on
		// each focus gain.
		chkIncludeTempFiles.setEnabled(ongoingpattern!= null);

		action = new AbstractAction(MyApp.getInstance().getLabel("labAddOptionLimitToUnknownFiles")) { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				// Re-reads both option checkboxes, because this handler also refreshes the views
				// that depend on skipOngoingFiles.
				skipOngoingFiles = chkIncludeTempFiles != null ? chkIncludeTempFiles.isSelected() : true;
				limittounknowfiles = chkLimitToUnknown.isSelected();
				// The cached database files are recomputed before the rescan that runs the
				// filters.
				computeDbFiles();
				filechooser.rescanCurrentDirectory();
				((DroppedFilesTableModel)droppedfilechooser.getModel()).fireTableDataChanged();
			}
        };
		action.putValue(AbstractAction.SELECTED_KEY, limittounknowfiles);
        chkLimitToUnknown = new JCheckBox(action);
		add(chkLimitToUnknown);

		JLabel labBehaviour = new JLabel(MyApp.getInstance().getLabel("labAddOptionBehaviour")); //$NON-NLS-1$
		add(labBehaviour, "gapafter 5"); //$NON-NLS-1$
		JLabel[] behaviours = {
			new JLabel(MyApp.getInstance().getLabel("labAddOptionBehaviourReplace")),
			new JLabel(MyApp.getInstance().getLabel("labAddOptionBehaviourAdd")),
			new JLabel(MyApp.getInstance().getLabel("labAddOptionBehaviourNewTab")),
			new JLabel(MyApp.getInstance().getLabel("labAddOptionBehaviourNothing"))
		};
		lstBehaviour = new clComboBox(Behaviour.values(), behaviours);
		labBehaviour.setLabelFor(lstBehaviour);
		add(lstBehaviour);
	
		
		//Displays separator text
		sep = new clDefaultTextBarSepartor(MyApp.getInstance().getLabel("labAddDefaultValuesPanel")); //$NON-NLS-1$
		add(sep, "newline, span 2, width 100%"); //$NON-NLS-1$


		// The source tags editor exists only when its field format is active; everywhere else
		// panTags_Source is checked for null.
		if(MyApp.getInstance().mode.getFieldFormat(ColumnField.TAGS_SOURCE).isActif()) {
			add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailTagsSource")), "newline"); //$NON-NLS-1$ //$NON-NLS-2$
		    panTags_Source = new DefaultTagsPanel(false);
		    add(panTags_Source);
		}
	    // Unlike the source tags, the feeling tags panel is always created.
	    panTags_Feeling = new DefaultTagsPanel(true);

	    
	    lstType = createEditor("type"); //$NON-NLS-1$
	    chkHasBuilder = createEditor("builder"); //$NON-NLS-1$
	    // createEditor returns null when a column has no editable field format, so each of these
	    // may be absent from the layout.
	    selRating = createEditor("colRating"); //$NON-NLS-1$

	    add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailTagsFeeling")), "newline"); //$NON-NLS-1$ //$NON-NLS-2$
	    // With neither type nor builder editor, the split keeps the rating editor on the
	    // feeling-tags row; otherwise the rating joins the type/builder row below.
	    if(lstType== null && chkHasBuilder==null) {
			add(panTags_Feeling, "split 3, grow"); //$NON-NLS-1$
		}
		else {
			add(panTags_Feeling, "grow"); //$NON-NLS-1$
		}
		
		//Builder type and rating
	    if (lstType != null) {
	    	add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailType")), "newline"); //$NON-NLS-1$ //$NON-NLS-2$
			if (chkHasBuilder != null) {
				add((JComponent) lstType, "split 5, height 20!, width 40:100:200"); //$NON-NLS-1$
				add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailHasBuilder")), "gap 10lp"); //$NON-NLS-1$ //$NON-NLS-2$
				add((JComponent) chkHasBuilder, "growx 0"); //$NON-NLS-1$
			} else {
				add((JComponent) lstType, "split 3, height 20!, width 40:100:200"); //$NON-NLS-1$
			}
		} else if (chkHasBuilder != null) {
			add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailHasBuilder")), "newline"); //$NON-NLS-1$ //$NON-NLS-2$
			add((JComponent) chkHasBuilder, "split 3, growx 0"); 		//$NON-NLS-1$
		} 
		// Pushed to the right end of whichever row is still open.
		add((JComponent) selRating, "span 2, gap push, grow 0, shrink 0"); //$NON-NLS-1$

	    add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailDescription")), "newline"); //$NON-NLS-1$ //$NON-NLS-2$
		//Displays description
		txtDescription = new JTextArea( );
		txtDescription.setEditable(true);
		txtDescription.setLineWrap(true);
		txtDescription.setWrapStyleWord(true);
		JScrollPane areaScrollPane = new JScrollPane(txtDescription,
		    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		areaScrollPane.setOpaque(true);
		areaScrollPane.setMinimumSize(new Dimension(18, 30));
		add(areaScrollPane, "grow"); //$NON-NLS-1$
	
	
	    add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailRelEntries")), "newline, aligny top, gaptop 8lp "); //$NON-NLS-1$ //$NON-NLS-2$
	    panRelEntries = new clRelatedEntriesPanel(null);
	    panRelEntries.setOpaque(true);
	    
	    add(panRelEntries, "grow");
	    
	    //File player
		playerpanel = new JPanel(new CardLayout());
		
		droppedfileplayer = new DefaultPlayerBox();
		// Selecting rows in the dropped-files table loads the first selected file into the
		// drop-mode player.
		droppedfilechooser.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				droppedfilechooser_valueChanged(e);
			}
		});
		
		// The player cards use the same Mode keys as the file cards, so setMode switches both
		// together.
		playerpanel.add(filechooser.getPlayerBox(), Mode.NORMAL.name());
		playerpanel.add(droppedfileplayer, Mode.ONDROP.name());
		add(playerpanel, "newline, span 2, split 2"); //$NON-NLS-1$
		
		ButtonPanel bp = new ButtonPanel();
		
		// Search Button
		JButton btnSearch = new JButton(MyApp.getInstance().getLabel("btnFileChooserAudio")); //$NON-NLS-1$
		btnSearch.setActionCommand("OK"); //$NON-NLS-1$
		btnSearch.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The event carries the chosen Behaviour and a fresh snapshot of the default
				// values taken at click time.
				PanelActionEvent pe = new PanelActionEvent(PanelActionEvent.PanelEventType.ADD,
						e, (Behaviour) lstBehaviour.getSelectedItem(), getDefaultValues());
				fireActionPerformed(pe);
			}
		}
		);                
		
		// Annuler Button
		JButton btnAnnuler = new JButton(MyApp.getInstance().getLabel("OptionPane.cancelButtonText")); //$NON-NLS-1$
		btnAnnuler.setActionCommand("CANCEL"); //$NON-NLS-1$
		btnAnnuler.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed(new CancelActionEvent(e));
			}
		}
		);                
		
        // Default value Button
		final MultiButton btnDefValues = new MultiButton(MyApp.getInstance().getLabel("btnDefaultValues")); //$NON-NLS-1$
		btnDefValues.add(new JMenuItem(new AbstractAction(MyApp.getInstance().getLabel("btnResetDefaultValues")) { //$NON-NLS-1$
				public void actionPerformed(ActionEvent e) {
					resetDefaultValues();
				}
			}));
		btnDefValues.add(new JMenuItem(new AbstractAction(MyApp.getInstance().getLabel("btnClearDefaultValues")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				clearDefaultValues();
			}
		}));
		btnDefValues.add(new JMenuItem(new AbstractAction(MyApp.getInstance().getLabel("btnSaveDefaultValues")) { //$NON-NLS-1$
			public void actionPerformed(ActionEvent e) {
				saveDefaultValues();
			}
		}));
		
		bp.addButton(btnSearch);
		bp.addButton(btnDefValues);
		bp.addButton(btnAnnuler, ButtonPanel.CANCEL_BUTTON);
		add(bp, "gap push");
			
		// With an archive already present the saved defaults are loaded now; otherwise loading
		// waits for the "archive" property change.
		if(MyApp.getInstance().getArchive() != null) {
			resetDefaultValues();
		}
		else {
			shouldreaddefaults = true;
		}		
	}



	/**
	 * Looks up the column's field format, instantiates its search editor class, and falls back to
	 * its editor class if the result is null. Any reflective failure is logged and yields null, so
	 * that field is left out of the layout.
	 */
	protected itMelmeraEditor createEditor(String colName) {
		DataFieldFormat dff = MyApp.getInstance().mode.getFieldFormat(colName);
		if(dff == null || !dff.isEditable()) {
			return null;
		}
		try {
			itMelmeraEditor editor = dff.getSearchEditorClass().newInstance();
			if (editor == null) {
				editor = dff.getEditorClass().newInstance();
			}
			return editor;
		} catch (Exception ex) {
			loggerGUI.error("While creating Renderer for " + colName, ex);
			return null;
		} 
	}	
	
	/**
	 * filters must exist before the chooser is built, because the overridden
	 * addChoosableFileFilter writes into it. Filters are added in order: ALL, ALLKNOWN, one per
	 * analyser (only with more than one analyser), then one per extension.
	 */
	private void initFileChooser() throws IllegalArgumentException {
		filters = new HashMap<>(5);
		filechooser = new MelmeraFileChooser() {

			@Override
			public void addChoosableFileFilter(FileFilter filter) {
				super.addChoosableFileFilter(filter);
				// Filters that are not LimitableFilter, such as a plain accept-all filter, are not
				// put in the map and so cannot be restored by key.
				if (filter instanceof LimitableFilter) {
					filters.put(((LimitableFilter)filter).getShortDesc(),
							filter);
				}
			}
		};
		filechooser.setAcceptAllFileFilterUsed(false);
		filechooser.setMultiSelectionEnabled(true);
		filechooser
				.setApproveButtonText(MyApp.getInstance().getLabel("btnFileChooserAudio")); //$NON-NLS-1$
		filechooser
				.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		filechooser.setControlButtonsAreShown(false);

		DroppedFilesTableModel model = new DroppedFilesTableModel();
		droppedfilechooser = new JTable(model);
		
		TableRowSorter<DroppedFilesTableModel> sorter = new TableRowSorter<>(model);
		droppedfilechooser.setRowSorter(sorter);

        filechooser.addChoosableFileFilter(new LimitableFilter(ALL_FILTER,
        		MyApp.getInstance().getLabel(
        				"labAddOptionAudioAllFiles"))); //$NON-NLS-1$
		String[] types = FileAnalyserProvider.getInstance().getExtensions();
		// Without any known extension only the ALL filter exists, the dropped table gets no row
		// filter, and filters.get(ALLKNOWN_FILTER) yields null.
		if (types != null && types.length > 0) {
			final FileNameExtensionLimitableFilter allknownFilter = new FileNameExtensionLimitableFilter(
					ALLKNOWN_FILTER,
					MyApp.getInstance().getLabel(
							"labAddOptionAudioAllSupportedFiles"), types); //$NON-NLS-1$
			filechooser.addChoosableFileFilter(allknownFilter);
			RowFilter<Object, Object> filter = new RowFilter<Object, Object>() {
				@Override
				public boolean include(Entry<? extends Object, ? extends Object> entry) {
					// Column 0 of DroppedFilesTableModel holds the File; the dropped table always
					// uses the all-known filter, whichever filter the chooser has selected.
					File file = (File) entry.getValue(0);
					return allknownFilter.accept(file);
				}
				
			};
			sorter.setRowFilter(filter);

			//Add a filter for each analyser
			itFileAnalyser[] analysers = FileAnalyserProvider.getInstance().getAnalysers();
			// Each analyser filter is keyed by its file type name, or by the analyser name when
			// there is none. For extensions {wav, aif} the label text becomes "*.wav, *.aif".
			if(analysers.length > 1) {
				Stream.of(analysers).forEach(
						analyser -> {
							String[] exts = analyser.getExtentions();
							String extsText = Stream.of(exts).map(ext -> "*." + ext).collect(Collectors.joining(", "));
							String allTypeLabel = MyApp
									.getInstance()
									.getFormattedLabel(
											"labAddOptionAudioAllTypeFiles", //$NON-NLS-1$
											(analyser.getFileTypeName() != null) ? 
													analyser.getFileTypeName() : extsText,
													extsText);

							FileFilter analyserFilter = new FileNameExtensionLimitableFilter(
									analyser.getFileTypeName() != null ? analyser.getFileTypeName() : analyser.getName(),
									allTypeLabel, exts);
							filechooser.addChoosableFileFilter(analyserFilter);
						}		
					);
			}
			
			// One filter per extension, keyed by the extension itself; for "mp3" the label is
			// built from "mp3" and "*.mp3". A key equal to an earlier one replaces that entry in
			// filters.
			Stream.of(types).forEach(
					ext -> {
						String label = MyApp
								.getInstance()
								.getFormattedLabel(
										"labAddOptionAudioAllTypeFiles", //$NON-NLS-1$
										ext.toString(),
										"*." + ext);
							FileFilter analyserFilter = new FileNameExtensionLimitableFilter(
									ext, label, ext);
							filechooser.addChoosableFileFilter(analyserFilter);
					}		
					);
			
		}
		
        // Every directory change of the chooser leads to computeDbFiles.
        filechooser.addPropertyChangeListener("directoryChanged", this::fileChooser_propertyChange);				
	}

	public FileFilter getFileFilter() {
		return filechooser.getFileFilter();
	}

	/**
	 * Adds the current folder as a known folder
	 */
	public void addCurrentFolderAsKnownFolder() {
		filechooser.addCurrentFolderAsKnownFolder();
	}
	

	/**
	 * NORMAL mode returns the chooser's selection. ONDROP returns the selected rows, or every
	 * visible row when nothing is selected.
	 */
	public File[] getSelectedFiles(){
		if (Mode.NORMAL.equals(mode)) {
			return filechooser.getSelectedFiles();
		} else {
			File[] files = getSelectedDroppedFiles();
			if (files.length == 0) {
				files = new File[droppedfilechooser.getRowCount()]; // the files shown: those the row filter keeps
				for(int i=0; i < files.length; i++) {
					files[i] = (File) droppedfilechooser.getValueAt(i, 0);
				}
			}
			return files;
		}
	}

	private File[] getSelectedDroppedFiles() {
		int[] idxs = droppedfilechooser.getSelectedRows();
		File[] files = new File[idxs.length];
		for(int i=0; i < idxs.length; i++) {
			// Selected rows are view indexes; the sorter may filter or reorder rows, so each index
			// is converted before the model is read.
			int idx = droppedfilechooser.convertRowIndexToModel(idxs[i]);
			files[i] = (File) droppedfilechooser.getModel().getValueAt(idx, 0);
		}
		return files;
	}	
	/**
	 * The mode is switched first so the table card is showing; setFiles then fires the data change
	 * that fills it.
	 */
	public void setDroppedFiles(List<File> files) {
		setMode(Mode.ONDROP);
		for(File file : files) {
			System.out.println(file);
		}
		((DroppedFilesTableModel)droppedfilechooser.getModel()).setFiles(files);
	}	
	/**
	 * force refresh of filechooser
	 */
	public void refreshList(){
		filechooser.rescanCurrentDirectory();
	}
	

	/**
	 * Loads the serialized DefaultValues. When nothing is saved the preference yields null, which
	 * gives the same result as clearDefaultValues. The chooser selection is emptied in both
	 * methods.
	 */
	protected void resetDefaultValues() {
		pushDefaultValues( (DefaultValues) MyApp.getInstance().getSerializablePreference("default.values", null));
		filechooser.setSelectedFile(null);
		loggerGUI.debug("Reset Default values");
	}
	protected void clearDefaultValues() {
		pushDefaultValues(null);
		filechooser.setSelectedFile(null);
		loggerGUI.debug("Clear Default values");
	}
	/**
	 * Stored under the same key resetDefaultValues reads, so a later reset restores this snapshot.
	 */
	protected void saveDefaultValues() {
		MyApp.getInstance().setSerializablePreference("default.values", getDefaultValues());
		loggerGUI.debug("Save Default values");
	}
	

	/**
	 * With null, fixed defaults are applied: empty description, rating UR, APPEND behaviour,
	 * subdirectories off, limit to unknown on, ALLKNOWN filter. Otherwise every value is copied,
	 * and a filter key missing from filters falls back to ALLKNOWN.
	 */
	private void pushDefaultValues(DefaultValues values) {
		if(values == null) {
			txtDescription.setText(""); //$NON-NLS-1$
			selRating.setValue(enRating.UR);
			if (lstType!= null) {
				lstType.setValues(null);
			}
			panRelEntries.setValues(null);
			if (panTags_Source != null) {
				panTags_Source.setValues(null);
			}
			panTags_Feeling.setValues(null);
			if (chkHasBuilder != null) {
				chkHasBuilder.setValue(false);
			}
			if(chkIncludeTempFiles !=null) {
				chkIncludeTempFiles.setSelected(false);
			}
			chkParseSubdir.setSelected(false);
			lstBehaviour.setSelectedItem(Behaviour.APPEND);
			chkLimitToUnknown.setSelected(true);
			filechooser.setFileFilter(filters.get(ALLKNOWN_FILTER));
		}
		else {
			txtDescription.setText(values.getDescription());
			selRating.setValue(values.getRating());
			if (lstType!= null) {
				lstType.setValue(values.getType());
			}
			panRelEntries.setValues(values.getRelEntries());
			if (panTags_Source != null) {
				panTags_Source.setValues(values.getTagsSource());
			}
			panTags_Feeling.setValues(values.getTagsFeeling());
			if (chkHasBuilder != null) {
				chkHasBuilder.setValue(values.isRebuildable());
			}
			if(chkIncludeTempFiles !=null) {
				chkIncludeTempFiles.setSelected(values.isOptionSkipOngoingFiles());
			}			
			chkParseSubdir.setSelected(values.isOptionParseSubDir());
			chkLimitToUnknown.setSelected(values.isOptionLimitToUnknowFiles());
			FileFilter filter = filters.get(values.getOptionFileFilter());
			if(filter != null) {
				filechooser.setFileFilter(filter);
			}
			else {
				filechooser.setFileFilter(filters.get(ALLKNOWN_FILTER));
			}
		}
		// JCheckBox.setSelected fires no ActionEvent, so the checkbox actions do not run here and
		// the filter fields must be copied from the checkboxes by hand.
		skipOngoingFiles = chkIncludeTempFiles !=null ? chkIncludeTempFiles.isSelected() : false;
		limittounknowfiles = chkLimitToUnknown.isSelected();
	}


	/**
	 * Builds a new snapshot of the editors and options. The filter is stored by short description,
	 * or null for a non-LimitableFilter, which pushDefaultValues later maps to ALLKNOWN.
	 */
	public DefaultValues getDefaultValues(){
		DefaultValues defaults = new DefaultValues();
		defaults.setDescription(txtDescription.getText());
		defaults.setRating((enRating)selRating.getValue());
		if (lstType!= null) {
			// The type editor's value is cast to Integer; the cast fails with ClassCastException
			// if the editor returns any other non-null type.
			defaults.setType((Integer)lstType.getValue());
		}
		defaults.setRelEntries(panRelEntries.getRelations());
		if (panTags_Source != null) {
			defaults.setTagsSource(panTags_Source.getRelations());
		}
		defaults.setTagsFeeling(panTags_Feeling.getRelations());
		if (chkHasBuilder != null) {
			defaults.setRebuildable(Boolean.TRUE.equals(chkHasBuilder.getValue()));
		}
		defaults.setOptionSkipOngoingFiles(skipOngoingFiles);
		defaults.setOptionParseSubDir(chkParseSubdir.isSelected());
		defaults.setOptionLimitToUnknowFiles(limittounknowfiles);
		FileFilter filter = filechooser.getFileFilter();
		defaults.setOptionFileFilter(filter instanceof LimitableFilter ? ((LimitableFilter)filter).getShortDesc() : null);
		return defaults;
	}
	
	private enum Mode {
		NORMAL,
		ONDROP
	}
	private Mode mode = Mode.NORMAL;
	/**
	 * Command string that callers can pass to gainMPFocus(String) to open the panel in drop mode.
	 */
	public static final String DROP = Mode.ONDROP.name();

	/**
	 * Shows the matching card in both the file area and the player area, then refreshes the card
	 * now shown so option changes made while it was hidden take effect.
	 */
	protected void setMode(Mode newMode){
		mode = newMode;
		((CardLayout) filespanel.getLayout()).show(filespanel, mode.name()); 
		((CardLayout) playerpanel.getLayout()).show(playerpanel, mode.name()); 

		if (Mode.NORMAL.equals(mode)) {
			filechooser.rescanCurrentDirectory();
		} else {
			((DroppedFilesTableModel)droppedfilechooser.getModel()).fireTableDataChanged(); 
		}
	}

	public void gainMPFocus(){
		gainMPFocus(Mode.NORMAL.name());
	}

	/**
	 * The command is matched to a Mode by name: DROP gives ONDROP, while null or an unknown name
	 * gives NORMAL. The pattern is recompiled each time, so a changed preference applies on the
	 * next focus gain.
	 */
	public void gainMPFocus(String command) {

		Mode focusMode;
		if(command == null) {
			focusMode = Mode.NORMAL;
		}
		else {
			try {
				focusMode = Mode.valueOf(command);
			} catch (IllegalArgumentException e) {
				focusMode = Mode.NORMAL;
			}
		}

		loggerGUI.debug("Add panel: gained focus, with command:" + Objects.toString(command) + " and mode:"+ focusMode.toString());
		compileOngoingFilePattern();
		setMode(focusMode);
	}
	
	public void lostMPFocus(){
		loggerGUI.debug("Add panel: lost focus");
	}

	/**
	 * Never blocks the page switch.
	 */
	public boolean losingMPFocus(){
		loggerGUI.debug("Add panel: about to loose focus");
		return true;
	}
	
	/**
	 * Plays the first selected file, or clears the player when the selection is empty.
	 */
	public void droppedfilechooser_valueChanged(ListSelectionEvent e) {
		File[] files = getSelectedDroppedFiles();
		droppedfileplayer.setFile(files.length>0 ? files[0] : null);
	}
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Other properties are ignored. The deferred defaults are loaded only on the first archive
		// change after a build without an archive.
		if(!"archive".equals(evt.getPropertyName())) {
			return;
		}
		loggerGUI.debug("Add panel: refresh for archive");
		this.archive = (clArchive)evt.getNewValue();
		
		if (shouldreaddefaults) {
			resetDefaultValues();
			shouldreaddefaults = false;
		}
	}
	

	public void fileChooser_propertyChange(PropertyChangeEvent evt) {
		computeDbFiles();
	}

	// Clears the cached database files when not limiting to unknown files
	protected void computeDbFiles(){
		if(!limittounknowfiles) {
			dbfiles.clear();
			return;
		}
			
		filechooser.getCurrentDirectory();
	}

	/**
	 * The extension test runs first; a file passing it still has to pass the parent's ongoing-file
	 * and unknown-file rules.
	 */
	private class FileNameExtensionLimitableFilter extends LimitableFilter {
		final FileNameExtensionFilter orig;
		
		public FileNameExtensionLimitableFilter(String shortDesc, String description, String ... extensions) {
			super(shortDesc, description);
			orig = new FileNameExtensionFilter(description, extensions);
		}

		@Override
		public boolean accept(File f) {
			if(!orig.accept(f)){
				return false;				
			}
			return super.accept(f);
		}
	
	}

	private class LimitableFilter extends FileFilter {
		private String shortDesc;
		private String description;
		
		public LimitableFilter(String shortDesc, String description) {
			this.shortDesc = shortDesc;
			this.description = description;
		}
		
		@Override
		public boolean accept(File file) {
			// A null file is rejected. Directories are always accepted, so the chooser can still
			// browse into folders under any filter.
			if (file == null) {
				return false;
			}
			if (file.isDirectory()) {
				return true;
			}
			
			if(skipOngoingFiles && ongoingpattern!=null) {
				// Uses find, so the pattern may match anywhere in the name: a pattern "~" rejects
				// "take~.wav".
				if(ongoingpattern.matcher(file.getName()).find()) {
					return false;
				}
			}
			if(limittounknowfiles) {
				// Asks the database about every file each time the filter runs, so rescans can
				// cost one lookup per listed file.
				return clArchiveEntry.readFromDbLimited(file) == null;  
			}
			else {
				return true;
			}

		}

		@Override
		public String getDescription() {
			return description;
		}
		public String getShortDesc() {
			return shortDesc;
		}
	}
	
	/**
	 * Single-column model over a list of File. setFiles keeps the given list as it is, and the
	 * initial list is empty.
	 */
	protected static class DroppedFilesTableModel extends AbstractTableModel {
		private List<File> files = Collections.emptyList();

		public List<File> getFiles() {
			return files;
		}
		public void setFiles(List<File> files) {
			this.files = files;
			fireTableDataChanged();
		}
		@Override
		public int getRowCount() {
			return files.size();
		}
		@Override
		public int getColumnCount() {
			return 1;
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return files.get(rowIndex);
		}
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return File.class;
		}
		@Override
		public String getColumnName(int column) {
			return "File";
		}
	}

}
