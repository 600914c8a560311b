/*
 * Shows the details of one or more archive entries in a MigLayout panel: a header with the name,
 * the file status and the first row's fields, then field renderers, related entries, groups, an
 * audio player and action buttons. setSamples filters the selection and stores it in samples, then
 * calls refresh, which sets every widget from samples. Listeners on the shown entries, on the
 * application's "archive" property and on the archive's "dogroups" property call refresh or
 * setSamples again. The delete, add and refresh buttons each run a SwingWorker on samples whose
 * done() calls setSamples to redisplay the result. Each new selection is also appended to a
 * history list, which historyNext and historyPrevious move through with a cursor.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.HooverableLabel;
import com.dalrivo.swing.ZIconButton;
import com.dalrivo.swing.ZSeparatedPanel;
import com.dalrivo.swing.utilities.SwingWorkerCompletionWaiter;
import com.dalrivo.utils.ZExtra;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.NonDatabaseEntry;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryTag;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.GUI.utils.LabelledRendererBuilder;
import com.dalrivo.melmera.GUI.utils.RowHelper;
import com.dalrivo.melmera.GUI.zrenderer.ArchiveEntryFormat;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Panneau d'affichage détaillé des échantillons (tags, source, ....)
 * 
 */
public abstract class AbstractSamplePanel extends MelmeraPanel implements PropertyChangeListener, FieldChangeListener {

    /**
     * Action command of the ActionEvent fired at the end of every setSamples call, including calls
     * that clear the panel, so listeners learn that the shown selection changed.
     */
    public static final String SelectionActionString = "selection";

    /**
     * These two markers are returned by computeFilesStatus alongside enFileStatus names; refresh
     * stores the result as the refresh button's action command, and btnRefresh_actionPerformed
     * switches on it.
     */
    static final String FILESTATUS_DUMMY = "DUMMY"; // Flag for a File entry inserted but not treated by filesystem functions
    static final String FILESTATUS_INCOMPATIBLE = "INCOMPATIBLE"; // Flag fro mixing a dummy and a file entry

    protected static Logger loggerGUI = Logger.getLogger(AbstractSamplePanel.class);

    /**
     * History management (samplePanel can be navigated) :
     * In history, each entry represente a set of samples displayed by the panel
     */
    private final ArrayList<List<clArchiveEntry>> history = new ArrayList<>();
    /**
     * Index in history of the selection now shown, or -1 while history is empty; historyAdd and
     * historyNext/historyPrevious keep it between -1 and history.size() - 1.
     */
    private int historyCursor = -1;
    /**
     * True only while historyNext or historyPrevious is calling setSamples, so the selection taken
     * from history is not appended to history a second time.
     */
    private boolean isIteratingHistory = false;

    /**
     * Used by refresh as the title label's error color when the status is MISPLACED.
     */
    public static Color getMisplacedColor() {
	return Color.orange;
    }

    /**
     * Used by refresh as the title label's error color when the status is NOT FOUND.
     */
    public static Color getNotFoundColor() {
	return Color.red;
    }

    public static Color getOutdatedColor() {
	return Color.blue;
    }

    /**
     * Entries currently shown after the filtering in setSamples; null, never empty, when nothing
     * is shown. The panel is registered as property listener on each of them.
     */
    private List<clArchiveEntry> samples = null;

    HooverableLabel labFile;
    JLabel labAlerte;
    JButton btnDelete;
    JButton btnRefresh;
    JButton btnExternalEditor;
    DefaultTagsPanel panTags_Source;
    DefaultTagsPanel panTags_Feeling;
    AbstractRelatedEntriesPanel panRelEntries;
    AbstractRelatedEntriesPanel panGroups;
    JLabel labGroups;
    DefaultPlayerBox playerBox;

    /**
     * Holds the renderers of the first row returned by getDefaultRows, placed in the header next
     * to the title; refresh hides it when the panel is empty or shows a group.
     */
    ZSeparatedPanel panFileInfo;

    // When the panel is being refreshedm don't send events !
    protected boolean refreshing = false;

    /**
     * Description of the first shown sample, set by refresh; "" when the panel is empty or the
     * description is null.
     */
    protected String origDescription = "";

    /**
     * Copy of the application's doGroups setting; it decides whether the groups label and panel
     * are visible and whether panGroups receives the samples.
     */
    protected boolean modeGroup = false;

    // Used when a file is not found, to locate it
    JFileChooser audioFileChooser = null;

    /**
     * Makes create run initPanel and initData only once per instance.
     */
    private boolean isCreated = false;

    /**
     * Every field renderer of the panel, both from the default rows and from the "more" dialog;
     * refresh and setEnabled go through this list.
     */
    private final List<LabelledItem<itMelmeraRenderer>> renderers = new ArrayList<>();

    /**
     * Must be called once after construction, before setSamples, since the constructor creates no
     * widget and setSamples uses playerBox. Any exception is logged, and isCreated is still set,
     * so a failed build is not retried.
     */
    public final void create() {
	if (isCreated) {
	    return;
	}
	loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
	loggerGUI.debug("Instanciate new Sample detail's panel");
	loggerGUI.trace("---clSamplePanel-clSamplePanel#archive:" + MyApp.getInstance().getArchive() + "("
		+ Thread.currentThread() + ")" + (SwingUtilities.isEventDispatchThread() ? "EDT" : "Not EDT"));

	try {
	    initPanel();
	    initData();

	} catch (Exception ex) {
	    loggerGUI.error("While creating clSamplePanel", ex);
	}

	isCreated = true;
    }

    /**
     * Only stores the results panel; the tag panels use it in whichSearchOptions to get the
     * current query.
     */
    protected AbstractSamplePanel(clResultsPanel parent) {
	this.parent = parent;
    }

    /* This should return all the row to include in the layout */
    protected abstract List<EntryPanelRow<itMelmeraRenderer>> getDefaultRows();

    Font fontTitle;

