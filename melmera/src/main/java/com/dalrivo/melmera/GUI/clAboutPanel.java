/*
 * Builds an About page lazily: create runs jbInit once, adding labels for the application title,
 * web link, version with jar build time, H2 driver version and Java version, and a read-only table
 * of the loaded file analysers. The two archive labels start empty and are filled each time the
 * page gains focus, from whatever archive MyApp holds then. create must run before gainMPFocus,
 * because the labels it sets are made in jbInit. Leaving the page is always allowed.
 */
package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZMultiplePagesPanel;
import com.dalrivo.swing.ZTextBarSeparator;
import com.dalrivo.swing.ZUrlButton;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.clArchive;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.net.MalformedURLException;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class clAboutPanel extends MelmeraPanel
        implements ZMultiplePagesPanel.DifferedCreation, ZMultiplePagesPanel.MultiplePageComponent {

    /**
     * Set in gainMPFocus, not at build time, so they follow the archive currently open.
     */
    JLabel labArchiveH2Version;
    JLabel labArchiveScriptsVersion;
    protected static Logger loggerGUI = Logger.getLogger(clAboutPanel.class);

    public clAboutPanel() {

        loggerGUI.debug("Instanciate new About panel");
    }

    @Override
    public void create() {
        // Repeated calls return early, so the components are never added twice.
        if (isCreated) {
            return;
        }
        isCreated = true;

        jbInit();
    }

    @Override
    public boolean isCreated() {
        return isCreated;
    }
    protected boolean isCreated = false;

    /**
     * Category identifier to human readeable string
     */
    static private final Map<Integer, String> categoryLabels = new HashMap<>();

    static {
        // The labels are looked up once, when the class is initialised, so the map holds the text
        // in the locale MyApp used at that moment.
        categoryLabels.put(itFileAnalyser.CATEGORY_AUDIO, MyApp.getInstance().getLabel("PluginCategoryAudio"));
        categoryLabels.put(itFileAnalyser.CATEGORY_SCORE, MyApp.getInstance().getLabel("PluginCategoryScore"));
        categoryLabels.put(itFileAnalyser.CATEGORY_TEXT, MyApp.getInstance().getLabel("PluginCategoryText"));
        categoryLabels.put(itFileAnalyser.CATEGORY_OTHER, MyApp.getInstance().getLabel("PluginCategoryOther"));
        categoryLabels.put(itFileAnalyser.CATEGORY_UNKNOWN, MyApp.getInstance().getLabel("PluginCategoryUnknown"));
    }

    /**
     * Initializer of GUI component
     */
    protected void jbInit() {

        this.loggerGUI.debug("About panel: init");

        // Main container
        setLayout(new MigLayout("gapy 10",
                "[align label]5[grow]"));

        {
            ZTextBarSeparator sep = new clDefaultTextBarSepartor(MyApp.getInstance().getLabel("labAboutPanelTitle"));
            add(sep, "span 2, width 100%");

            JLabel titre = new JLabel(MyApp.getInstance().getLabel("title"));
            Font f = titre.getFont();
            // The title is 1.75 times the default size, so a 12-point font becomes 21-point.
            titre.setFont(f.deriveFont(f.getSize2D() * 1.75f));
            add(titre, "newline, span 2");

            JComponent labURL = null;
            String sUrl = MyApp.getInstance().getConfig("application.url", null);
            // If ZUrlButton rejects the configured address with MalformedURLException, the error
            // is logged and a plain label with the same text is shown instead.
            try {
                labURL = new ZUrlButton("Acme Labs", sUrl);
            } catch (MalformedURLException ex) {
                this.loggerGUI.error("While building urllabel for \"" + sUrl + "\"", ex);
                labURL = new JLabel("Acme Labs");
            }
            add(labURL, "newline, span 2");

            JLabel libel = new JLabel(MyApp.getInstance().getLabel("labVersion"));
            add(libel, "newline");

            File jar;
            // Any mode other than "guitartabs", including the default "audio" when none is
            // configured, reads the build time from Melmera.jar.
            if (!"guitartabs".equals(MyApp.getInstance().getConfig("application.mode", "audio"))) {
                jar = MyApp.getInstance().getApplicationFile("Melmera.jar");
            } else {
                jar = MyApp.getInstance().getApplicationFile("MelmeraGT.jar");
            }

            String version;
            // The jar's last-modified time stands as the build time, formatted with %tc in the
            // application locale; without the jar only the configured version (or "???") is shown.
            if (jar.exists()) {
                version = String.format(MyApp.getInstance().getLocale(), "%s (build: %tc)", MyApp.getInstance().getConfig("application.version", "???"), jar.lastModified());
            } else {
                version = MyApp.getInstance().getConfig("application.version", "???");
            }
            libel = new JLabel(version);
            add(libel);

            libel = new JLabel(MyApp.getInstance().getLabel("labAboutH2"));
            add(libel, "newline");

            String h2 = "----";
            try {
                // getDriver only asks the registered drivers which one accepts the URL; the
                // database name is needed for the match and no connection is opened. If no driver
                // matches, the label keeps "----".
                Driver d = DriverManager.getDriver("jdbc:h2:file:dummy.db");
                h2 = String.format("H2 %d.%d",
                        d.getMajorVersion(),
                        d.getMinorVersion());
            } catch (SQLException ex) {
                this.loggerGUI.warn("Could not retrieve H2 driver version: " + ex);
            }
            libel = new JLabel(h2);
            add(libel);

            libel = new JLabel(MyApp.getInstance().getLabel("labAboutArchiveH2"));
            add(libel, "newline");
            labArchiveH2Version = new JLabel();
            add(labArchiveH2Version);

            libel = new JLabel(MyApp.getInstance().getLabel("labAboutArchiveScripts"));
            add(libel, "newline");
            labArchiveScriptsVersion = new JLabel();
            add(labArchiveScriptsVersion);

            libel = new JLabel(MyApp.getInstance().getLabel("labAboutJava"));
            add(libel, "newline");
            libel = new JLabel(System.getProperty("java.version"));
            add(libel);

        }

        /**
         * Table Model to present the found Analysers, static, built on creation
         */
        itFileAnalyser[] analysers = FileAnalyserProvider.getInstance().getAnalysers();

        // Rows come from the analysers array read once above, so the table does not change after
        // the page is built.
        TableModel model = new AbstractTableModel() {

            @Override
            public int getRowCount() {
                return analysers.length;
            }

            @Override
            public int getColumnCount() {
                return 4;
            }

            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                itFileAnalyser analyser;
                try {
                    // A row past the end of the array shows "??" instead of throwing.
                    analyser = analysers[rowIndex];
                } catch (IndexOutOfBoundsException ex) {
                    return "??";
                }

                switch (columnIndex) {
                    case 0: // Name
                        return analyser.getName();
                    case 1: // Version
                        return analyser.getVersion();
                    case 2: // Category
                        // Categories missing from categoryLabels are shown with the "other" label.
                        return categoryLabels.getOrDefault(analyser.getPluginCategory(), MyApp.getInstance().getLabel("PluginCategoryOther"));
                    case 3: // Extensions
                        // Arrays.toString gives the extensions as one bracketed, comma-separated
                        // string.
                        return Arrays.toString(analyser.getExtentions());
                    default:
                        return "??";
                }
            }

            @Override
            public String getColumnName(int columnIndex) {
                switch (columnIndex) {
                    case 0: // Name
                        return MyApp.getInstance().getLabel("labAboutAnalysersColName");
                    case 1: // Version
                        return MyApp.getInstance().getLabel("labAboutAnalysersColVersion");
                    case 2: // Category
                        return MyApp.getInstance().getLabel("labAboutAnalysersColCategory");
                    case 3: // Extensions
                        return MyApp.getInstance().getLabel("labAboutAnalysersColExtensions");
                    default:
                        return "??";
                }
            }
        };

        JTable tabAnalyzers = new JTable(model);
        // Disabled so that cells cannot be selected or edited; the button background makes the
        // table match the panel.
        tabAnalyzers.setEnabled(false);
        tabAnalyzers.setBackground(UIManager.getColor("Button.background"));

        JScrollPane scrollPane = new JScrollPane(tabAnalyzers);
        // Without this, the area below the last row would show the scroll pane's colour instead of
        // the table background.
        tabAnalyzers.setFillsViewportHeight(true);
        add(new JLabel(MyApp.getInstance().getLabel("labLoadedAnalyzers")), "span 2, newline, gapy 20px -5px");
        // "hmax 25%" caps the table at a quarter of the panel height; more rows scroll.
        add(scrollPane, "span 2, newline, hmax 25%, growx");

        // AbstractTableModel reports Object.class for every column, so this renderer draws all
        // cells.
        tabAnalyzers.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

                itFileAnalyser analyser;
                try {
                    analyser = analysers[row];
                } catch (IndexOutOfBoundsException ex) {
                    analyser = null;
                }

                JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                // Rows of analysers that did not initialise correctly are drawn red and italic.
                // The else branch resets colour and font because the renderer reuses one label for
                // every cell.
                if (analyser != null && !analyser.isCorrecltyInitialized()) {
                    c.setForeground(Color.red);
                    c.setFont(c.getFont().deriveFont(Font.ITALIC));
                } else {
                    c.setForeground(null);
                    c.setFont(c.getFont().deriveFont(Font.PLAIN));
                }

                return c;
            }
        });
    }

    @Override
    public void gainMPFocus() {
        this.loggerGUI.debug("About panel: gained focus");

        clArchive archive = MyApp.getInstance().getArchive();
        // With no archive open, both labels show "---".
        if (archive != null) {
            String h2 = "---";
            DatabaseMetaData md = null;
            try {
                md = archive.getConnection().getMetaData();
                // Shows the product name and version from the JDBC metadata; if a SQLException
                // occurs the label keeps "---".
                h2 = String.format("%s %s", md.getDatabaseProductName(),
                        md.getDatabaseProductVersion(),
                        md.getDatabaseMajorVersion(),
                        md.getDatabaseMinorVersion());
            } catch (SQLException ex) {
                this.loggerGUI.warn("Cannot retrieve datavase version: " + ex.toString());
            }

            labArchiveH2Version.setText(h2);
            // getVersion is shown as the scripts version.
            labArchiveScriptsVersion.setText(Integer.toString(archive.getVersion()));
        } else {
            labArchiveH2Version.setText("---");
            labArchiveScriptsVersion.setText("---");
        }
    }

    @Override
    public void lostMPFocus() {
        this.loggerGUI.debug("About panel: lost focus");
    }

    @Override
    public boolean losingMPFocus() {
        this.loggerGUI.debug("About panel: about to loose focus");
        // Returning true means this page never blocks a switch to another page.
        return true;
    }
}
