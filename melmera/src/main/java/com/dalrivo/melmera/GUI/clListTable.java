/*
 * Shows archive entries in a sortable, searchable Swing table. Its columns come from the
 * application's field mode, plus per-tag columns the user can add. SampleListModel holds the entry
 * list and the column definitions, listens to each entry, and turns its changes into table events
 * on the Swing event thread. clListTable builds one SampleListTableColumn per definition, keyed by
 * data field in the columns map, and keeps the header popup, the row sorter comparators and each
 * definition's column link in step as columns are added, hidden, shown or removed. A saved layout,
 * read when the model is built, restores tag columns, widths, order and visibility, and the popup
 * can write the current layout back.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.TableSearchable;
import com.dalrivo.swing.OneClickCellEditor;
import com.dalrivo.swing.ZTable;
import com.dalrivo.swing.ZTableCellRenderer;
import com.dalrivo.utils.ZExtra;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ExtraData.Data;
import com.dalrivo.melmera.Compute.ExtraData.DataType;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clArchiveEntry.enFileStatus;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.clTagsSummary;
import com.dalrivo.melmera.Compute.enRating;
import com.dalrivo.melmera.GUI.utils.ListTransferHandler;
import com.dalrivo.melmera.GUI.utils.SampleListTableHelper;
import com.dalrivo.melmera.GUI.zrenderer.ArchiveEntryFormat;
import com.dalrivo.melmera.GUI.zrenderer.FileDateFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

/**
 * Columns should change only through the overridden addColumn/removeColumn or through
 * hideColumn/showColumn, so that the column model, the columns map, the choice menu and each
 * ColumnDefinition's table column stay consistent.
 */
public class clListTable extends ZTable
{

    protected TableSearchable       searchable;
    protected TableRowSorter<SampleListModel> rowsorter;
    /**
     * Starts true, so the constructor's setExactMatchSearch(exactmatch) call only hides the
     * matching column and leaves the sort as it is.
     */
    private boolean                 exactmatch = true;
    /**
     * Sort keys to restore when exact matching comes back; captured on the first
     * setExactMatchSearch call and each time exact matching is left.
     */
    private List<? extends RowSorter.SortKey> prevSortKeys;
    protected ColumnChoiceMenu      choicemenu;
    private clResultsPanel          parent;
    protected static Logger         loggerGUI = Logger.getLogger(clListTable.class);

    public clListTable(clResultsPanel parent)
    {
	// The JTable constructor calls the overridden setModel, so the columns map, the choice menu
	// and every column already exist when the following statements run.
	super(new SampleListModel());
	this.parent = parent;
	loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
	loggerGUI.info("Init List table");
	initRenderers();

	// A structure change makes the sorter drop its per-column comparators, so the subclass
	// installs them again, for example after addColumnForTag or after a tag column is removed.
	rowsorter = new TableRowSorter<SampleListModel>((SampleListModel) this.getModel())
	{
	    @SuppressWarnings("unchecked")
	    public void modelStructureChanged()
	    {
		super.modelStructureChanged();
		setupRowSorter();
	    }

	};

	setRowSorter(rowsorter);
	setupRowSorter();

	// Quick search matches entries by file name; other cell values match by toString, and null
	// matches as an empty string.
	searchable = new TableSearchable(this)
	{

	    protected String convertElementToString(Object item)
	    {
		if (item instanceof clArchiveEntry)
		    return ((clArchiveEntry) item).getFilename();
		else
		    return (item != null ? item.toString() : "");
	    }

	    /**
	     * The search is never activated from the keyboard.
	     */
	    protected boolean isActivateKey(KeyEvent e)
	    {
		return false;
	    }

	    public void tableChanged(TableModelEvent e)
	    {
		// model changes are ignored by the search
	    }
	};
	// A match may occur anywhere in the text, not only at its start.
	searchable.setFromStart(false);

	DefaultSampleRenderer.setInnerCellSpacing(5, 5, 5, 5);

	Color basecolor = UIManager.getColor("Button.background");
	float[] v = basecolor.getRGBColorComponents(null);
	v = Color.RGBtoHSB((int) (255 * v[0]), (int) (255 * v[1]), (int) (255 * v[2]), v);
	v[2] *= 1.21f;
	v[2] = Math.min(v[2], 1.0f);

	v = new float[] { 0.63f, 0.05f, 0.98f };
	// The alternate row colour comes from a fixed hue, saturation and brightness triple. It is set
	// through the renderer class, so every DefaultSampleRenderer shares it.
	DefaultSampleRenderer.setAlternateColor(Color.getHSBColor(v[0], v[1], v[2]));

	this.getTableHeader().addMouseListener(new MouseAdapter()
	{

	    public void mouseClicked(MouseEvent e)
	    {
		// Only a single right click opens the popup. Outside any column, columnAtPoint gives -1,
		// the definition lookup returns null, and the menu shows the plain Hide label with no
		// column to act on.
		if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1)
		{
		    loggerGUI.debug("mouseRightClicked");
		    JTableHeader header = getTableHeader();
		    int selectedColumnIdx = convertColumnIndexToModel(columnAtPoint(e.getPoint()));
		    ColumnDefinition definition = ((SampleListModel) dataModel).getColumnDefinition(selectedColumnIdx);
		    clickedColumn = (definition != null ? definition.tableColumn : null);
		    choicemenu.show(header, e.getX(), e.getY());
		}
	    }
	});
	getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	this.setRowSelectionAllowed(true);
	this.setColumnSelectionAllowed(false);
	// Columns keep their own widths, and the table scrolls sideways instead of squeezing them into
	// the viewport.
	this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	setExactMatchSearch(exactmatch);
	setFillsViewportHeight(true);