    /**
     * Les différents éléments de l'IHM sont placés là
     * 
     * @throws Exception
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void initPanel() throws Exception {

	// Two columns: a label column and a growing column that fills. rowConstraints collects one
	// "[]" per row and is applied to the layout at the end of initPanel.
	MigLayout migLayout = new MigLayout("gapx 5lp, gapy 3lp, align leading", "[][fill, grow]");
	StringBuilder rowConstraints = new StringBuilder();

	setLayout(migLayout);

	// REport headers
	rowConstraints.append("[]");

	labAlerte = new JLabel(MyApp.getInstance().getIcon("alert.png"));
	labFile = new HooverableLabel();
	fontTitle = labFile.getFont();
	fontTitle = fontTitle.deriveFont(Font.BOLD);
	// The title is the label's font in bold at 1.2 times its size; the separator between header
	// fields uses 0.8 times.
	labFile.setFont(fontTitle.deriveFont(fontTitle.getSize2D() * 1.2f));
	labFile.setErrorColor(Color.red, null);

	JLabel separator = new JLabel("-");
	separator.setFont(fontTitle.deriveFont(fontTitle.getSize2D() * .8f));

	List<EntryPanelRow<itMelmeraRenderer>> rows = getDefaultRows();

	// "split 3" places the alert icon, the title and panFileInfo in one cell spanning both
	// columns; hidemode 2 hides the alert icon when it is not visible.
	add(this.labAlerte, "span 2, split 3, hidemode 2");
	add(this.labFile, "growx, shrinkx, width 20:pref,height 40!, aligny center");

	panFileInfo = new ZSeparatedPanel(separator);

	// The first row's right-side items go into the header and the row is removed, so RowHelper
	// does not lay it out a second time; the list from getDefaultRows must therefore accept
	// remove(0) when it is not empty.
	if (rows.size() > 0) {

	    EntryPanelRow<itMelmeraRenderer> row = rows.get(0);
	    for (LabelledItem<itMelmeraRenderer> component : row.getRightElements()) {
		panFileInfo.add((JComponent) component.getValueRenderer());
		renderers.add(component);
	    }

	    rows.remove(0);
	}

	add(panFileInfo, "growx 0, shrinkx, aligny center");

	// The remaining rows are laid out by RowHelper, which is given the row constraints and the
	// renderers list.
	RowHelper.layoutRows(this, rows, rowConstraints, renderers);

	rowConstraints.append("[]");
	// Related entries
	add(new JLabel(MyApp.getInstance().getLabel("labSampleDetailRelEntries")),
		"newline, aligny top, gaptop 8lp ");

	panRelEntries = new clRelatedEntriesPanel(this);
	add(panRelEntries, "grow");

	// Groups
	labGroups = new JLabel(MyApp.getInstance().getLabel("labSampleDetailGroups"));
	panGroups = new clGroupPanel(this);
	rowConstraints.append("[]");
	add(labGroups, "newline, aligny top, gaptop 8lp, hidemode 3 ");
	add(panGroups, "grow, hidemode 3");

	// Propagate tag change in list of entries to panel of groups (and the reverse)
	panRelEntries.addSampleElementListener(new SampleElementListener() {
	    @Override
	    public void sampleElementChanged(SampleElementEvent e) {
		if (e.getType() == SampleElementEvent.DELETE && modeGroup) {
		    panGroups.refresh();
		}
	    }
	});
	panGroups.addSampleElementListener(new SampleElementListener() {

	    @Override
	    public void sampleElementChanged(SampleElementEvent e) {
		panRelEntries.refresh();
	    }

	});

	// Add a "more..." button containing all fields not specifically defined above
	Set<LabelledItem<itMelmeraRenderer>> missing_fields = new LinkedHashSet<>();

	// Each active field format that is not special and not hidden, and that has no renderer yet
	// (the labelled continue skips those), gets a default renderer that reports edits to
	// fieldChange. For example, if the mode has fields A, B and C and the rows already cover A,
	// then B and C get renderers and go to the dialog. They are added to renderers too, so refresh
	// fills them like the others.
	nextCheck: for (DataFieldFormat check : MyApp.getInstance().mode) {
	    if (!check.isActif() || check.getDataField().isSpecialField() || check.isHidden()) {
		continue;
	    }

	    DataField dataField = check.getDataField();
	    for (LabelledItem<itMelmeraRenderer> renderer : renderers) {
		// If an existing field is already defined in the details panel
		if (renderer.getDataField().equals(dataField)) {
		    continue nextCheck;
		}
	    }
	    // Create a default field panel for the remaining fields

	    LabelledItem<itMelmeraRenderer> lr = new LabelledRendererBuilder(dataField)
		    .setFieldChangeListener(this).setTooltipTitle(dataField.getName()).build();
	    renderers.add(lr);
	    missing_fields.add(lr);
	}

	JButton btnMore = null;

	// The "..." button and its dialog exist only when at least one field is left over; the dialog
	// is built once here and reshown on each click.
	if (!missing_fields.isEmpty()) {
	    btnMore = new JButton("...");
	    MissingFieldsDialog dialog = new MissingFieldsDialog(SwingUtilities.getWindowAncestor(this),
		    missing_fields);
	    btnMore.addActionListener((e) -> {
		dialog.setVisible(true);
	    });
	}

	playerBox = new DefaultPlayerBox();

	// Lecteur audio
	rowConstraints.append("[]");
	// The cell holds the player, the "..." button when there is one, and the refresh, edit and
	// delete buttons, so the split count is 5 or 4.
	add(playerBox, "newline, span 2, hidemode 2, split " + (btnMore == null ? 4 : 5));
	// The player is shown only when the analyser provider reports that supported files can be
	// played.
	playerBox.setVisible(FileAnalyserProvider.getInstance().areSupportedFilesPlayable());

	if (btnMore != null) {
	    add(btnMore);
	}

	// Rafraichir l'info de l'entrée
	btnRefresh = new ZIconButton(MyApp.getInstance().getLabel("btnSampleRefresh"),
		MyApp.getInstance().getIcon("change.png"));
	btnRefresh.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		btnRefresh_actionPerformed(event);
	    }
	});

	// "gap push" takes all the free space before this button, which pushes the three action
	// buttons to the right end.
	add(btnRefresh, "gap push");

	// Edition via éditeur externe
	btnExternalEditor = new ZIconButton(MyApp.getInstance().getLabel("btnSampleEdit"),
		MyApp.getInstance().getIcon("edit.png"));
	btnExternalEditor.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		btnExternalEditor_actionPerformed(event);
	    }
	});

	add(btnExternalEditor);

	// Delete from database
	btnDelete = new ZIconButton(MyApp.getInstance().getLabel("btnSampleDelete"),
		MyApp.getInstance().getIcon("delete.png"));
	btnDelete.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent event) {
		btnDelete_actionPerformed(event);
	    }
	});

	add(btnDelete);

	// Applied only after every row has been added, once rowConstraints holds one entry per row.
	migLayout.setRowConstraints(rowConstraints.toString());
    }

    /**
     * Loads the initial state and listens to archive changes
     */
    protected void initData() {

	// refreshForArchive runs first to set the enabled state and modeGroup from the current
	// archive; setSamples(null) then leaves the panel empty, and the listener afterwards follows
	// later archive swaps.
	refreshForArchive();

	setSamples((List<clArchiveEntry>) null);
	// Listen to archive change
	MyApp.getInstance().addPropertyChangeListener("archive", this);
    }

