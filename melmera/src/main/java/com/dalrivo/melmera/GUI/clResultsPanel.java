package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.SearchableBar;
import com.dalrivo.swing.utilities.SwingWorkerCompletionWaiter;
import com.dalrivo.utils.ZExtra;
import com.dalrivo.utils.logger.ZLevel;
import com.dalrivo.melmera.Compute.ApplicationMode;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ExtraSearchOption;
import com.dalrivo.melmera.Compute.FileQuery;
import com.dalrivo.melmera.Compute.InvalidQueryException;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.clTagsSummary;
import com.dalrivo.melmera.Compute.dataComparator.ChordCriteria;
import com.dalrivo.melmera.Compute.dataComparator.RatingComparator;
import com.dalrivo.melmera.Compute.enRating;
import com.dalrivo.melmera.GUI.PanelActionEvent.PanelEventType;
import com.dalrivo.melmera.GUI.utils.TabTitle;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringJoiner;
import java.util.concurrent.CancellationException;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public final class clResultsPanel extends JPanel implements PropertyChangeListener {
    // 2 panels inside
    private final clListPanel           parent;
    private clListTable                 listTable;          // List of query results
    private AbstractSamplePanel         detailPanel;        // Detail panel for each element in results
    private AbstractSearchPanel         searchPanel;        // embeded searchPanel
    private SearchableBar               searchbar = null;   // Searchable bar
    // Updating flag : when true, listTablet selection does not triggers updates
    // to detailPanel
    private boolean                     updating = false;
    // When true, table selection changes come from the detail panel and don't refresh it
    private boolean                     selectFromDetail = false;
    // Splitter between screen halves
    private JSplitPane                  listSplitPanel = null;
    // SearchOptions used for current results
    private SearchOptions               query = null;
    /**
     * True once the displayed rows no longer come only from the query, for example after show() or
     * an append that changed the table.
     */
    private boolean                     queryModified = false;
    // Panel names for cardlayout
    private static final String         RESULTS = "results";
    private static final String         QUERY = "query";
    protected static Logger loggerGUI = Logger.getLogger(clResultsPanel.class);
    // Prefix marking extended tags in the tab title
    private static final String         strExtendItem = "\u00b1";
    /**
     * Instanciate the panel.
     */
    public clResultsPanel(clListPanel parent) {
        this(parent, null);
    }

    /**
     * Instanciate the panel, displaying a first search.
     *
     * @param query
     */
    public clResultsPanel(clListPanel parent, SearchOptions query) {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Instanciate new Results panel");
        this.parent = parent;
        // jbInit must run before setQuery, because setQuery immediately uses listTable and
        // detailPanel, and buildTabTitle uses the parent assigned just above.
        jbInit();
        loggerGUI.trace("--Table is [" + ZExtra.ObjectToString(listTable) + "]--");
        loggerGUI.trace("--DetailPanel is [" + ZExtra.ObjectToString(detailPanel) + "]--");
        MyApp.getInstance().addPropertyChangeListener("archive", this);
        setQuery(query);
        // setQuery always sets shouldPushTabQuery to true. Resetting it here keeps a panel built
        // without a query from pushing a null query into the search form the first time it is
        // shown.
        if (query == null)
            shouldPushTabQuery = false;
    }

    /**
     * Creates all UI elements.
     */
    protected void jbInit() {
        loggerGUI.info("Results panel: init");
        // The main panel is a card oj panels, stacked, but displaying only one at a time.
        setLayout(new CardLayout());

        // Create the results container
        JPanel container = createResultsContainer();
        // CardLayout shows the first card added, so the results card is visible at start.
        add(container, RESULTS);  // The resuls panel starts on top

        // And also create the search ppanel
        searchPanel = createSearchPanel();
        add(searchPanel, QUERY);
    }

    /**
     * Create the results display panel layout: two splitted zones: On top,
     * list; at the bottom, detail editor
     */
    private JPanel createResultsContainer() {
        // Create the global container
        JPanel panel = new JPanel(new BorderLayout());

        // Create the top (=main/list) part of the splitter
        listTable = new clListTable(this);
        JScrollPane sclSamples = new JScrollPane(listTable);

        listTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                listTable_valueChanged(e);
            }
        });

        sclSamples.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 5, 5, 5),
                sclSamples.getBorder()));
        JPanel panTable = new JPanel(new BorderLayout());
        panTable.add(sclSamples, BorderLayout.CENTER);

        // Create the bottom (=detailed/edit) part of the splittter
        JPanel panDetail = new JPanel(new BorderLayout());
        ApplicationMode mode = MyApp.getInstance().mode;
        // The detail panel is built by the current application mode and receives this panel while
        // it is still being constructed. listTable already exists at this point, but searchPanel
        // does not yet.
        detailPanel = mode.buildSamplePanel(this);  // defines the instance for this field
        detailPanel.setOpaque(true);
        panDetail.add(detailPanel, BorderLayout.CENTER);

        // Unlike other components, detailPanel throws more actions than
        // selection/cancellation: navigation forward/backward,  ...
        detailPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                detailPanel_actionPerformed(e);
            }

        });

        // Pack everything from top to bottom into a splitter
        listSplitPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, panTable, panDetail);
        listSplitPanel.setOneTouchExpandable(true);
        // All extra height goes to the list when the splitter is resized, so the detail editor
        // keeps its height.
        listSplitPanel.setResizeWeight(1.0);
        listSplitPanel.setDividerSize(5);

        // And put the splitter into the global container
        panel.setLayout(new BorderLayout());
        panel.add(listSplitPanel, BorderLayout.CENTER);

        // add action for CTRL-F : search bar and associated action
        KeyStroke keyStroke = KeyStroke.getKeyStroke("control F");
        // Create search bar and couple it with its associated action
        searchbar = new SearchableBar(listTable.getSearchable());
        searchbar.setInstaller(new SearchableBar.Installer() {
            @Override
            public void openSearchBar(SearchableBar searchableBar) {
                searchableBar.setVisible(true);
            }
            public void closeSearchBar(SearchableBar searchableBar) {
                searchableBar.setVisible(false);
            }
        });
        // Initially the search bar is not visible...
        searchbar.setVisible(false);
        searchbar.setFloatable(true);
        panTable.add(searchbar, BorderLayout.SOUTH);
        // Plumb the search action
        listTable.registerKeyboardAction(
          this::searchStroke_actionPerformed, keyStroke,
          JComponent.WHEN_IN_FOCUSED_WINDOW);

        return panel;
    }

    /**
     * Create the search panel.
     */
    private AbstractSearchPanel createSearchPanel() {
        ApplicationMode mode = MyApp.getInstance().mode;
        AbstractSearchPanel panel = mode.buildSearchPanel(this);
        panel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                btnSearchGo_actionPerformed((PanelActionEvent) e);
            }
        });
        return panel;
    }

    /**
     * Returns the results list table.
     */
    public clListTable getResultsListPanel() {
        return listTable;
    }

    /**
     * Returns the detailed results panel.
     */
    public AbstractSamplePanel getResultDetailPanel() {
        return detailPanel;
    }

    /**
     * Set only while showResultsPanel is switching cards and notifying the parent.
     */
    private boolean showingpanel;
    /**
     * Show Results part of the panel.
     */
    public void showResultsPanel() {
        // Guard against re-entry. The CancelActionEvent below goes to the parent, and if that
        // notification leads back here, the nested call does nothing instead of recursing.
        if (!showingpanel) {
            showingpanel = true;
            ((CardLayout) this.getLayout()).show(this, RESULTS);
            // Notify the main panel the search has been canceld (no match)
            // By cancelling, we wil get notified the panel has changed
            fireActionPerformed(new CancelActionEvent(this));
            showingpanel = false;
        }
    }

    /**
     * Show Search part of the panel.
     */
    public void showSearchPanel() {
        // Fills the search form with this tab's query only once a real query has been set through
        // setQuery. Otherwise the form keeps whatever the user last entered.
        if (shouldPushTabQuery)
            searchPanel.setSearchOptions(getQuery());
        ((CardLayout) this.getLayout()).show(this, QUERY);
        searchPanel.gainMPFocus();
    }

    /**
     * Launch a new search using the passed in query
     *
     * @param query Root of the search condition tree.
     */
    public void setQuery(SearchOptions query) {
        this.query = query;
        queryModified = false;
        shouldPushTabQuery = true;
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Search about to start: query is");
        loggerGUI.debug(query);
        // recompute L&F:
        // be case insensitive when searching for a string like chords
        boolean isExactSearch = true;
        if (query != null) {
            ExtraSearchOption chordCriteria = query.getExtraSearchOptions()
                    .stream()
                    .filter(so -> ColumnField.CHORDS.equals(so.getField()))
                    .findAny()
                    .orElse(null);
            // if we search with "chord like", we should expect case insensitive search
            if ((chordCriteria != null)
             && ChordCriteria.CHORD_LIKE_CRITERIA.equals(chordCriteria.getDataComparator()))
                isExactSearch = false;
            // the user can't enter extentedsearchtags without selection, so they are
            // non case sensitive
            if (query.getExtendedSearchTags() != null)
                isExactSearch = false;
        }
        // The table's searchable matches exactly unless the query contains a "chord like"
        // criterion or extended tags.
        listTable.setExactMatchSearch(isExactSearch);

        if (query != null) {
            // Launch the search. As the call my be lengthy when query is complex,
            // we must be carreful not to frozen the user interface while waiting for
            // results. The best way to do that is to setup the handling of raw results
            // (the list of matching clArchiveEntries) to the event dispatching thread,
            // and let the lengthy query go on in the background.
            // We instanciate here a SwingWorker, which does exactly this.
            SwingWorker<List<clArchiveEntry>, Integer> sw = new SwingWorker<List<clArchiveEntry>, Integer>() {
                // Carries a query or database failure from the background thread to done(), which
                // shows it in a dialog instead of results.
                private Exception ex = null;
                @Override
                protected List<clArchiveEntry> doInBackground() {
                        loggerGUI.debug(">>Search: started");
                        List<clArchiveEntry> result = null;
                        try {
                            clArchive archive = MyApp.getInstance().getArchive();
                            // With no archive open the result stays null, and done() then empties
                            // the table without a warning.
                            if (archive != null) {
                                result = archive.find(query);
                            }
                        } catch (InvalidQueryException|SQLException e) {
                            ex = e;
                            result = null;
                        } catch (InterruptedException ex) {
                            result = null;
                        }
                        return result;
                }
                @Override
                protected void done() {
                    loggerGUI.debug("--Search: data retrieved from database");
                    // On failure the table and tab title are left as they were, so the previous
                    // results stay on screen.
                    if (ex != null) {
                        // Pops the initial error, not the interrupted
                        JOptionPane.showMessageDialog(clResultsPanel.this, ex.getMessage(),
                                (MyApp.getInstance()).getLabel("title"), JOptionPane.WARNING_MESSAGE);
                        loggerGUI.error("Search", ex);
                    } else {
                        List<clArchiveEntry> result = null;
                        try {
                            result = get();
                            // The "no result" warning is only for a non-null empty list. A null
                            // result (no archive, or interrupted) shows no warning and clears the
                            // table through listTable.show(null).
                            if ((query != null) && (result != null) && result.isEmpty()) {
                                JOptionPane.showMessageDialog(clResultsPanel.this,
                                        (MyApp.getInstance()).getLabel("msgNoResult"),
                                        (MyApp.getInstance()).getLabel("title"),
                                        JOptionPane.WARNING_MESSAGE);
                            }
                            loggerGUI.info("Results panel: found: " + (result != null ? result.size() : "null") + " results");
                        } catch (CancellationException| InterruptedException ex) {
                            loggerGUI.debug("Search interrupted " + ex.getMessage());
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(clResultsPanel.this, ex.getMessage(),
                                    (MyApp.getInstance()).getLabel("title"), JOptionPane.WARNING_MESSAGE);
                            loggerGUI.error("Search", ex);
                            // Unexpected failures leave the table, detail history and tab title
                            // unchanged.
                            return;
                        }
                        loggerGUI.debug("--Search: pushing data to the screen");
                        // The detail panel history points into the previous result set, so it is
                        // cleared before the table receives new rows.
                        detailPanel.historyClear();
                        listTable.show(result);
                        loggerGUI.debug("<<Search: done");
                        // The title is built after the table is filled, so it reflects the new
                        // content.
                        buildTabTitle();
                        if ((query != null) && query.isExplainMatch()) {
                            Logger l = Logger.getRootLogger();
                            l.log(ZLevel.EXPLAIN, "tags without extension: " + Arrays.toString(query.getTags()));
                            l.log(ZLevel.EXPLAIN, "tags with extensions: " + Arrays.toString(query.getExtendedSearchTags()));
                            l.log(ZLevel.EXPLAIN, "combine with: " + (query.isCombineTagsWithAndClause() ? "and": "or"));
                            l.log(ZLevel.EXPLAIN, "expand: " + (query.isExactMatch() ? "no": "yes"));
                            if (query.getExplainQuery() != null) {
                                if (query.getTags() != null) {
                                    for (clTag tag : query.getTags()) {
                                        explainTag(tag);
                                    }
                                }
                                if (query.getExtendedSearchTags() != null) {
                                    for (clTag tag : query.getExtendedSearchTags()) {
                                        explainTag(tag);
                                    }
                                }
                                // Sorts the query's own explain lists in place, so later readers
                                // of the explain data also see them sorted.
                                Collections.sort(query.getExplainQuery().getSearchCombinaisons());
                                l.log(ZLevel.EXPLAIN, "sough combinaisons:");
                                for (clTagsSummary c: query.getExplainQuery().getSearchCombinaisons()) {
                                    l.log(ZLevel.EXPLAIN, "\t" + c);
                                }
                            }
                        }
                    }
                    // Restores the default cursor when the worker ends, both after the error
                    // dialog and after results are shown.
                    setCursor(Cursor.getDefaultCursor());
                }

                private void explainTag(clTag tag) {
                    // Only called when getExplainQuery() is non-null, so no null check is needed
                    // here. A tag with no expansion entry is logged by label alone.
                    List<clTagsSummary> expanded = query.getExplainQuery().getExpandedtags().get(tag);
                    if (expanded != null) {
                        Collections.sort(expanded);
                        loggerGUI.log(ZLevel.EXPLAIN, "\t" + tag.getLabel() + " => " + expanded);
                    } else {
                        loggerGUI.log(ZLevel.EXPLAIN, "\t" + tag.getLabel());
                    }

                }
            };
            // The swing worker is instanciated but not launched yet
            // The stand-by window is stored to be displayed if not completed after <waitBeforeDisplay> milliseconds
            // (if the request is quick, user doesn't get bothered by the pop-up))
            int waitBeforeDisplay = 5000;
            // The waiter is attached to the worker before execute(), so it is in place before the
            // background thread starts.
            new SwingWorkerCompletionWaiter(sw, (MyApp.getInstance()).getLabel("msgWaitSearch"), waitBeforeDisplay);
            // Launch the search which operates on a thread of its own. done() will receive the data
            sw.execute(); // The background thread has started
        } else {
            // Show empty results right here: this is a lightweight result anyway
            // Manipulate swing controsl inside the EDT
            List<clArchiveEntry> emptyResults = Collections.emptyList();
            detailPanel.historyClear();
            listTable.show(emptyResults);
            // Do posTtabTitle AFTER all previous ipulation have been done in the current EDT stack
            SwingUtilities.invokeLater(this::buildTabTitle);
        }
    }

    /**
     * Used when a new separate List panel is created solely to display the given
     * Entries. The passed in entries can be null. show() is a twin function
     * of new clListPane(SearchOptions). The difference is that here the query has
     * already been done and is passed in as data (the ones found during query)
     */
    public void show(List<clArchiveEntry> result) {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Show new items in results panel (" + (result != null ? result.size() : "null ") + " items)");
        // Results given directly have no query behind them. Marking them modified with a null
        // query makes the tab title describe them by their count.
        updating = false;  // Never go into updating on creation
        query = null;
        queryModified = true;
        detailPanel.historyClear();
        listTable.show(result);
        buildTabTitle();
    }

    /**
     * Add new clArchiveEntries to the existing entries on screen
     */
    public void append(List<clArchiveEntry> result) {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Add some items in results panel (" + (result != null ? result.size() : "null ") + " items)");
        updating = false;
        // The |= keeps the flag set once any append has reported a change. A later append that
        // adds nothing does not reset it.
        queryModified |= listTable.append(result);
        buildTabTitle();
    }

    /**
     * Select new clArchiveEntries
     */
    public void select(List<clArchiveEntry> result) {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Selecting items in results panel (" + (result != null ? result.size() : "null ") + " items)");
        listTable.setSelectedSamples(result);
    }

    /**
     * Reset everything
     */
    public void clear() {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Clear results in results panel");
        updating = false;
        query = null;
        queryModified = false;
        detailPanel.historyClear();
        listTable.show(null);  // wipeout data from list table
        buildTabTitle();
    }

    /**
     * Relaunch the current query and show its results
     */
    public void requery() {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        loggerGUI.debug("Requery results in results panel");
        // With a null query this just empties the table, as setQuery does for null.
        setQuery(query);
        showResultsPanel();  // Display searchpanel updated
    }

    /**
     * Returns the initial query which produced the current results
     */
    public SearchOptions getQuery() {
        return query;
    }

    /**
     * True if the displayed results were changed outside of the query
     */
    public boolean isQueryModified() {
        return queryModified;
    }

    private boolean shouldPushTabQuery = false;
    /**
     * Builds a pretty title out of current query. Notifies parent in return.
     */
    protected void buildTabTitle() {
        TabTitle title = _buildTabTitle();

        parent.setTitleFor(this, title.toTabString(), title.toTooltipString());
    }

    private TabTitle _buildTabTitle() {
        TabTitle elements = new TabTitle();
        // Integrate query qualifiers
        if (query == null) {
            // Without a query the title comes from the table content, so callers must fill the
            // table before building the title.
            List<clArchiveEntry> samples = listTable.getSamples();
            if ((samples != null) && !samples.isEmpty()) {
                elements.add((MyApp.getInstance().getFormattedLabel("labTabNoQueryRelatedSamples",
                                samples.size())));
                elements.setQueryBased(false);
            } else {
                elements.add((MyApp.getInstance().getLabel("labTabEmpty")));
                elements.setQueryBased(false);
            }
        } else {
            if (query.isAllData()) {
                elements.add(MyApp.getInstance().getLabel("labTabAll"));
                elements.setQueryBased(false);
            } else {
                // Query has a name
                if ((query.getName() != null) && !query.getName().equalsIgnoreCase("last"))
                    elements.setQueryname(query.toString());
                // Query has tags
                if ((query.getTags() != null) && (query.getTags()[0] == null)) {
                    elements.add(MyApp.getInstance().getLabel("labTabNoTags"));
                } else if ((query.getTags() != null) || (query.getExtendedSearchTags() != null)) {
                    StringBuilder tags = new StringBuilder("");
                    if (query.getTags() != null) {
                        for (clTag tag: query.getTags()) {
                            if (tags.length() > 0)
                                tags.append(query.isCombineTagsWithAndClause() ? "+" : ",");
                            tags.append(tag.getLabel());
                        }
                    }
                    if (query.getExtendedSearchTags() != null) {
                        for (clTag tag: query.getExtendedSearchTags()) {
                            if (tags.length() > 0)
                                tags.append(query.isCombineTagsWithAndClause() ? "+" : ",");
                            tags.append(strExtendItem).append(tag.getLabel());
                        }
                    }
                    elements.add(MyApp.getInstance().getFormattedLabel("labTabTags", tags.toString()));
                }
                // clArchiveEntry has search value on other fields other than tags
                Map<DataField, List<ExtraSearchOption>> criteriasByField = query.getExtraSearchOptions()
                    .stream()
                    .collect(Collectors.groupingBy(o -> o.getField()));
                // We want to order the criterias : first: DESCRIPTION, then all the ones except FILETYPE, then filetype
                Map<DataField, List<ExtraSearchOption>> sortedCriterias = new LinkedHashMap<>(criteriasByField.size());
                if (criteriasByField.containsKey(ColumnField.DESCRIPTION))
                    sortedCriterias.put(ColumnField.DESCRIPTION, criteriasByField.get(ColumnField.DESCRIPTION));
                for (Entry<DataField, List<ExtraSearchOption>> e : criteriasByField.entrySet()) {
                    final DataField dataField = e.getKey();
                    if ((!ColumnField.DESCRIPTION.equals(dataField) && !ColumnField.FILETYPE.equals(dataField))) {
                        sortedCriterias.put(dataField, e.getValue());
                    }
                }
                if (criteriasByField.containsKey(ColumnField.FILETYPE))
                    sortedCriterias.put(ColumnField.FILETYPE, criteriasByField.get(ColumnField.FILETYPE));


                for (Entry<DataField, List<ExtraSearchOption>> e : sortedCriterias.entrySet()) {
                    final DataField dataField = e.getKey();
                    final List<ExtraSearchOption> options = e.getValue();
                    // OBSOLETE criteria never produce text. They only set the obsolete flag on the
                    // title after the loop.
                    if (ColumnField.OBSOLETE.equals(dataField)) {
                        continue;
                    }
                    // For these fields the value reads on its own, so the field label and, where
                    // it would add nothing, the comparator are left out.
                    boolean titleDisplayed = true; // used when no text should be displayed : for filetype and rating : the value is enough
                    // display column title + comparator if need
                    if (ColumnField.FILETYPE.equals(dataField)
                            || ColumnField.RATING.equals(dataField)
                            || ColumnField.OBSOLETE.equals(dataField)
                            || ColumnField.DESCRIPTION.equals(dataField)
                            || ColumnField.FILE.equals(dataField)
                            || ColumnField.RELENTRIES.equals(dataField)) {
                        titleDisplayed = false;
                    } else {
                        elements.add(MyApp.getInstance().getLabel(MyApp.getInstance().mode.getFieldFormat(dataField).getSearchLabel()));
                    }
                    StringJoiner joiner = new StringJoiner(", ");
                    for (ExtraSearchOption extra : options) {
                        if (ColumnField.RATING.equals(dataField)) {
                            enRating rating = null;
                            try {
                                rating = (enRating)extra.getValue();
                            } catch(ClassCastException ex) {
                                loggerGUI.error("Invalid rating value", ex);
                            }
                            // The two combinations "at least UR" and "at most R5" add no text to
                            // the title. Every other rating criterion is described below.
                            if ( rating!= null
                                    && (!enRating.UR.equals(rating) || !RatingComparator.RATINGGREATEROREQUAL.equals(extra.getDataComparator()))
                                    && (!enRating.R5.equals(rating) || !RatingComparator.RATINGLESSOREQUAL.equals(extra.getDataComparator())))
                             {
                                if (RatingComparator.RATINGGREATEROREQUAL.equals(extra.getDataComparator())) {
                                    if (enRating.R1.equals(rating)) {
                                        joiner.add(MyApp.getInstance().getLabel("labTabRated1Ge"));
                                    } else if (rating != null) {
                                        joiner.add(MyApp.getInstance().getFormattedLabel("labTabRatedMultipleGe", rating.getStars()));
                                    }
                                } else if (RatingComparator.RATINGLESSOREQUAL.equals(extra.getDataComparator())) {
                                    if (enRating.UR.equals(rating)) {
                                        joiner.add(MyApp.getInstance().getLabel("labTabUnrated"));
                                    } else if (enRating.R1.equals(rating)) {
                                        joiner.add(MyApp.getInstance().getLabel("labTabRated1Le"));
                                    } else if (rating != null) {
                                        joiner.add(MyApp.getInstance().getFormattedLabel("labTabRatedMultipleLe", rating.getStars()));
                                    }
                                } else {
                                    if (enRating.UR.equals(rating)) {
                                        joiner.add(MyApp.getInstance().getLabel("labTabUnrated"));
                                    } else if (enRating.R1.equals(rating)) {
                                        joiner.add(MyApp.getInstance().getLabel("labTabRated1"));
                                    } else if (rating != null) {
                                        joiner.add(MyApp.getInstance().getFormattedLabel("labTabRatedMultiple", rating.getStars()));
                                    }
                                }
                            }
                        } else if (ColumnField.DESCRIPTION.equals(dataField)) {
                            // DESCRIPTION, RELENTRIES and FILE add their own title elements
                            // directly and never write into the joiner, so for them the joiner
                            // stays empty.
                            elements.add(MyApp.getInstance().getFormattedLabel("labTabFreeText", (String) extra.getValue()));
                        } else if (ColumnField.RELENTRIES.equals(dataField)) {
                            clEntryEntry relentry = (clEntryEntry) extra.getValue();
                            if(relentry != null) {
                                // A null related entry means a search for entries without
                                // relations. DUMMY_ENTRY means a search for entries having any
                                // relation.
                                if (relentry.getRelated() == null) {
                                    elements.add(MyApp.getInstance().getLabel("labTabNoRelEntries"));
                                } else if (clArchiveEntry.DUMMY_ENTRY.equals(relentry.getRelated())) {
                                    elements.add(MyApp.getInstance().getLabel("labTabAnyRelEntries"));
                                } else {
                                    elements.add(MyApp.getInstance().getFormattedLabel("labTabRelEntries", relentry.getRelated().getFilename()));
                                }
                            }
                        } else if (ColumnField.FILE.equals(dataField)) {
                            StringBuilder brief = new StringBuilder();
                            // The value of a FILE criterion is always expected to be a non-null
                            // FileQuery.
                            FileQuery fileQuery = (FileQuery)extra.getValue();
                            if (fileQuery.query != null) {
                                elements.add(MyApp.getInstance().getFormattedLabel("labTabFile", fileQuery.query));
                            }
                            if (fileQuery.path != null) {
                                String folder = fileQuery.path.toString();
                                brief.append(folder);
                                if (!folder.endsWith(File.separator)) {
                                    brief.append(File.separator);
                                }
                                if (fileQuery.parseSubDir) {
                                    brief.append("*");
                                }
                                StringBuilder full = new StringBuilder(brief);
                                full.append(" ").append(extra.getDataComparator().toString());
                                if (fileQuery.misplaced) {
                                    full.append("<br/>").append(MyApp.getInstance().getLabel("labTabIncludeMisplaced"));
                                }
                                elements.add(MyApp.getInstance().getFormattedLabel("labTabFolder", brief),
                                        MyApp.getInstance().getFormattedLabel("labTabFolder", full));
                            }
                        } else {
                            // Append to criteriaDescr details about the search
                            String c = (!titleDisplayed
                                    && MyApp.getInstance().mode.getFieldFormat(dataField).getComparators().length <= 1 ? "" : extra.getDataComparator().toString());
                            joiner.add(MyApp.getInstance().getFormattedLabel("labTabExtra",
                                    c,
                                            MyApp.getInstance().mode.getFieldFormat(dataField).getFormat().format(extra.getValue())));
                        }
                    }
                    // append adds to the last element. For fields without a label, an empty
                    // element is added first so their values are not joined onto the previous
                    // field's text.
                    if (joiner.length() > 0) {
                        if(!titleDisplayed)
                            elements.add(new StringBuilder(""));
                        elements.append(joiner.toString());
                    }
                }
                if (!sortedCriterias.containsKey(ColumnField.OBSOLETE)) {
                    elements.setObsoletes(null);
                } else {
                    List<ExtraSearchOption> options = sortedCriterias.get(ColumnField.OBSOLETE);
                    // Only the first OBSOLETE criterion is used, and its value must be a Boolean.
                    elements.setObsoletes((Boolean)options.get(0).getValue());
                }
            }
        }
        // Applied to every kind of title, so the tab can show when results differ from what the
        // query produced.
        elements.setModified(queryModified);
        return elements;
    }

    /**
     * An list line was selected.
     */
    public void listTable_valueChanged(ListSelectionEvent e) {
        loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
        // Ignore intermediate events while the user is still dragging the selection. Only the
        // final selection refreshes the detail panel.
        if (e.getValueIsAdjusting())
            return;

        if (updating) {
            loggerGUI.debug("Selection in table changed, but we are in {updating} mode, so we don't refresh the detail panel");
            return;
        }

        if (selectFromDetail) {
            loggerGUI.debug("Selection in table changed because we are reflecting selection change in detail panel. We don't re-refresh the detail panel");
            return;
        }
        loggerGUI.debug("Selection in table changed and are about to refresh the detail panel");

        List<clArchiveEntry> samples = listTable.getSelectedSamples();
        // An empty selection is passed to the detail panel as null, not as an empty list.
        if (samples.size() == 0) {
            detailPanel.setSamples((List<clArchiveEntry>)null);
        } else {
            detailPanel.setSamples(samples);
        }
    }

    public void detailPanel_actionPerformed(ActionEvent e) {
        if (e instanceof PanelActionEvent
                && PanelEventType.SEARCH.equals(((PanelActionEvent)e).getType())) {
            btnSearchGo_actionPerformed((PanelActionEvent)e);
        } else if ("selection".equals(e.getActionCommand())) {
            // The samples are appended first so that select() can find them in the table. The flag
            // is set around select() so listTable_valueChanged does not push the same samples back
            // into the detail panel.
            this.append(detailPanel.getSamples());
            this.selectFromDetail = true;
            this.select(detailPanel.getSamples());
            this.selectFromDetail = false;
        }
    }

    /**
     * Validate search query:
     * <ul>
     * <li> Checks Application is ready, else displays a popup
     * <li> Launches search
     * </ul>
     * @param actionEvent
     */
    void btnSearchGo_actionPerformed(PanelActionEvent actionEvent) {
        // A null event is ignored entirely: the results card is not shown and the parent is not
        // notified.
        if (actionEvent == null)
            return;

        Behaviour behaviour = actionEvent.getBehaviour();

        // Start search if user didn't cancel
        if (!PanelEventType.CANCEL.equals(actionEvent.getType())) {
            if (MyApp.getInstance().getArchive() == null) {
                JOptionPane.showMessageDialog(clResultsPanel.this, (MyApp.getInstance()).getLabel("msgNoArchive"),
                        (MyApp.getInstance()).getLabel("title"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (!MyApp.getInstance().isArchiveValid()) {
                JOptionPane.showMessageDialog(clResultsPanel.this, (MyApp.getInstance()).getLabel("msgInvalidArchive"),
                        (MyApp.getInstance()).getLabel("title"), JOptionPane.WARNING_MESSAGE);
                return;
            }
            loggerGUI.debug("Search requested. Behaviour is " + behaviour);
            if (Behaviour.DO_NOTHING.equals(behaviour)) {
                loggerGUI.debug("Search requested. Behaviour is " + behaviour + " => not handled in any way.");
            } else if (Behaviour.TONEWTAB.equals(behaviour)) {
                loggerGUI.debug("Search requested. Behaviour is " + behaviour + " => not handled directly by this clResultsPanel. Should be handled at an higher level");
            } else {
                loggerGUI.debug("Search requested. Behaviour is " + behaviour + " => handled in this clResultsPanel.");
                setQuery((SearchOptions)actionEvent.getInstructions());
            }
        }
        // Showing the results card sends a CancelActionEvent to the parent first, so the parent
        // always sees that cancel before the event that triggered it.
        showResultsPanel();
        // Notify main panel
        fireActionPerformed(actionEvent);
    }

    /**
     * The search bar must pop up, ready to receive text
     */
    private void searchStroke_actionPerformed(ActionEvent e) {
            // Reached by Ctrl+F anywhere in the focused window, not only when the table has focus,
            // because it is registered with WHEN_IN_FOCUSED_WINDOW.
            searchbar.getInstaller().openSearchBar(searchbar);
            searchbar.focusSearchField();
    }

    /*
     * Check if there is at least one edited sample in the current panel
     * (returns false when editor is empty)
     */
    @SuppressWarnings("unused")
    private boolean checkEditedSamplesAreInTable() {
        List<clArchiveEntry> edition = detailPanel.getSamples();
        if (edition.isEmpty())
            return false;
        List<clArchiveEntry> selection = listTable.getSelectedSamples();
        for (clArchiveEntry resultItem : edition) {
            if (selection.contains(resultItem))
                return true;
        }
        List<clArchiveEntry> allSamples = listTable.getSamples();
        for (clArchiveEntry sample : edition) {
            if (allSamples.indexOf(sample) != -1)
                return true;
        }
        return false;
    }

    /*
     * Navigate Once forward inside history
     */
    public void historyNext() {
        detailPanel.historyNext();
    }

    /*
     * Navigate Once backward inside history
     */
    public void historyPrevious() {
        detailPanel.historyPrevious();
    }

    /*
     * Tells there are future memento to show
     */
    public boolean historyHasNext() {
        return detailPanel.historyHasNext();
    }

    /*
     * Tells there are past memento to show
     */
    public boolean historyHasPrevious() {
        return detailPanel.historyHasPrevious();
    }

    /**
     * Clear the results when the archive changes.
     *
     * @param evt Information about the change.
     * @see java.beans.PropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only an archive change clears the results. Any other property is ignored even if it
        // reaches this listener.
        if (!"archive".equals(evt.getPropertyName()))
            return;
        loggerGUI.debug("Results panel: refresh for archive");
        clear();
    }

    /**
     * Stores every item of interest of the layout in the preferences.
     */
    public void storeLayoutPreferences() {
        // Column order: the table must store its column layout first
        listTable.storeColumnsPreferences();
        // Divider position
        int loc = (listSplitPanel.getSize().height - listSplitPanel.getInsets().top
                - listSplitPanel.getDividerSize() - listSplitPanel.getDividerLocation());
        (MyApp.getInstance()).setPreference("divider.pos", Integer.toString(loc));
    }

    /**
     * Menu action bound to Ctrl+Shift+F, separate from the Ctrl+F keystroke on the table. It shows
     * the bar directly instead of going through the installer.
     */
    class LocalSearchAction extends AbstractAction {
        public LocalSearchAction() {
            super((MyApp.getInstance()).getLabel("mnuLocalSearch"));
            this.putValue(AbstractAction.LARGE_ICON_KEY, (MyApp.getInstance()).getIcon("msearch.png"));
            this.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK));
        }
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            searchbar.setVisible(true);
            searchbar.requestFocus();
            searchbar.focusSearchField();
        }
    }

    /**
     * Events from this panel go to the parent list panel, not to listeners registered on this
     * panel.
     */
    protected void fireActionPerformed(PanelActionEvent event) {
            parent.fireActionPerformed(event);
    }

    /**
     * Listeners are attached to the detail panel, so they receive its events only. Events from
     * this panel itself go to the parent.
     */
    public void addActionListener(ActionListener listener) {
        detailPanel.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        detailPanel.removeActionListener(listener);
    }

}