	//Drag and drop behavior
	ListTransferHandler th = new ListTransferHandler(this);
	setTransferHandler(th);
	setDragEnabled(true);
	setDropMode(DropMode.ON);
    }
    /**
     * Column under the last right click on the header, or null; the popup's Hide item uses it for
     * its action and its label.
     */
    private SampleListTableColumn   clickedColumn = null;
    /**
     * Columns by data field in insertion order. setModel rebuilds it, and setupRowSorter,
     * initRenderers, setExactMatchSearch and the menu look columns up in it.
     */
    Map<DataField, SampleListTableColumn>	    columns;
    
    /**
     * Installs comparators by model index. The model always creates the sample and matching
     * definitions, but a rating column exists only when the mode has one, hence the null check.
     */
    private void setupRowSorter()
    {
	rowsorter.setComparator((columns.get(ColumnField.SAMPLE).getModelIndex()), (clArchiveEntry o1, clArchiveEntry o2) ->
	{
	    // Names are compared without case, so "Beat.wav" and "beat.wav" tie; a tie falls back to
	    // comparing the files themselves, which gives the pair a fixed order.
	    int res = o1.getFilename().toLowerCase().compareTo(o2.getFilename().toLowerCase());
	    if (res == 0)
		res = o1.getFile().compareTo(o2.getFile());
	    return res;
	});

	// Rating and matching comparators are reversed, so an ascending sort lists the highest rating
	// or best match first; setExactMatchSearch relies on this for the matching column.
	if (columns.get(ColumnField.RATING) != null)
	    rowsorter.setComparator((columns.get(ColumnField.RATING).getModelIndex()), (enRating o1, enRating o2) -> o2.compareTo(o1));
	rowsorter.setComparator((columns.get(ColumnField.MATCHING).getModelIndex()), (Float f1, Float f2) -> f2.compareTo(f1));
    }

    @Override
    public void setModel(TableModel dataModel)
    {
	assert (dataModel instanceof SampleListModel);
	// With automatic creation off, the base class builds no plain TableColumns; every column is a
	// SampleListTableColumn created below.
	setAutoCreateColumnsFromModel(false);
	super.setModel(dataModel);

	if (choicemenu == null)
	    choicemenu = new ColumnChoiceMenu();
	else
	    choicemenu.removeAll();

	TableColumnModel cmodel = getColumnModel();
	// Columns are taken off the column model directly rather than through the overridden
	// removeColumn, so the new model's tag definitions are left alone.
	while (cmodel.getColumnCount() > 0)
	    cmodel.removeColumn(cmodel.getColumn(0));

	columns = new LinkedHashMap<>();
	for (int i = 0; i < dataModel.getColumnCount(); i++)
	{
	    ColumnDefinition definition = ((SampleListModel) dataModel).getColumnDefinition(i);
	    // A column's model index is its position in the definitions list; addColumn registers it
	    // in the map and the menu.
	    clListTable.this.addColumn(new SampleListTableColumn(definition, i));
	}

	SampleListTableHelper.TableLayout layout = ((SampleListModel) this.getModel()).getSavedLayout();
	if (layout != null)
	    // the layout is a set: columns are hidden first (viewIndex -1), then moved in the order of their view index
	    for (SampleListTableHelper.ColumnLayout info : layout.stream().sorted(Comparator.comparingInt(c -> c.info.viewIndex)).collect(Collectors.toList()))
	    {
		// Saved entries whose data field has no column in this model are skipped.
		SampleListTableColumn column = columns.get(info.definition.dataField);
		if (column == null)
		    continue;
		column.setPreferredWidth(info.info.width);
		if (info.info.visible)
		{
		    // The current view position is looked up again on each pass because earlier moves
		    // shift other columns; moving in increasing target order lets each column settle at
		    // its saved index.
		    int oidx = convertColumnIndexToView(column.getModelIndex());
		    try
		    {
			moveColumn(oidx, info.info.viewIndex);
		    }
		    catch (Exception e)
		    {
			loggerGUI.error("While resetting column order : moving from " + oidx + " to " + info.info.viewIndex, e);
		    }
		}
		else
		{
		    hideColumn(column);
		}
	    }
	// defaultEditorsByColumnClass is still null while the JTable constructor runs, so this refresh
	// happens only when a model is set on an existing table; on the first call the constructor
	// installs the renderers itself.
	if (defaultEditorsByColumnClass != null)
	{
	    initRenderers();
	}
    }

    @Override
    public String getToolTipText(MouseEvent event)
    {
	// The tooltip is replaced only when the query asks to explain matches, and then only over the
	// matching column; elsewhere the cell's usual tooltip applies.
	if (parent.getQuery() != null && parent.getQuery().isExplainMatch())
	{
	    Point p = event.getPoint();
	    final int col = columnAtPoint(p);
	    final int row = rowAtPoint(p);
	    if (col < 0 || row < 0)
		return super.getToolTipText(event);
	    if (!ColumnField.MATCHING.equals(getColumnModel().getColumn(col).getIdentifier()))
		return super.getToolTipText(event);

	    Rectangle cellRect = getCellRect(row, col, false);
	    // Only the rightmost 16 pixels count, which is where MatchingRenderer overlays its info
	    // icon: for a cell spanning x = 100 to 180, points from x = 164 on get the explanation.
	    if (p.x < (cellRect.x + cellRect.width - 16))
		return super.getToolTipText(event);

	    // The view row is converted to a model row because sorting reorders rows. Only the first
	    // summary the entry was found with is shown; if there is none, no tooltip appears.
	    clArchiveEntry res = ((SampleListModel) getModel()).result.get(convertRowIndexToModel(row));
	    List<clTagsSummary> foundWith = res.getFoundWith();

	    if (foundWith != null && !foundWith.isEmpty())
		return MyApp.getInstance().getFormattedLabel("labFoundWith", new Object[] { foundWith.get(0).getSummary() });
	    return null;
	}
	else
	    return super.getToolTipText(event);
    }

    public void storeColumnsPreferences()
    {
	try
	{
	    // Writes the current model's layout; an I/O failure is printed and not shown to the user.
	    SampleListTableHelper.writeTableLayout((SampleListModel) this.getModel());
	}
	catch (IOException ex)
	{
	ex.printStackTrace();
	}
    }

    @Override
    public void addColumn(TableColumn col)
    {
	assert (col instanceof SampleListTableColumn);
	SampleListTableColumn scol = (SampleListTableColumn) col;

	SampleListTableColumn old_col = columns.get(scol.getDataField());
	if (old_col != null && !old_col.equals(col))
	    throw new IllegalArgumentException("There is already a column with this identifier");

	super.addColumn(col);
	scol.getDefinition().setTableColumn(scol);
	columns.put(scol.getDataField(), scol);
	    choicemenu.addMenu(scol);
    }

    /**
     * The label comes from the database and is null for an unknown tag. A tag that is already
     * present makes the model throw SuchTagArleadyPresentException before anything changes. The
     * sorter learns of the new model column first; the view column then takes the last model
     * index.
     */
    public void addColumnForTag(long tag) throws SuchTagArleadyPresentException
    {
	clTag t = clTag.readFromDb(tag);

	ColumnDefinition definition = ((SampleListModel) getModel()).addTagColumn(tag, (t != null ? t.getLabel() : null));
	rowsorter.modelStructureChanged();

	SampleListTableColumn col = new SampleListTableColumn(definition, getModel().getColumnCount() - 1);
	addColumn(col);
    }

    @Override
    public void removeColumn(TableColumn col)
    {
	if (col == null)
	    return;

	assert (col instanceof SampleListTableColumn);
	SampleListTableColumn scol = (SampleListTableColumn) col;

	super.removeColumn(col);
	columns.remove(scol.getDataField());
	scol.getDefinition().setTableColumn(null);
	if (scol.isTagColumn())
	{
	    ((SampleListModel) getModel()).removeTagColumn((TagDataField) scol.getDataField());
	    // the columns after it in the model move down one place
	    for (SampleListTableColumn c : columns.values())
		if (c.getModelIndex() > scol.getModelIndex())
		    c.setModelIndex(c.getModelIndex() - 1);
	    choicemenu.removeMenu(scol);
	    rowsorter.modelStructureChanged();
	}
    }

    /**
     * Hiding only takes the column off the column model; it stays in the columns map with its
     * definition link, and its check box is unchecked, so isVisible reports false.
     */
    public void hideColumn(SampleListTableColumn col)
    {
	if (col == null)
	    return;

	super.removeColumn(col);
	choicemenu.hideMenu(col);
    }

    /**
     * A shown column is appended at the right end of the view, not returned to its earlier
     * position.
     */
    public void showColumn(SampleListTableColumn col)
    {
	if (col == null)
	    return;

	super.addColumn(col);
	choicemenu.showMenu(col);
    }

    /**
     * The sample, file status and matching columns must be in the map. Columns with no renderer of
     * their own fall back to renderers chosen by model class: Set for tag columns and Timestamp
     * for dates.
     */
    protected void initRenderers()
    {
	columns.get(ColumnField.SAMPLE).setCellRenderer(new SampleCellRenderer());
	columns.get(ColumnField.FILESTATUS).setCellRenderer(new FileStatusRenderer());
	columns.get(ColumnField.MATCHING).setCellRenderer(new MatchingRenderer());

	this.setDefaultRenderer(Set.class, new TagsRenderer());
	this.setDefaultRenderer(Timestamp.class, new DelegateRenderer(FileDateFormat.getInstance()));

	// For each non-special mode field with a column: rating gets one OneClickCellEditor instance
	// as both renderer and editor; a DataType column gets a DelegateRenderer without a format,
	// since getValueAt already returns formatted text; every other field formats with its own
	// Format.
	MyApp.getInstance().mode.stream().filter(dff -> !dff.getDataField().isSpecialField()).forEach(dff ->
	{
	    DataField df = dff.getDataField();

	    SampleListTableColumn column = columns.get(df);
	    if (column != null)
		if (ColumnField.RATING.equals(df))
		{
		    OneClickCellEditor ratingCellEditor = new RatingCellEditor();
		    columns.get(df).setCellRenderer(ratingCellEditor);
		    columns.get(df).setCellEditor(ratingCellEditor);
		}
		else if (df instanceof DataType)
		    columns.get(df).setCellRenderer(new DelegateRenderer(null, dff.getHorizontalAlignement()));
	    else
		    columns.get(df).setCellRenderer(new DelegateRenderer(dff.getFormat(), dff.getHorizontalAlignement()));
	});
	
	if (columns.get(ColumnField.RATING) != null)
	{
	    // Keeps the rating column wide enough for five rating icons.
	    columns.get(ColumnField.RATING).setMinWidth(clRatingSelector.icoOk.getIconWidth() * 5);
	    columns.get(ColumnField.RATING).setResizable(true);
	}
    }

    /**
     * PopupMenu that allows the user to select which columns will be displayed in
     * the table.
     */
    final protected class ColumnChoiceMenu extends JPopupMenu
    {

	/**
	 * Check box item per data field; used to sync, check and remove items.
	 */
	private Map<DataField, JCheckBoxMenuItem>	menus;
	JMenuItem mnuHide;

	/**
	 * Built as Hide item, separator, separator, Add column, Save layout. Column check boxes go
	 * between the two separators, leaving two fixed items before them and three after.
	 */
	public ColumnChoiceMenu()
	{
	    super();
	    menus = new HashMap<>();

	    mnuHide = new JMenuItem(MyApp.getInstance().getLabel("mnuHideColumn"));
	    mnuHide.addActionListener(this::mnuHideColumn_actionPerformed);
	    add(mnuHide);
	    add(new JSeparator());
	    
	    add(new JSeparator());
	    JMenuItem mnu = new JMenuItem(MyApp.getInstance().getLabel("mnuAddColumn"));
	    mnu.addActionListener(this::mnuAddColumn_actionPerformed);
	    add(mnu);

	    mnu = new JMenuItem(MyApp.getInstance().getLabel("mnuSaveColumnsLayout"));
	    mnu.addActionListener((ActionEvent e) -> 
	    {
		clListTable.this.storeColumnsPreferences();
	    });
	    add(mnu);
	}

	/**
	 * A check box for an ordinary column toggles its visibility. For a tag column, clicking it
	 * removes the column together with its model definition.
	 */
	public void addMenu(SampleListTableColumn col)
	{
	    String colName = getModel().getColumnName(col.getModelIndex());
	    JCheckBoxMenuItem item = new JCheckBoxMenuItem(colName);
	    if (!col.isTagColumn())
		item.addActionListener((ActionEvent e) ->
		{
		    if (item.isSelected())
			showColumn(col);
		    else
			hideColumn(col);
		});
	    else
		item.addActionListener((ActionEvent e) ->
		{
		    removeColumn(col);
		});

	    // column items are kept sorted between the two separators
	    int cc = getComponentCount();
	    // Items stay in case-insensitive alphabetical order. Example: with "Date" and "Size" at 2
	    // and 3, the count is 7 and the scan covers 2..3; "Name" sorts before "Size" and lands at
	    // 3, while "Zeta" reaches the last slot and is added at 4, just before the second
	    // separator.
	    int start = 2;
	    int end = 3;
	    // An empty map means no check boxes yet, so the item goes straight to cc - 3, right before
	    // the second separator.
	    if (!menus.isEmpty())
		for (int i = start; i < cc - end; i++)
		{
		    JMenuItem current = (JMenuItem) getComponent(i);
		    int cmp = colName.compareToIgnoreCase(current.getText());
		    if (cmp <= 0)
		    {
			this.add(item, i);
			break;
		    }
				if (i == (cc - end - 1))
				    this.add(item, cc - end);
		}
	    else
		this.add(item, cc - end);
	    menus.put(col.getDataField(), item);
	}

	/**
	 * setState and setSelected do not fire the item's ActionListener, so updating a check box does
	 * not hide or show the column again.
	 */
	public void hideMenu(SampleListTableColumn col)
	{
	    menus.get(col.getDataField()).setState(false);
	}

	public void showMenu(SampleListTableColumn col)
	{
	    menus.get(col.getDataField()).setSelected(true);
	}

	public void removeMenu(SampleListTableColumn col)
	{
	    JComponent item = menus.get(col.getDataField());
	    remove(item);
	    menus.remove(col.getDataField());
	}
	
	protected clTagColumnChooser groupchooser = null;

	/**
	 * Acts on the column under the last right click: an ordinary column is hidden, and a tag
	 * column is removed along with its model definition.
	 */
	private void mnuHideColumn_actionPerformed(ActionEvent e)
	{
	    if (clickedColumn == null)
		return;

	    if (!clickedColumn.isTagColumn())
		hideColumn(clickedColumn);
	    else
		removeColumn(clickedColumn);
	}

	/**
	 * The tag chooser is created once and reused. After OK, the selected group's id becomes a new
	 * tag column; any exception from adding, including the duplicate-tag one, gets the
	 * duplicate-column warning.
	 */
	private void mnuAddColumn_actionPerformed(ActionEvent e)
	{
	    if (groupchooser == null)
		groupchooser = new clTagColumnChooser();

	    int res = groupchooser.showDialog(this);
	    if (res != clTagColumnChooser.OK_OPTION)
		return;
	    
	    try
	    {
		addColumnForTag(groupchooser.getSelectedGroup().getId());
	    }
	    catch (Exception ex)
	    {
		JOptionPane.showMessageDialog(this, MyApp.getInstance().getLabel("errDubbelColumn"), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
	    }
	}

	@Override
	public void show(Component invoker, int x, int y)
	{
	    if (clickedColumn != null)
	    {
		mnuHide.setText(MyApp.getInstance().getLabel("mnuHideColumn") + " " + getModel().getColumnName(clickedColumn.getModelIndex()));
	    }
	    else
	    {
		mnuHide.setText(MyApp.getInstance().getLabel("mnuHideColumn"));
	    }
	    for (int i = 0; i < getModel().getColumnCount(); i++)
	    {
		ColumnDefinition definition = ((SampleListModel) getModel()).getColumnDefinition(i);
		if (definition == null)
		    continue;
		SampleListTableColumn col = columns.get(definition.dataField);
		if (col == null)
		    continue;
		JCheckBoxMenuItem menu = menus.get(definition.dataField);
		if (menu == null)
		    continue;
		menu.setSelected(col.isVisible());
	    }
	    super.show(invoker, x, y);
	}
    }

    /**
     * Replaces the rows with the given list, where null gives an empty table; a failure is shown
     * in a warning dialog and logged.
     */
    public void show(List<clArchiveEntry> result)
    {
	loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
	loggerGUI.debug("Show new items in list table (" + (result != null ? result.size() : "null ") + " items)");
	try
	{
	    ((SampleListModel) this.getModel()).setSamples(result);
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
	    loggerGUI.error("Pushing results to table's model", ex);
	}
    }

    /**
     * Returns true when rows were added, and false for null input, input made only of entries
     * already shown, or a failure.
     */
    public boolean append(List<clArchiveEntry> result)
    {
	loggerGUI.trace("--[" + ZExtra.ObjectToString(this) + "]--");
	loggerGUI.debug("Add some items in list table (" + (result != null ? result.size() : "null ") + " items)");
	try
	{
	    return ((SampleListModel) this.getModel()).appendSamples(result);
	}
	catch (Exception ex)
	{
	    JOptionPane.showMessageDialog(this, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
	    loggerGUI.error("Appending results to table's model", ex);
	    return false;
	}
    }

    public List<clArchiveEntry> getSamples()
    {
	return ((SampleListModel) this.getModel()).getSamples();
    }

    public clArchiveEntry getSampleAt(int index)
    {
	return ((SampleListModel) getModel()).getSampleAt(index);
    }

    /**
     * Each entry is found by equals in the model list and mapped to a view row; entries not in the
     * table are skipped, and null only clears the selection. The table scrolls to the first entry
     * found in the given order, not to the topmost selected row.
     */
    public void setSelectedSamples(List<clArchiveEntry> selection)
    {
	selectionModel.clearSelection();
	if (selection == null)
	    return;

	List<clArchiveEntry> allSamples = ((SampleListModel) this.getModel()).result;
	ArrayList<Integer> rows = new ArrayList<Integer>(selection.size());
	for (clArchiveEntry item : selection)
	{
	    int row = allSamples.lastIndexOf(item);
	    if (row > -1)
		rows.add(convertRowIndexToView(row));
	}

	for (Integer row : rows)
	    selectionModel.addSelectionInterval(row, row);

	if (!rows.isEmpty())
	    scrollRectToVisible(getCellRect(rows.get(0), 1, true));
    }

    public List<clArchiveEntry> getSelectedSamples()
    {
	// Selected view rows map back to model rows, so the entries come out in view order whatever
	// the sort.
	int[] rows = getSelectedRows();
	List<clArchiveEntry> selection = new ArrayList<clArchiveEntry>(rows.length);
	List<clArchiveEntry> allSamples = ((SampleListModel) this.getModel()).result;
	for (int row : rows)
	    selection.add(allSamples.get(convertRowIndexToModel(row)));
	return selection;
    }

    public Searchable getSearchable()
    {
	return searchable;
    }

    /**
     * Entry list plus column definitions. The model registers as a property change listener on
     * each entry it holds and unregisters when entries are replaced or removed.
     */
    public static class SampleListModel extends AbstractTableModel implements PropertyChangeListener
    {

	private List<clArchiveEntry>	  result;
	private ArrayList<ColumnDefinition> columnDefinitions;

	private SampleListTableHelper.TableLayout layout = null;

	/**
	 * Definition order is: sample, active non-special mode fields in mode order, creation,
	 * modification, file status, matching, groups when enabled, then tag columns restored from the
	 * saved layout. Model indexes follow this order.
	 */
	public SampleListModel()
	{
	    // out-of-range indexes give null instead of an exception
	    columnDefinitions = new ArrayList<ColumnDefinition>(20)
	    {
		public ColumnDefinition get(int index)
		{
		    try
		    {
			return super.get(index);
		    }
		    catch (IndexOutOfBoundsException e)
		    {
			loggerGUI.debug("columnDefinitions " + e.getMessage());
			return null;
		    }
		};
	    };

	    columnDefinitions.add(new ColumnDefinition(ColumnField.SAMPLE));

	    //Add NotSpecialDataField in the order defined in MyApp().mode
	    MyApp.getInstance().mode.stream().filter(dff -> !dff.getDataField().isSpecialField() && dff.isActif()).forEach(dff -> 
	    {
		DataField df = dff.getDataField();
		System.out.println("--------" + df.getName() + " : " +  (dff!=null ?dff.getFormat().toString() : "null")+ "-----");
		//add if defined in MyApp().mode (nb not hidden)
		if (dff.isActif())
		{
		    columnDefinitions.add(new ColumnDefinition(df));
		}
	    });

	    columnDefinitions.add(new ColumnDefinition(ColumnField.CREATION));
	    columnDefinitions.add(new ColumnDefinition(ColumnField.MODIFICATION));

	    columnDefinitions.add(new ColumnDefinition(ColumnField.FILESTATUS));
	    columnDefinitions.add(new ColumnDefinition(ColumnField.MATCHING));

	    if (MyApp.getInstance().doGroups())
	    {
		columnDefinitions.add(new ColumnDefinition(ColumnField.GROUPS));
	    }
	    
	    try
	    {
		// The layout is read once per model and kept for clListTable.setModel; a read failure is
		// printed and leaves it null.
		layout = SampleListTableHelper.readTableLayout();
	    }
	    catch (IOException ex)
	    {
		ex.printStackTrace();
	    }
	    if (layout != null)
	    {
		for (SampleListTableHelper.ColumnLayout col : layout)
		{
		    // Only tag entries are recreated here. A tag missing from the database is skipped with
		    // a warning, and a tag listed twice is dropped by the duplicate check.
		    if (!(col.definition.getDataField() instanceof TagDataField))
			continue;
		    long tagId = ((TagDataField) col.definition.getDataField()).tagId;
		    clTag tag = clTag.readFromDb(tagId);
		    if (tag == null)
		    {
			loggerGUI.warn("invalid coltags preference : tag=" + tagId + " : unknown tag");
			continue;
		    }
		    String label = tag.getLabel();
		    // The database label takes precedence; the saved label is used only when the tag has
		    // none.
		    if (label == null)
			label = col.definition.label;
		    try
		    {
			addTagColumn(tagId, label);
		    }
		    catch (SuchTagArleadyPresentException e)
		    {
		    }
		}
	    }
	    // This initial list cannot grow, so the first appendSamples hits
	    // UnsupportedOperationException and falls back to setSamples.
	    result = Collections.emptyList();
	}

	final SampleListTableHelper.TableLayout getSavedLayout()
	{
	    return layout;
	}

	/**
	 * ColumnDefinition.equals compares data fields, and TagDataField equality uses only the tag
	 * id, so the same tag under another label still counts as a duplicate. No table event is
	 * fired; addColumnForTag notifies the sorter itself.
	 */
	public final ColumnDefinition addTagColumn(long tag, String label) throws SuchTagArleadyPresentException
	{
	    TagDataField dataField = new TagDataField(tag, label);
	    ColumnDefinition definition = new ColumnDefinition(dataField);
	    if (columnDefinitions.contains(definition))
		throw new SuchTagArleadyPresentException();

	    columnDefinitions.add(definition);
	    return definition;
	}

	public void removeTagColumn(TagDataField dataField)
	{
	    // Removes the first definition with an equal data field; an unknown field changes nothing,
	    // and no event is fired.
	    columnDefinitions.stream().filter(cd -> cd.getDataField().equals(dataField)).findAny().ifPresent(cd -> columnDefinitions.remove(cd));
	}

	@Override
	public int getColumnCount()
	{
	    return columnDefinitions.size();
	}

	@Override
	public int getRowCount()
	{
	    return result.size();
	}

	@Override
	public String getColumnName(int columnIndex)
	{
	    ColumnDefinition cd = columnDefinitions.get(columnIndex);
	    // An out-of-range index yields null from the overridden get, shown as "??".
	    return (cd != null ? cd.label : "??");
	}

	public ColumnDefinition getColumnDefinition(int columnIndex)
	{
	    return columnDefinitions.get(columnIndex);
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
	    clArchiveEntry entry = result.get(rowIndex);
	    ColumnDefinition cd = columnDefinitions.get(columnIndex);
	    if (cd == null)
		return null;
	    DataField dataField = cd.dataField;
	    if (dataField instanceof TagDataField)
	    {
		return entry.getCategorysTags(((TagDataField) dataField).tagId);
	    }
	    
	    if (dataField instanceof DataType)
	    {
		Data extra = entry.getExtraData((DataType) dataField);
		if (extra == null)
		{
		    return cd.getFieldFormat().getFormat().format(null);
		}
		
		if (!((DataType)dataField).isMultiple())
		    return cd.getFieldFormat().getFormat().format(extra.getValue());

		return extra.stream().map(cd.getFieldFormat().getFormat()::format).collect(Collectors.joining(", ")).toString();
	    }

	    try
	    {
		Collection value = entry.getValue(dataField);
		if (value == null || value.isEmpty())
		    return null;
		if (value instanceof java.util.Set && java.util.Set.class.isAssignableFrom(dataField.getValueClass()))
		    return value;
		return value.iterator().next();
	    }
	    catch (SQLException ex)
	    {
		loggerGUI.error("While retrieving data for " + dataField.getName(), ex);
		return null;
	    }
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex)
	{
	    clArchiveEntry sample = result.get(rowIndex);
	    ColumnDefinition cd = columnDefinitions.get(columnIndex);
	    if (cd == null)
		return;
	    DataField dataField = cd.dataField;
	    try
	    {
		sample.setValue(dataField, aValue);
	    }
	    catch (SQLException ex)
	    {
		JOptionPane.showMessageDialog(null, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
		loggerGUI.error("While setting " + cd.dataField, ex);
	    }
	    catch (UnsupportedOperationException ex)
	    {
		loggerGUI.error("invalid attempt of setting value of " + dataField.getName());
	    }
	}

	/**
	 * Listeners move from the old entries to the new ones before the swap. The given list itself
	 * becomes the model's list, not a copy, and later appends add to it; null gives a new empty
	 * list that can grow.
	 */
	public void setSamples(List<clArchiveEntry> samples)
	{
	    loggerGUI.debug("Set items to table's model (" + (samples != null ? samples.size() : "null ") + " items)");
	    for (clArchiveEntry old : this.result)
		old.removePropertyChangeListener(this);

	    if (samples == null)
		this.result = new ArrayList<clArchiveEntry>();
	    else
	    {
		this.result = samples;
		for (clArchiveEntry sample : samples)
		    sample.addPropertyChangeListener(this);
	    }
	    fireTableDataChanged();
	}

	/**
	 * Entries already present by equals are skipped. One insert event covers the new tail: with 10
	 * rows and 3 new entries it reports rows 10 to 12. If the list cannot grow, the given list
	 * replaces it through setSamples.
	 */
	public boolean appendSamples(List<clArchiveEntry> samples)
	{
	    loggerGUI.debug("Add some items to table's model (" + (samples != null ? samples.size() : "null ") + " items)");
	    if (samples == null)
		return false;

	    try
	    {
		int before = result.size();
		for (clArchiveEntry sample : samples)
		{
		    if (result.contains(sample))
			continue;
		    result.add(sample);
		    sample.addPropertyChangeListener(this);
		}
		if (result.size() == before)
		{
		    loggerGUI.debug("All the objects were already contained in the result. Don't need to to anything more.");
		    return false;
		}
		loggerGUI.debug("Some objects were still added. Notifying the model changed");
		this.fireTableChanged(new TableModelEvent(this, before, result.size() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	    }
	    catch (UnsupportedOperationException ex)
	    {
		setSamples(samples);
	    }
	    return true;
	}

	/**
	 * Stops listening to the entry and fires a delete event for its row; returns false for null or
	 * for an entry not in the list.
	 */
	public boolean removeSample(clArchiveEntry sample)
	{
	    if (sample == null)
		return false;

	    sample.removePropertyChangeListener(this);
	    int row = result.lastIndexOf(sample);
	    if (row == -1)
		return false;
	    result.remove(sample);
	    this.fireTableRowsDeleted(row, row);
	    return true;
	}

	public List<clArchiveEntry> getSamples()
	{
	    return result;
	}

	public clArchiveEntry getSampleAt(int index)
	{
	    // Any index outside the list gives null instead of an exception.
	    if (index < 0 || index >= result.size())
		return null;

	    return result.get(index);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
	    return ColumnField.RATING.equals(getColumnDefinition(columnIndex).dataField);
	}

	@Override
	public Class getColumnClass(int columnIndex)
	{
	    ColumnDefinition cd = columnDefinitions.get(columnIndex);
	    if (cd == null)
		return Object.class;
	    DataField dataField = cd.dataField;

	    if (dataField instanceof DataType)
		return String.class;

	    return dataField.getValueClass();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
	    // Handling is posted to the Swing event thread, so table events fire there whichever
	    // thread reported the change.
	    SwingUtilities.invokeLater(() -> 
	    {
		if (evt.getSource() instanceof clArchiveEntry)
		{
		    clArchiveEntry item = (clArchiveEntry) evt.getSource();
		    switch (evt.getPropertyName())
		    {
			case "replaced":
			    clArchiveEntry newitem = (clArchiveEntry) evt.getNewValue();
			    List<clArchiveEntry> asList = new ArrayList<clArchiveEntry>(1);
			    asList.add(newitem);
			    appendSamples(asList);
			//No break: the replaced item is removed as well
			case "deleted":
			    removeSample(item);
			break;
			default:
			    // Any other property repaints only that entry's row, if the entry is still listed.
			    int index = result.lastIndexOf(item);
			    if (index != -1)
				fireTableRowsUpdated(index, index);
		    }
		}
		else if ("highlightSearch".equals(evt.getPropertyName()) && evt.getSource().equals(MyApp.getInstance().getArchive()))
		{
		    // The archive's highlight flag decides the already-seen colouring, so a change
		    // repaints every row.
		    fireTableRowsUpdated(0, result.size() - 1);
		}
	    });
	}
    }

    /**
     * Leaving exact mode shows the matching column and sorts ascending by it, which the reversed
     * comparator turns into best match first; returning to exact mode hides the column and
     * restores the saved keys. A call that keeps the mode only adjusts the column's visibility.
     */
    public void setExactMatchSearch(boolean exactmatch)
    {
	if (prevSortKeys == null || (this.exactmatch && !exactmatch))
	    prevSortKeys = rowsorter.getSortKeys();

	SampleListTableColumn colmatching = columns.get(ColumnField.MATCHING);
	boolean visible = colmatching.isVisible();
	if (!exactmatch && !visible)
	    showColumn(colmatching);
	else if (exactmatch && visible)
	    hideColumn(colmatching);

	if (this.exactmatch && !exactmatch)
	{
	    List<RowSorter.SortKey> keys = new ArrayList<>();
	    keys.add(new RowSorter.SortKey(columns.get(ColumnField.MATCHING).getModelIndex(), SortOrder.ASCENDING));
	    try
	    {
		rowsorter.setSortKeys(keys);
	    }catch (Exception ex)
	    {
		loggerGUI.error("while storing the rows", ex);
	    }
	}
	else if (!this.exactmatch && exactmatch)
	{
	    try
	    {
		rowsorter.setSortKeys(prevSortKeys);
	    }
	    catch (Exception ex)
	    {
		rowsorter.setSortKeys(prevSortKeys);
	    }
	}
	this.exactmatch = exactmatch;
    }

    public boolean isExactMatchSearch()
    {
	return exactmatch;
    }

    /**
     * Base renderer for entry cells. It looks up the entry through the model row, colours the text
     * for missing, misplaced or outdated files while the table is enabled, and gives already-seen
     * entries a highlight background, with a second colour when selected, while the archive
     * highlights a search.
     */
    static class DefaultSampleRenderer extends ZTableCellRenderer
    {

	private static Color alreadySeenColor         = Color.CYAN;
	private static Color alreadySeenSelectedColor = Color.getHSBColor(0.55f, 1f, 0.91f);

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
	    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

	    Color fg = null;
	    Color bg = null;

	    clArchiveEntry entry = ((SampleListModel) table.getModel()).getSamples().get(table.convertRowIndexToModel(row));
	    enFileStatus status = entry.getFileStatus();
	    if (enFileStatus.NOTFOUND.equals(status))
		fg = AbstractSamplePanel.getNotFoundColor();
	    else if (enFileStatus.MISPLACED.equals(status))
		fg = AbstractSamplePanel.getMisplacedColor();
	    else if (enFileStatus.OUTDATED.equals(status))
		fg = AbstractSamplePanel.getOutdatedColor();

	    if (table.isEnabled())
	    {
		if (fg != null)
		    super.setForeground(fg);
	    }

	    if (MyApp.getInstance().getArchive().isHighlightSearch() && entry.isAlreadySeen())
	    {
		if (!isSelected)
		    bg = alreadySeenColor;
		else
		    bg = alreadySeenSelectedColor;
	    }
	    if (bg != null)
		super.setBackground(bg);

	    return this;
	}
    }

    /**
     * Renders through a java.text.Format, right-aligned unless an alignment is given; without a
     * format, Objects.toString is used. A value the format rejects is logged and shown as "err".
     */
    class DelegateRenderer extends DefaultSampleRenderer
    {

	final Format delegate;
	final int	 alignement;

	public DelegateRenderer(Format delegate)
	{
	    this(delegate, SwingConstants.RIGHT);
	}

	public DelegateRenderer(Format delegate, int alignement)
	{
	    super();
	    this.delegate = delegate;
	    this.alignement = alignement;
	    setHorizontalAlignment(alignement);
	}

	protected void setValue(Object value)
	{
	    try
	    {
		setText(delegate != null ? delegate.format(value) : Objects.toString(value));
	    }
	    catch (Exception ex)
	    {
		loggerGUI.error("while converting \"" + (value != null ? value.toString() : "null") + "\" with format \"" + (delegate != null ? delegate.toString() : "null") + "\"", ex);
		setText("err");
	    }
	}
    }

    /**
     * Shows the status as a localized word, centred with 15 pixels of side padding; null or any
     * other status shows "??".
     */
    static class FileStatusRenderer extends DefaultSampleRenderer
    {

	DateFormat fmtH = null;
	DateFormat fmtM = null;
	DateFormat fmtS = null;

	public FileStatusRenderer()
	{
	    super();
	    setHorizontalAlignment(SwingConstants.CENTER);
	    setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 15));
	}

	protected void setValue(Object value)
	{
	    if (enFileStatus.UNCHECKED.equals((enFileStatus) value))
		setText(MyApp.getInstance().getLabel("FileStatusUnchecked"));
	    else if (enFileStatus.FOUND.equals((enFileStatus) value))
		setText(MyApp.getInstance().getLabel("FileStatusFound"));
	    else if (enFileStatus.OUTDATED.equals((enFileStatus) value))
		setText(MyApp.getInstance().getLabel("FileStatusOutdated"));
	    else if (enFileStatus.NOTFOUND.equals((enFileStatus) value))
		setText(MyApp.getInstance().getLabel("FileStatusNotFound"));
	    else if (enFileStatus.MISPLACED.equals((enFileStatus) value))
		setText(MyApp.getInstance().getLabel("FileStatusMisplaced"));
	    else
		setText("??");
	}
    }

    /**
     * Try to render the matching.
     *
     */
    static class MatchingRenderer extends DefaultOverlayable implements TableCellRenderer
    {

	/**
	 * The bar gauge is the actual component, and the info icon sits over its bottom-right corner,
	 * the area clListTable.getToolTipText treats as the icon.
	 */
	private MatchingRendererDelegate delegate = new MatchingRendererDelegate();
	private JComponent		 info     = new JLabel(MyApp.getInstance().getIcon("info2.png"));

	public MatchingRenderer()
	{
	    super();
	    setActualComponent(delegate);
	    addOverlayComponent(info, SwingConstants.SOUTH_EAST);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
	    Float res = (Float) value;
	    SearchOptions query = ((clListTable) table).parent.getQuery();
	    boolean explain = query != null && query.isExplainMatch();
	    // The icon appears only when the table's query explains matches.
	    info.setVisible(explain);
	    delegate.getTableCellRendererComponent(table, res, isSelected, hasFocus, row, column);
	    return this;
	}

	@Override
	public String getToolTipText()
	{
	    return delegate.getToolTipText();
	}
    }

    /**
     * The matchingRenderer draw several (n) vertical blocks
     *
     */
    static class MatchingRendererDelegate extends DefaultSampleRenderer
    {

	/**
	 * Gauge geometry: five bars within at most 40 pixels, at most 10 pixels high and centred
	 * vertically, starting 2 pixels from the left, with a 1-pixel gap only when at least 20 pixels
	 * are available.
	 */
	private static final int	    GAP		             = 1;
	private static final int	    BARS		         = 5;
	private static final float	    FACTOR	             = 1.2f;
	private static final int	    MARGIN		         = 2;
	private static final int	    MAXW                 = 40;
	private static final int	    MINW                 = 4*BARS;
	private static final int	    MAXH		         = 10;
	private static final int	    MINH		         = MAXH/2;
	private static final double	    growingColorFactor	 = Math.pow(FACTOR, 0.25);

	float  matching = 0;
	NumberFormat    format;
	private boolean specified = true;
	Color           MatchingColor;
	private static final Color m100 = Color.GREEN;
	private static final Color m0   = Color.red;
	private static final float [] m100v = m100.getRGBColorComponents(null);
	private static final float [] m0v = m0.getRGBColorComponents(null);

	public MatchingRendererDelegate()
	{
	    super();
	    format = NumberFormat.getPercentInstance(MyApp.getInstance().getLocale());
	    MatchingColor = UIManager.getColor("Button.background");
	    setText(null);
	}

	@Override
	protected void setValue(Object value)
	{
	    // -1 marks an unspecified match, drawn as a full gauge with no tooltip. Other values are
	    // clamped to 0..1, so 1.3 draws as 100%, and the tooltip shows the percentage in the
	    // application's locale.
	    specified = ((Float) value).floatValue() != -1;
	    if (specified)
	    {
		matching = ((Float) value);
		if (matching > 1f)
		    matching = 1f;
		else if (matching < 0f)
		    matching = 0f;
		setToolTipText(format.format(matching));
	    }
	    else
	    {
		matching = 1f;
		setToolTipText(null);
	    }
	}

	@Override
	protected void paintComponent(Graphics g)
	{
	    super.paintComponent(g);
	    final Graphics2D g2 = (Graphics2D) g;
	    MatchingColor = UIManager.getColor("Button.background");
	    // blend between red (no match) and green (full match)
	    float [] v = new float[m100v.length];
	    for (int i=0; i<m100v.length; i++)
		v[i] = matching * m100v[i] + (1-matching) * m0v[i];
		
	    v = Color.RGBtoHSB((int) (255 * v[0]), (int) (255 * v[1]), (int) (255 * v[2]), v);

	    // With a 100-pixel cell, the width is 40 and the gap is 1, so each bar is (40 - 4) / 5 = 7
	    // pixels, placed at x = 2, 10, 18, 26 and 34.
	    int width = Math.min(getWidth() - 2*MARGIN, MAXW);
	    int gap = (width >= MINW ? GAP : 0);
	    int barWidth = (width - (BARS-1) * gap) / BARS;
	    float valuePerBar = 1f / BARS;
	    int height = Math.min(getHeight(), MAXH);
	    int heightMargin = (getHeight() - height)/2;
	    for (int i = 0; i < BARS; i++)
	    {
		g2.setColor(Color.getHSBColor(v[0], v[1], v[2]));
		int w = barWidth;
		// Full bars are drawn while the match reaches their upper bound; the first bar past it is
		// partial and ends the loop. For 0.5, bars 0 and 1 are full and bar 2 gets a fraction of
		// about 0.5, so 3 of 7 pixels. A partial bar is at least a quarter wide, but a zero
		// fraction draws nothing, so a match of 0 shows no bar.
		if ((i + 1) * valuePerBar > matching)
		{
		    float rwv = (matching - i*valuePerBar)/valuePerBar;
		    if (rwv ==0)
		    {
			return;
		    }
		    if (rwv < 0.25f)
			w = (int) (barWidth * 0.25f);
		    else
			w = (int) (barWidth * rwv);
		}

		g2.fillRect(i * (gap + barWidth) + MARGIN, heightMargin, w, height);
		if (w<barWidth)
		    break;
	    }
	}
    }

    static class RatingCellEditor extends OneClickCellEditor
    {

	DefaultSampleRenderer delegate = null;

	/**
	 * The editor and renderer components are created from the rating field format's classes; when
	 * the field is not editable, the editor is another renderer instance. An instantiation failure
	 * is logged and leaves both unset.
	 */
	public RatingCellEditor()
	{
	    super(null, null);
	    // do this dynamically
	    try
	    {
		DataFieldFormat dff = MyApp.getInstance().mode.getFieldFormat(ColumnField.RATING);
		JComponent e = (JComponent) (dff.isEditable() ? dff.getEditorClass().newInstance() : dff.getRendererClass().newInstance());
		JComponent r = (JComponent) dff.getRendererClass().newInstance();
		e.setAlignmentX(0.5f);
		r.setAlignmentX(0.5f);
		setEditor(e);
		setRenderer(r);
	    }
	    catch (InstantiationException | IllegalAccessException ex)
	    {
	    loggerGUI.error("While creating RatingCellEditor", ex);
	    }
	    delegate = new DefaultSampleRenderer();
	}

	@Override
	public Object getCellEditorValue()
	{
	    // The editor component must be a clRatingSelector.
	    return ((clRatingSelector) editor).getValue();
	}

	@Override
	protected void formatRendererEditor(JComponent comp, JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
	    super.formatRendererEditor(comp, table, value, isSelected, hasFocus, row, column);
	    // The background is copied from a DefaultSampleRenderer run on the same cell, so rating
	    // cells take the row's selection and highlight colours.
	    JLabel d = (JLabel) delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	    comp.setBackground(d.getBackground());
	    ((clRatingSelector) comp).setValue((enRating) value);
	}
    }

    static class SampleCellRenderer extends DefaultSampleRenderer
    {

	/**
	 * The value is the entry itself. A file shows its name, with its path as tooltip and a
	 * misplaced notice in front when misplaced; a group shows its ArchiveEntryFormat text as label
	 * and tooltip; null shows "--".
	 */
	protected void setValue(Object value)
	{
	    if (value != null)
	    {
		clArchiveEntry sample = (clArchiveEntry) value;
		if (!sample.isGroup())
		{
		    setText(sample.getFilename());
		    if (enFileStatus.MISPLACED.equals(sample.getFileStatus()))
			setToolTipText(MyApp.getInstance().getLabel("labSampleTableMisplacedTooltip") + " \n\r" + sample.getFile().getPath());
		    else
			setToolTipText(sample.getFile().getPath());

		}
		else
		{
		    String label = ArchiveEntryFormat.getInstance().format(sample);
		    setText(label);
		    setToolTipText(label);
		}
	    }
	    else
	    {
		setText("--");
		setToolTipText("--");
	    }
	}
    }

    static class TagsRenderer extends DefaultSampleRenderer
    {

	public TagsRenderer()
	{
	}

	/**
	 * Joins the tags' string forms with ", "; null or an empty collection gives an empty cell.
	 */
	protected void setValue(Object value)
	{
	    // les valeurs sont des list de tags
	    Collection tags = (Collection) value;
	    if (tags == null || tags.isEmpty())
	    {
		setText("");
	    }
	    else
	    {
		StringBuilder buf = new StringBuilder();
		Iterator i = tags.iterator();
		while (i.hasNext())
		{
		    buf.append(i.next());
		    if (i.hasNext())
			buf.append(", ");
		}

		setText(buf.toString());
	    }
	}
    }

    /**
     * The identifier is the definition's data field, set once in the constructor, so lookups by
     * identifier in the column model rely on DataField equality.
     */
    public class SampleListTableColumn extends TableColumn
    {

	private final ColumnDefinition definition;

	public SampleListTableColumn(ColumnDefinition d)
	{
	    this(d, 0);
	}

	public SampleListTableColumn(ColumnDefinition definition, int modelIndex)
	{
	    super(modelIndex);
	    assert (definition != null);
	    super.setIdentifier(definition.dataField);
	    this.definition = definition;
	}

	/**
	 * A String identifier is refused, since the identifier has to stay the data field.
	 */
	public void setIdentifier(String identifier)
	{
	    throw new IllegalStateException("setIdenfifier cannot be called directly on SampleListTableColumn");
	}

	@Override
	public DataField getIdentifier()
	{
	    return (DataField) super.getIdentifier();
	}

	/**
	 * Visible means the table's column model holds a column with an equal identifier;
	 * getColumnIndex throws IllegalArgumentException when there is none.
	 */
	public boolean isVisible()
	{
	    try
	    {

		getColumnModel().getColumnIndex(identifier);
		return true;
	    }
	    catch (IllegalArgumentException ex)
	    {
		return false;
	    }
	}

	public ColumnInfo getColumnInfo()
	{
	    // A hidden column gets view index -1, because convertColumnIndexToView finds no view
	    // column for its model index.
	    ColumnInfo info = new ColumnInfo();
	    info.width = getWidth();
	    info.viewIndex = convertColumnIndexToView(getModelIndex());
	    info.visible = isVisible();
	    return info;
	}

	public ColumnDefinition getDefinition()
	{
	    return definition;
	}

	public DataField getDataField()
	{
	    return definition.dataField;
	}

	public boolean isTagColumn()
	{
	    return (definition.dataField instanceof TagDataField);
	}
    }

    protected void fireActionPerformed(PanelActionEvent event)
    {
	// Passes panel actions on to the owning results panel.
	parent.fireActionPerformed(event);
    }

    public static class SuchTagArleadyPresentException extends Exception
    {

    }

    /**
     * Equality and hash use only the data field, which is how duplicate tag columns are detected.
     * Only the data field is serialized; label, format and column link are transient. Tag fields
     * use their own name as label, other fields a localized label keyed by field name.
     */
    public static class ColumnDefinition implements Serializable
    {

	private final DataField dataField;
	private final transient		String   label;
	private final transient		DataFieldFormat fieldFormat;
	/**
	 * Set by clListTable.addColumn and cleared by removeColumn; hiding leaves it in place.
	 */
	private transient SampleListTableColumn tableColumn = null;

	public ColumnDefinition(DataField dataField)
	{
	    assert dataField != null;
	    this.dataField = dataField;
	    label = (dataField instanceof TagDataField ? dataField.getName() : MyApp.getInstance().getLabel(dataField.getName()));
	    fieldFormat = MyApp.getInstance().mode.getFieldFormat(dataField);
	}

	public DataField getDataField()
	{
	    return dataField;
	}

	public String getLabel()
	{
	    return label;
	}

	public DataFieldFormat getFieldFormat()
	{
	    return fieldFormat;
	}

	@Override
	public boolean equals(Object obj)
	{
	    if (!(obj instanceof ColumnDefinition))
		return false;
	    return dataField.equals(((ColumnDefinition) obj).dataField);
	}

	@Override
	public int hashCode()
	{
	    int hash = 5;
	    hash = 31 * hash + Objects.hashCode(this.dataField);
	    return hash;
	}

	public SampleListTableColumn getTableColumn()
	{
	    return tableColumn;
	}

	public void setTableColumn(SampleListTableColumn tableColumn)
	{
	    this.tableColumn = tableColumn;
	}
    }

    public static class ColumnInfo implements Serializable
    {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable for as long as it is unchanged.
	 */
	static final long serialVersionUID = 5026315131509951426L;
	int viewIndex;
	int width = 50;
	boolean visible = true;

	public String toString()
	{
	    return "viewIndex: " + viewIndex + ", width: " + width + ", visible: " + visible;
	}
    }
    
    /**
     * Data field for a per-tag column. Equality and hash use only the tag id, so the label, which
     * may be null when the tag was unknown, never tells two fields apart; the label is also the
     * column title.
     */
    public static class TagDataField implements DataField<Set>
    {
	private final long tagId;
	private final String label;
	
	public TagDataField(long tagId, String label)
	{
	    this.tagId = tagId;
	    this.label = label;
	}

	public long getTagId()
	{
	    return tagId;
	}

	@Override
	public String getName()
	{
	    return label;
	}

	@Override
	public boolean isColumnField()
	{
	    return false;
	}

	@Override
	public boolean isSpecialField()
	{
	    return false;
	}

	@Override
	public int hashCode()
	{
	    int hash = 7;
	    // Folds the 64-bit id into an int by xoring its high and low halves, as Long.hashCode
	    // does.
	    hash = 47 * hash + (int) (this.tagId ^ (this.tagId >>> 32));
	    return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
	    if (obj == null)
	    {
		return false;
	    }
	    if (getClass() != obj.getClass())
	    {
		return false;
	    }
	    final TagDataField other = (TagDataField) obj;
	    if (this.tagId != other.tagId)
	    {
		return false;
	    }
	    return true;
	}

	@Override
	public Class<Set> getValueClass()
	{
	    // Set matches the tag set returned by getValueAt and selects the table's default Set
	    // renderer.
	    return Set.class;
	}
    }
}