    /**
     * Change sample shown by panel
     * 
     * @param newsample
     */
    public void setSamples(clArchiveEntry newsample) {
	// A null entry becomes a null list, which setSamples treats as a request to clear the panel.
	List<clArchiveEntry> newsamples = null;
	if (newsample != null) {
	    newsamples = new ArrayList<clArchiveEntry>(1);
	    newsamples.add(newsample);
	}

	setSamples(newsamples);
    }

    public void setSamples(List<clArchiveEntry> newsamples) {

	loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
	loggerGUI.debug(
		"Set samples in detail panel (" + (newsamples != null ? newsamples.size() : "null ") + " items)");

	// The player is stopped and the panel stops listening to the previous entries before samples
	// is replaced, so changes on entries no longer shown do not trigger refresh.
	playerBox.stop();

	if (samples != null) {
	    for (clArchiveEntry sample : samples) {
		sample.removePropertyChangeListener(this);
	    }
	}

	/**
	 * When asked to clear panel, we expect a null or empty list. A list containing only a null element can't
	 * be treated as a clear but as an anomaly and clearing the list as a side effect.
	 */
	if (newsamples != null && newsamples.size() != 0 && newsamples.get(0) != null) {
	    loggerGUI.debug("..samples are :" + newsamples.get(0).getFilename() + (newsamples.size() > 1 ? ", ..." : ""));
	    /**
	     * Groups must be shown only once (ie. when not in group mode)
	     * 
	     * We filter items if needed and we remove any group which is not alone in a selection
	     */
	    ArrayList<clArchiveEntry> lst = new ArrayList<>(newsamples.size());
	    // The first element is kept whatever it is; groups at later positions are dropped. If more
	    // than one element remains and the first is a group, it is dropped too. Example: [G1, S1,
	    // G2, S2] gives [G1, S1, S2] and then [S1, S2]; [G1, G2] gives [G1], which is kept because
	    // it stands alone.
	    for (int i = 0; i < newsamples.size(); i++) {
		if (i == 0 || !newsamples.get(i).isGroup()) {
		    lst.add(newsamples.get(i));
		}
	    }

	    if (lst.size() > 1 && lst.get(0).isGroup()) {
		lst.remove(0);
	    }

	    if (lst.size() > 0) {
		samples = lst;
	    } else {
		samples = null;
	    }
	} else {
	    loggerGUI.debug("..clear panel because samples is null, empty or 1st entry is null");
	    samples = null;
	}

	// refresh runs before the panel registers on the new entries, so it never sees an event from
	// them during the update.
	refresh();

	if (samples != null) {
	    // register to be informed when changes are made on entry
	    if (!isIteratingHistory) {
		// The filtered list is appended to history only for a new selection, not when the
		// selection was taken from history.
		historyAdd(samples);
	    }
	    for (clArchiveEntry sample : samples) {

		sample.addPropertyChangeListener(this);
	    }
	}

	fireActionPerformed(new ActionEvent(this, 0, SelectionActionString));
    }

    public List<clArchiveEntry> getSamples() {
	return samples;
    }

    /**
     * Réaffiche les informations courantes
     */
    protected void refresh() {

	// Three cases follow: nothing shown, a group shown alone, or one or more non-group entries.
	// refreshing stays true until the end so that renderer updates are not taken as user edits.
	loggerGUI.debug("..going to {refreshing} mode");
	playerBox.stop();
	refreshing = true;

	labGroups.setVisible(modeGroup);
	panGroups.setVisible(modeGroup);

	// Empty panel: every input is disabled, and the refresh button stays visible but disabled.
	if (samples == null) {
	    loggerGUI.debug("..clearing panel");
	    labAlerte.setVisible(false);
	    labFile.setText("--");
	    labFile.setIcon(null);
	    labFile.setToolTipText("");
	    labFile.setError(false);
	    panFileInfo.setVisible(false);

	    btnDelete.setEnabled(false);
	    btnRefresh.setVisible(true);
	    btnRefresh.setEnabled(false);
	    btnExternalEditor.setEnabled(false);

	    renderers.stream().forEach(r -> {
		r.valueRenderer.setSamples(null);
		r.valueRenderer.setEnabled(false);
	    });

	    panRelEntries.setValues(null);
	    panRelEntries.setEnabled(false);
	    if (modeGroup) {
		panGroups.setValues(null);
		panGroups.setEnabled(false);
	    }

	    origDescription = "";
	    labGroups.setText(MyApp.getInstance().getLabel("labSampleDetailGroups"));

	} else if (samples.get(0).isGroup()) {
	    loggerGUI.debug("..show a group");

	    clArchiveEntry e = samples.get(0);
	    labFile.setText(ArchiveEntryFormat.getInstance().format(e));
	    labFile.setToolTipText(e.getFilename());
	    panRelEntries.setEnabled(true);
	    panRelEntries.setSamples(samples);

	    if (modeGroup) {
		labGroups.setText(MyApp.getInstance().getLabel("labSampleDetailChildren"));
		panGroups.setEnabled(true);
		panGroups.setSamples(samples);
	    }
	    panFileInfo.setVisible(false);
	    btnRefresh.setVisible(false);
	    btnExternalEditor.setEnabled(true);

	    renderers.stream().forEach(r -> {
		if (r.getDataField().canGroup()) {
		    r.valueRenderer.setSamples(samples);
		    r.valueRenderer.setEnabled(true);

		} else {
		    r.valueRenderer.setSamples(null);
		    r.valueRenderer.setEnabled(false);
		}
	    });

	    btnDelete.setEnabled(true);
	    labAlerte.setVisible(false);

	} else {

	    loggerGUI.debug("..show one or more samples (no groups)");
	    boolean modifiable;
	    panFileInfo.setVisible(true);

	    String labfile = ArchiveEntryFormat.getInstance().format(samples);
	    labFile.setText(labfile);

	    // If multiple entries, don't indicate the filename ! Instead, show the list of
	    // file in the tooltip.
	    if (samples.size() != 1) {
		// The tooltip lists file names separated by ",<br>", for example
		// "<html>a.wav,<br>b.wav</html>". A length above 6 means something already follows the
		// "<html>" prefix, and the list stops with ", ..." once it passes 200 characters.
		StringBuilder sb = new StringBuilder("<html>");
		for (clArchiveEntry item : samples) {
		    if (sb.length() > 6) { // after "<html>"
			sb.append(",<br>");
		    }
		    sb.append(item.getFilename());
		    if (sb.length() > 200) {
			sb.append(", ...");
			break;
		    }
		}
		sb.append("</html>");
		labFile.setToolTipText(sb.toString());
		// With several entries, fields are editable only if every entry is modifiable; the
		// external editor only handles a single file, so it is disabled.
		modifiable = samples.stream().allMatch(e -> e.isModfiable());
		btnExternalEditor.setEnabled(false);

	    } else {

		clArchiveEntry e = samples.get(0);
		labFile.setToolTipText(labfile);
		labFile.setIcon(null);
		btnExternalEditor.setEnabled(true);
		modifiable = e.isModfiable();
	    }

	    // Éléments de la zone d'affichage de statut de fichiers
	    String status = computeFilesStatus(samples);

	    btnRefresh.setVisible(true);
	    btnRefresh.setEnabled(true);
	    btnRefresh.setActionCommand(status);
	    btnRefresh.setIcon(MyApp.getInstance().getIcon("change.png"));
	    btnRefresh.setToolTipText(MyApp.getInstance().getLabel("labSampleDetailRefreshMisplaced"));
	    labFile.setError(false);
	    labAlerte.setVisible(false);

	    if (clArchiveEntry.enFileStatus.NOTFOUND.name().equals(status)) {
		labFile.setErrorColor(AbstractSamplePanel.getNotFoundColor(), null);
		labFile.setError(true);
		btnRefresh.setToolTipText(MyApp.getInstance().getLabel("labSampleDetailRefreshNotFound"));
		labAlerte.setVisible(true);
		labAlerte.setToolTipText(MyApp.getInstance().getLabel("labSampleDetailFilesNotFound"));

	    } else if (clArchiveEntry.enFileStatus.MISPLACED.name().equals(status)) {
		labFile.setErrorColor(AbstractSamplePanel.getMisplacedColor(), null);
		labFile.setError(true);
		labAlerte.setVisible(true);
		labAlerte.setToolTipText(MyApp.getInstance().getLabel("labSampleDetailFilesMisplaced"));

	    } else if (FILESTATUS_DUMMY.equals(status)) {
		btnRefresh.setIcon(MyApp.getInstance().getIcon("add.png"));
		btnRefresh.setToolTipText(MyApp.getInstance().getLabel("labSampleDetailAddFile"));

	    } else if (FILESTATUS_INCOMPATIBLE.equals(status)) {
		btnRefresh.setEnabled(false);
	    }

	    origDescription = samples.get(0).getDescription();
	    if (origDescription == null) {
		origDescription = "";
	    }

	    // Only the first sample's file is checked on disk; the result sets the error state of
	    // renderers that are HooverableLabels.
	    boolean missing = false;
	    if (samples.size() > 0) {
		File f = samples.get(0).getFile();
		missing = !f.exists();
	    }
	    boolean error = missing;

	    renderers.stream().forEach(r -> {
		r.valueRenderer.setSamples(samples);
		// Renderers that are JLabels stay enabled even when the entries cannot be modified.
		r.valueRenderer.setEnabled(modifiable || r.valueRenderer instanceof JLabel);
		if (r.valueRenderer instanceof HooverableLabel)
		    ((HooverableLabel) r.valueRenderer).setError(error);
	    });

	    panRelEntries.setEnabled(modifiable);
	    panRelEntries.setSamples(samples);

	    if (modeGroup) {
		labGroups.setText(MyApp.getInstance().getLabel("labSampleDetailGroups"));
		panGroups.setEnabled(modifiable);
		panGroups.setSamples(samples);
	    }

	    btnDelete.setEnabled(modifiable);

	    ///// Player
	    clArchiveEntry toPlay = samples.size() > 0 ? samples.get(0) : null;

	    if (toPlay != null) {
		clArchiveEntry.enFileStatus st = toPlay.getFileStatus();
		if (toPlay.isGroup()) {
		    toPlay = null;

		} else if (!clArchiveEntry.enFileStatus.FOUND.equals(st)
			&& !clArchiveEntry.enFileStatus.OUTDATED.equals(st)) {
		    toPlay = null;
		}
	    }

	    playerBox.setFile(toPlay != null ? toPlay.getFile() : null);
	}

	// Revalidate and repaint because the visibility changes above alter the layout.
	revalidate();
	repaint();

	refreshing = false;
	loggerGUI.debug("..done, so we can leave the {refreshing} mode");
    }

    /**
     * The statuses are checked in order: all entries are NonDatabaseEntry gives DUMMY, only some
     * gives INCOMPATIBLE, then any NOT FOUND, then any MISPLACED, otherwise FOUND. Example: three
     * real entries, one NOT FOUND and one MISPLACED, give NOT FOUND. An empty list gives DUMMY,
     * since 0 dummies equals 0 entries.
     */
    private String computeFilesStatus(List<clArchiveEntry> samples) {

	int cTotal = samples.size();
	int cDummy = (int) samples.stream().filter(s -> s instanceof NonDatabaseEntry).count();

	if (cDummy == cTotal) {
	    return FILESTATUS_DUMMY;
	}

	if (cDummy != 0) {
	    /**
	     * At least one is a dummy but not all ! That may happen if user mixes different kind of entries (camera
	     * rolls, real entries, ...)
	     */
	    return AbstractSamplePanel.FILESTATUS_INCOMPATIBLE;
	}

	/// No dummies

	if (samples.stream().anyMatch(s -> clArchiveEntry.enFileStatus.NOTFOUND.equals(s.getFileStatus()))) {
	    return clArchiveEntry.enFileStatus.NOTFOUND.name();
	}

	if (samples.stream().anyMatch(s -> clArchiveEntry.enFileStatus.MISPLACED.equals(s.getFileStatus()))) {
	    return clArchiveEntry.enFileStatus.MISPLACED.name();
	}

	return clArchiveEntry.enFileStatus.FOUND.name();
    }

    /**
     * Writes a renderer's edit into every shown sample, with the edited DataField carried as the
     * event's propagation id. Nothing is written while refresh runs, when the old and new values
     * are equal, or when nothing is shown. An SQLException on one sample shows a warning and the
     * loop goes on with the next sample.
     */
    @Override
    public void fieldChange(PropertyChangeEvent e) {
	if (refreshing) {
	    return;
	}

	if (Objects.equals(e.getOldValue(), e.getNewValue())) {
	    return; // No change ? No problem !
	}

	loggerGUI.debug(e.getPropertyName() + "_propertyChange in SamplePanel");

	if (samples == null) {
	    return;
	}

	// Modify all samples, not only this
	for (clArchiveEntry sample : samples) {
	    try {
		sample.setValue((DataField) e.getPropagationId(), e.getNewValue());
	    } catch (SQLException ex) {
		JOptionPane.showMessageDialog(this, ex.toString(), MyApp.getInstance().getLabel("title"),
			JOptionPane.WARNING_MESSAGE);
		loggerGUI.error("While setting " + ((DataField) e.getPropagationId()).getName(), ex);
		continue;
	    }
	}
    }

    // ///////////////////**** Audio jackets management ********/////////////////////////*/
    /**
     * Initialize the fileChooser used when we wants to let the user select the file or dir which are not found
     * but were here
     */
    private void initAudioFileChooser() {
	// Already done ?
	if (audioFileChooser != null) {
	    return;
	}

	audioFileChooser = new MelmeraFileChooser();
    }

    /**
     * Created on the first edit of a group and reused after that.
     */
    protected GroupEditorDialog groupEditor = null;

    /**
     * File editor : opens currently edited file in entry in an external editor (as for example Audacity or Audition)
     * 
     * @param event
     */
    private void btnExternalEditor_actionPerformed(ActionEvent event) {
	if (samples == null || samples.size() == 0) {
	    return;
	}
	if (samples.get(0).isGroup()) {
	    if (groupEditor == null) {
		groupEditor = new GroupEditorDialog();
	    }
	    groupEditor.showDialog(this, samples.get(0));

	} else {
	    loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
	    loggerGUI.debug("Editing in external editor");
	    try {
		samples.get(0).setAlreadySeen(true);
	    } catch (SQLException ex) {
		loggerGUI.error("while setting alreadySeen on opening file in external editor", ex);
	    }

	    String exe = MyApp.getInstance().getPreference("application.editor", null);
	    if (exe == null || "".equals(exe)) {
		try {
		    Desktop.getDesktop().open(samples.get(0).getFile());

		} catch (IOException ex) {
		    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
			    MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
		    loggerGUI.error("While starting external editor via Desktop class", ex);
		}

	    } else {
		loggerGUI.debug("External editor is : " + exe);
		ProcessBuilder pb = new ProcessBuilder(exe, samples.get(0).getFile().getAbsolutePath());

		try {
		    // The child's error stream is merged into its output, which is discarded; the panel
		    // does not wait for the process.
		    pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
		    loggerGUI.debug("Starting external editor");
		    pb.start();
		    loggerGUI.debug("External editor started");

		} catch (Exception ex) {
		    JOptionPane.showMessageDialog(this, ex.toString(), MyApp.getInstance().getLabel("title"),
			    JOptionPane.WARNING_MESSAGE);
		    loggerGUI.error("While starting external editor (=" + pb.toString() + ")", ex);
		}
	    }
	}
	return;
    }

    /**
     * Delete entries currently opened in SamplePanel panel
     * 
     * @param event
     */
    private void btnDelete_actionPerformed(ActionEvent event) {
	if (samples == null || samples.isEmpty()) {
	    return;
	}

	playerBox.stop();

	/**
	 * Prepare adapted message
	 */
	boolean withGroups = samples.stream().anyMatch(e -> e.isGroup());
	boolean withSamples = samples.stream().anyMatch(e -> !e.isGroup());
	String msg;
	if (withGroups && withSamples) {
	    msg = MyApp.getInstance().getLabel("msgDeleteMix");
	} else if (withGroups) {
	    msg = MyApp.getInstance().getLabel("msgDeleteGroup");
	} else {
	    msg = MyApp.getInstance().getLabel("msgDeleteSample");
	}

	int res = JOptionPane.showConfirmDialog(null, msg, MyApp.getInstance().getLabel("title"),
		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

	if (res != JOptionPane.YES_OPTION) {
	    return;
	}

	// Deletes each entry in the background. The panel's listener is removed before each delete, so
	// deletion events do not trigger refresh. Failures are collected in errors, and the result is
	// the number of entries not deleted.
	SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
	    Map<clArchiveEntry, Exception> errors = new HashMap<>();

	    @Override
	    protected Integer doInBackground() throws Exception {

		int total = samples.size();
		int treated_files = 0;

		loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
		loggerGUI.debug("Delete button pressed, deleting individual entries");

		for (int i = 0; i < samples.size(); i++) {

		    clArchiveEntry sample = samples.get(i);
		    try {
			sample.removePropertyChangeListener(AbstractSamplePanel.this);
			sample.Delete();
			treated_files++;

		    } catch (Exception ex) {
			loggerGUI.error("While deleting entries ", ex);
			errors.put(sample, ex);
		    }
		    // Progress is computed from the index before the increment: with 4 entries it reports
		    // 0, 25, 50 and 75.
		    setProgress(i * 100 / total);
		}

		return total - treated_files;
	    }

	    @Override
	    protected void done() {

		errors.entrySet().stream().forEach(en -> loggerGUI
			.warn("File in error \"" + en.getKey().getFilename() + " (" + en.getValue().getMessage() + ")"));

		int non_treated_files = 0;
		try {
		    non_treated_files = get();
		    if (non_treated_files != 0) {
			JOptionPane.showMessageDialog(null,
				MyApp.getInstance().getLabel("errSomeSamplesCouldNotBerefreshed"),
				MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
		    }
		} catch (Exception ex) {
		    loggerGUI.error("", ex);
		    JOptionPane.showMessageDialog(null, ex.toString(), MyApp.getInstance().getLabel("title"),
			    JOptionPane.WARNING_MESSAGE);
		}

		// only the entries that could not be deleted are still shown
		setSamples(new ArrayList<>(errors.keySet()));
	    }
	};

	new SwingWorkerCompletionWaiter(worker, MyApp.getInstance().getLabel("msgWaitRefresh"));
	worker.execute();

	return;
    }

    /**
     * Refresh information (title, path, ...) for the currently opened entries
     * 
     * @param event
     */
    private void btnRefresh_actionPerformed(ActionEvent event) {

	if (samples == null) {
	    return;
	}

	playerBox.stop();

	// The action command is the status string that refresh set on the button.
	String action = event.getActionCommand();

	switch (action) {

	case FILESTATUS_DUMMY:
	    addSamples(event);
	    break;

	case FILESTATUS_INCOMPATIBLE:
	    // Cannot do anything in that case
	    break;

	default:
	    refreshSamples(event);
	}
    }

    /**
     * Inserts each NonDatabaseEntry into the database as a file entry. The panel's listener moves
     * from the dummy to the new entry, and the dummy is told its replacement. Entries that are not
     * dummies, or whose creation returns null, count as untreated in the result.
     */
    protected void addSamples(ActionEvent event) {

	SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
	    Map<clArchiveEntry, Exception> errors = new HashMap<>();
	    // the entries shown when asked, changed on the EDT only, where they are read
	    final List<clArchiveEntry> entries = samples;

	    @Override
	    protected Integer doInBackground() throws Exception {

		int total = entries.size();
		int treated_files = 0;

		for (int i = 0; i < total; i++) {

		    clArchiveEntry orig = entries.get(i);
		    // Only dummies are inserted
		    if (orig instanceof NonDatabaseEntry) {
			try {
			    clArchiveEntry insert = clArchiveEntry.createFileEntry(orig.getRealFile());
			    if (insert != null) {
				orig.removePropertyChangeListener(AbstractSamplePanel.this);
				insert.addPropertyChangeListener(AbstractSamplePanel.this);
				int index = i;
				// entries is the same list object as samples when the worker was built, and it is
				// read on the EDT, so the element is replaced there rather than from the worker
				// thread.
				SwingUtilities.invokeLater(() -> entries.set(index, insert));
				((NonDatabaseEntry) orig).replaceBy(insert);
				treated_files++;
			    }
			} catch (Exception ex) {
			    loggerGUI.error("While adding non database entries in database", ex);
			    errors.put(orig, ex);
			}
		    }
		    setProgress(i * 100 / total);
		}

		return total - treated_files;
	    }

	    @Override
	    protected void done() {

		errors.entrySet().stream().forEach(en -> loggerGUI
			.warn("File in error \"" + en.getKey().getFilename() + " (" + en.getValue().getMessage() + ")"));

		int non_treated_files = 0;
		try {
		    non_treated_files = get();

		    if (non_treated_files != 0) {
			JOptionPane.showMessageDialog(null,
				MyApp.getInstance().getLabel("errSomeSamplesCouldNotBerefreshed"),
				MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
		    }
		} catch (Exception ex) {
		    loggerGUI.error("", ex);
		    JOptionPane.showMessageDialog(null, ex.toString(), MyApp.getInstance().getLabel("title"),
			    JOptionPane.WARNING_MESSAGE);
		}

		// Runs filtering, refresh and listener registration again on the list as it stands now.
		setSamples(samples);
	    }
	};

	new SwingWorkerCompletionWaiter(worker, MyApp.getInstance().getLabel("msgWaitRefresh"));
	worker.execute();
    }

    /**
     * For a NOT FOUND status the user first picks the new file (one entry) or the directory that
     * holds the files (several entries); cancelling the dialog stops the action before any worker
     * starts. For other statuses no file is chosen.
     */
    protected void refreshSamples(ActionEvent event) {

	/**
	 * Select new directory for entries not found anymore if user didn't take a lower level action
	 */
	File new_file_for_sample;
	String action = event.getActionCommand();

	if (clArchiveEntry.enFileStatus.NOTFOUND.toString().equals(action)) {
	    initAudioFileChooser();

	    if (samples.size() == 1) {
		audioFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int res = audioFileChooser.showDialog(AbstractSamplePanel.this, null);

		if (res != JFileChooser.APPROVE_OPTION) {
		    return;
		}

		new_file_for_sample = audioFileChooser.getSelectedFile();

	    } else {
		audioFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int res = audioFileChooser.showDialog(AbstractSamplePanel.this, null);
		if (res != JFileChooser.APPROVE_OPTION) {
		    return;
		}
		new_file_for_sample = audioFileChooser.getSelectedFile();
	    }
	} else {
	    new_file_for_sample = null;
	}

	SwingWorker<Integer, Object> worker = new SwingWorker<Integer, Object>() {
	    Map<clArchiveEntry, Exception> errors = new HashMap<>();
	    Set<clArchiveEntry> notfound = new HashSet<>();

	    @Override
	    protected Integer doInBackground() throws Exception {

		int total = samples.size();
		int processed = 0;
		int treated_files = 0;

		// The action command chooses one of three jobs: resync MISPLACED entries from their real
		// file, relocate NOT FOUND entries to the chosen path, or refresh technical data. A
		// FileNotFoundException only adds the entry to notfound; other exceptions go to errors.
		if (clArchiveEntry.enFileStatus.MISPLACED.toString().equals(action)) {
		    // todo: sur plusieurs sous-repertoires de la racine
		    for (clArchiveEntry e : samples) {
			// Entries whose status is not MISPLACED are skipped and not counted as treated.
			if (!(e instanceof clArchiveEntry) || !clArchiveEntry.enFileStatus.MISPLACED.equals(e.getFileStatus())) {
			    continue;
			}

			try {
			    e.setFile(e.getRealFile()); // Resync techical information (absolute path may have changed, ...)
			    treated_files++;
			} catch (FileNotFoundException ex) {
			    notfound.add(e);
			} catch (Exception ex) {
			    errors.put(e, ex);
			    loggerGUI.error("while refreshing \"" + e.getFilename() + "\"", ex);
			} finally {
			    processed++;
			    // Example: after 3 of 4 entries the progress is 3 * 100 / 4 = 75.
			    setProgress(processed * 100 / total);
			}
		    }
		} else if (clArchiveEntry.enFileStatus.NOTFOUND.toString().equals(action)) {
		    if (samples.size() == 1) {
			clArchiveEntry e = samples.get(0);
			try {
			    e.setFile(new_file_for_sample);
			    treated_files++;
			} catch (java.io.FileNotFoundException ex) {
			    notfound.add(e);
			} catch (Exception ex) {
			    errors.put(e, ex);
			    loggerGUI.error("while refreshing \"" + e.getFilename() + "\"", ex);
			} finally {
			    processed++;
			    setProgress(processed * 100 / total);
			}

		    } else {
			for (clArchiveEntry e : samples) {
			    // Each entry is looked up under the chosen directory by its own file name, as new
			    // File(directory, filename).
			    File newfile = new File(new_file_for_sample, e.getFilename());
			    try {
				e.setFile(newfile);
				treated_files++;
			    } catch (java.io.FileNotFoundException ex) {
				notfound.add(e);
			    } catch (Exception ex) {
				errors.put(e, ex);
				loggerGUI.error("while refreshing \"" + e.getFilename() + "\"", ex);
			    } finally {
				processed++;
				setProgress(processed * 100 / total);
			    }
			}
		    }
		} else { // Refresh tech datas

		    for (clArchiveEntry e : samples) {
			try {
			    e.refreshTechData();
			    treated_files++;
			} catch (java.io.FileNotFoundException ex) {
			    notfound.add(e);
			} catch (Exception ex) {
			    errors.put(e, ex);
			    loggerGUI.error("while refreshing \"" + e.getFilename() + "\"", ex);
			} finally {
			    processed++;
			    setProgress(processed * 100 / total);
			}
		    }
		}

		return total - treated_files;
	    }

	    @Override
	    protected void done() {

		// Failures are only logged here; the warning dialog shows whenever the untreated count is
		// not zero.
		notfound.stream().forEach(e -> loggerGUI.warn("File not found \"" + e.getFilename()));
		errors.entrySet().stream().forEach(en -> loggerGUI
			.warn("File in error \"" + en.getKey().getFilename() + " (" + en.getValue().getMessage() + ")"));

		int non_treated_files = 0;
		try {
		    non_treated_files = get();
		    if (non_treated_files != 0) {
			JOptionPane.showMessageDialog(null,
				MyApp.getInstance().getLabel("errSomeSamplesCouldNotBerefreshed"),
				MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
		    }
		} catch (Exception ex) {
		    loggerGUI.error("", ex);
		    JOptionPane.showMessageDialog(null, ex.toString(), MyApp.getInstance().getLabel("title"),
			    JOptionPane.WARNING_MESSAGE);
		}

		setSamples(samples);
	    }
	};

	new SwingWorkerCompletionWaiter(worker, MyApp.getInstance().getLabel("msgWaitRefresh"));
	worker.execute();
    }

    /**
     * Opens a search for exactly the tag behind the clicked relation label, in a new tab. The
     * event source must be an AbstractRelationPanel.RelationLabel whose related object is a clTag,
     * or the casts throw.
     */
    public void btnExplore_actionPerformed(ActionEvent e) {
	SearchOptions instructions = SearchOptions.createEmptyQuery();
	instructions.setExactMatch(true);
	instructions.setTags(
		new clTag[] { (clTag) ((AbstractRelationPanel.RelationLabel) e.getSource()).getRelation().getRelated() });

	PanelActionEvent pe = new PanelActionEvent(PanelActionEvent.PanelEventType.SEARCH, e, Behaviour.TONEWTAB,
		instructions);

	fireActionPerformed(pe);
    }

    public DefaultPlayerBox getPlayerBox() {
	return playerBox;
    }

    /* End of audio jackets management *******/

    /**
     * Enable / disable Panel
     * 
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
	if (enabled) {
	    refresh();
	    playerBox.setEnabled(true);
	} else {
	    btnDelete.setEnabled(false);
	    btnRefresh.setEnabled(false);

	    renderers.stream().forEach(r -> {
		r.valueRenderer.setEnabled(false);
	    });
	    panRelEntries.setEnabled(false);
	    panGroups.setEnabled(false);
	    playerBox.setEnabled(false);
	}
    }

    /**
     * Handles three kinds of event: the application's archive changing, the archive's dogroups
     * setting changing, and any property change on a shown entry.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {

	if ("archive".equals(evt.getPropertyName())) {
	    loggerGUI.debug("Sample panel: refresh for archive");

	    // The old archive's dogroups listener is removed before refreshForArchive registers on the
	    // new archive.
	    clArchive old = (clArchive) evt.getOldValue();
	    if (old != null) {
		old.removePropertyChangeListener("dogroups", this);
	    }

	    refreshForArchive();

	    setSamples((List<clArchiveEntry>) null);

	} else if ("dogroups".equals(evt.getPropertyName())) {
	    loggerGUI.debug("Sample panel: refresh for doGroups");

	    // setSamples is called again because group mode changes both the filtering and which
	    // panels are shown.
	    modeGroup = (Boolean) evt.getNewValue();
	    setSamples(samples);

	} else {
	    if (evt.getSource() instanceof clArchiveEntry) {
		loggerGUI.debug("Received event from Entry : \"" + evt.getPropertyName() + "\", refreshing");

		// We always refresh when notified source entry has changed (on the EDT: refresh workers change entries)
		if (SwingUtilities.isEventDispatchThread()) {
		    refresh();
		} else {
		    SwingUtilities.invokeLater(this::refresh);
		}
	    }
	}

    }

    /**
     * The panel is enabled only when an archive is open; it listens to that archive's dogroups
     * property and copies the current doGroups value into modeGroup.
     */
    protected void refreshForArchive() throws ClassCastException, IllegalArgumentException {
	clArchive archive = MyApp.getInstance().getArchive();
	loggerGUI.trace("---clSamplePanel-propertyChanged#archive:" + archive + "(" + Thread.currentThread() + ")"
		+ (SwingUtilities.isEventDispatchThread() ? "EDT" : "Not EDT"));

	setEnabled(archive != null);

	if (archive != null) {
	    // When doGroups change, refresh
	    archive.addPropertyChangeListener("dogroups", this);
	}

	modeGroup = MyApp.getInstance().doGroups();
	revalidate();
    }

    /**
     * Results panel given to the constructor; whichSearchOptions checks it for null before asking
     * it for its query.
     */
    private final clResultsPanel parent;

    /**************************************************************************
     * History management
     *************************************************************************/

    /**
     * If an history is present for panel shown by this, browse it
     */
    public void historyNext() {
	if (!historyHasNext()) {
	    return;
	}
	isIteratingHistory = true;
	// The flag is set around setSamples so that the selection taken from history is not added to
	// it again.
	setSamples(history.get(++historyCursor));
	isIteratingHistory = false;
    }

    /**
     * If an history is present for panel shown by this, browse it
     */
    public void historyPrevious() {
	if (!historyHasPrevious()) {
	    return;
	}
	isIteratingHistory = true;
	setSamples(history.get(--historyCursor));
	isIteratingHistory = false;
    }

    /**
     * True if historyViewer has nexts samples
     * 
     * @return
     */
    public boolean historyHasNext() {
	// Example: with 3 saved selections and the cursor at 1, both next and previous exist; at 0,
	// only next.
	return historyCursor < history.size() - 1;
    }

    /**
     * True if historyViewer has previous samples
     * 
     * @return
     */
    public boolean historyHasPrevious() {
	return historyCursor > 0;
    }

    /**
     * Clear history
     */
    public void historyClear() {
	history.removeAll(history);
	// Setting the cursor back to -1 makes the next selection the first history entry.
	historyCursor = -1;
    }

    /**
     * Any selection after the cursor is dropped before the new one is appended. Example: history
     * [A, B, C] with the cursor on A, then selecting D, gives [A, D] with the cursor on D.
     */
    private void historyAdd(List<clArchiveEntry> samples) {
	// Perform if some items are in history after current pointer, and if so,
	// clear the way ( must, as adding another items will replace them)
	while (historyHasNext()) {
	    history.remove(historyCursor + 1);
	}

	history.add(samples);
	historyCursor++;
    }

    /**
     * Tag panel that takes its search options from the outer panel's results panel and offers a
     * tag menu with no choice of relation type and an "explore" item at its top.
     */
    protected class clSamplePanelTagPanel extends DefaultTagsPanel implements itMelmeraRenderer<clEntryTag> {

	public clSamplePanelTagPanel() {
	    super();
	}

	public clSamplePanelTagPanel(boolean isFeeling) {
	    super(isFeeling);
	}

	@Override
	protected RelationMenu createRelationMenu() {
	    RelationMenu menu = new BasicTagMenu();
	    menu.setAllowRelationTypeSelection(false);

	    return menu;
	}

	@Override
	protected SearchOptions whichSearchOptions() {
	    return AbstractSamplePanel.this.parent != null ? AbstractSamplePanel.this.parent.getQuery() : null;
	}

	class BasicTagMenu extends RelationMenu {
	    JMenuItem mnuExplore = null;
	    boolean playing = false;

	    public BasicTagMenu() {
		super();

		mnuExplore = new JMenuItem(MyApp.getInstance().getLabel("btnExploreTag"));
		mnuExplore.addActionListener(new ActionListener() {

		    @Override
		    public void actionPerformed(ActionEvent e) {
			// The event is rebuilt with the menu's entrylabel as its source, so
			// btnExplore_actionPerformed can read the tag from that label.
			e = new ActionEvent(entrylabel, e.getID(), e.getActionCommand(), e.getWhen(),
				e.getModifiers());
			btnExplore_actionPerformed(e);
		    }

		});
		add(mnuExplore, 0);
	    }
	}
    }
}
