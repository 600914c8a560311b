/*
 * Builds an options page on first create() and keeps each setting saved as soon as it changes. The
 * main grid holds the general options (locale, two percentage weights, group and search-highlight
 * toggles, a regular expression for ongoing files) and the application mode's non-advanced
 * options. A collapsible advanced section holds the archive controls and the mode's advanced
 * options. Locale, weight and pattern edits go straight to MyApp preferences, while archive-level
 * changes run in SwingWorkers behind a wait message. The archive open, new and reopen controls act
 * only by firing ArchiveActionEvent to listeners. gainMPFocus re-reads the current archive and
 * preferences each time the page is shown, and it needs create() to have run first.
 */
package com.dalrivo.melmera.GUI;

import com.jidesoft.swing.JideSplitButton;
import com.dalrivo.swing.ZLinkButton;
import com.dalrivo.swing.ZMultiplePagesPanel;
import com.dalrivo.swing.ZPercentFormatterFactory;
import com.dalrivo.swing.ZTextBarSeparator;
import com.dalrivo.swing.clComboBox;
import com.dalrivo.swing.utilities.SwingWorkerCompletionWaiter;
import com.dalrivo.melmera.Compute.ApplicationOption;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.GUI.zrenderer.PercentageZEditor;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

public class clOptionsPanel extends MelmeraPanel implements ZMultiplePagesPanel.DifferedCreation,
        ZMultiplePagesPanel.MultiplePageComponent {

    /**
     * Action commands carried by the archive events, so listeners can tell new, open and reopen
     * apart; open-as-default and temporary open share OPEN_ARCHIVE_BUTTON and differ only by the
     * ArchiveActionEvent flag.
     */
    public static final String NEW_ARCHIVE_BUTTON = "New";
    public static final String OPEN_ARCHIVE_BUTTON = "Open";
    public static final String REOPEN_ARCHIVE_BUTTON = "ReOpen";
    /**
     * These component fields are assigned only in jbInit, so they stay null until create() has
     * run.
     */
    clComboBox lstLanguage;
    JFormattedTextField txtParentWeight;
    JFormattedTextField txtDefSimilarWeight;
    JTextField txtOngoingFilePattern;
    JTextField txtArchive;
    JLabel labDefaultArchive;
    Action aSetAsDef;
    JButton btnRefresh;
    JCheckBox chkUseGroups;
    JCheckBox chkHighlightSearch;
    JPanel panAdvanced;

    /**
     * Logger
     */
    protected static Logger loggerGUI = Logger.getLogger(clOptionsPanel.class);

    /**
     * Builds no components; the layout is made by create(), which the multiple-pages container can
     * call later.
     */
    public clOptionsPanel() {
        super();

        loggerGUI.debug("Instanciate new Options panel");
    }

    @Override
    public void create() {
        // Makes create() idempotent, so a second call does not add a second copy of every
        // component.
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

    protected void jbInit() {
        loggerGUI.info("Options panel: init");

        // Two columns, labels then a growing field column with a 5-unit gap, and rows 10 apart;
        // most later adds use "newline" to start a label/field pair.
        this.setLayout(new MigLayout("gapy 10", "[align label]5[grow]"));

        //
        // ************* Options pane section title
        //
        ZTextBarSeparator sep = new clDefaultTextBarSepartor(MyApp.getInstance().getLabel("labOptionsTitleGeneralOptions"));
        // span 2 lets the title bar cross both columns.
        this.add(sep, "span 2, shrink 0, growy 0, grow");

        //
        // ************* Languages
        //
        Locale[] loc = MyApp.getInstance().getAvailableLocales("labels");
        // One label per locale, in the same order as loc, each showing the locale's name in the
        // application's current locale.
        JLabel[] lab = new JLabel[loc.length];
        for (int i = 0; i < loc.length; i++) {
            lab[i] = new JLabel(loc[i].getDisplayName(MyApp.getInstance().getLocale())); // * Label, so it is rendered in own language
        }
        lstLanguage = new clComboBox(loc, lab);
        lstLanguage.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The selected item is the Locale itself, so a selection applies it at once
                // through MyApp.
                MyApp.getInstance().setLocale((Locale) lstLanguage.getSelectedItem());
            }
        });
        lstLanguage.setSelectedItem(MyApp.getInstance().getLocale());

        this.add(new JLabel(MyApp.getInstance().getLabel("labOptionsLocale")), "newline");
        this.add(lstLanguage, "width 150lp, shrink");

        //
        // ************* Parent Weight
        //
        txtParentWeight = new JFormattedTextField(new ZPercentFormatterFactory());
        // The preference is kept as a string, and Float.valueOf accepts the default "0.9f" with
        // its suffix; the listener writes back w.toString(), so the stored form becomes "0.9". The
        // listener is attached after setValue, so loading the field does not write the preference.
        txtParentWeight.setValue(Float.valueOf(MyApp.getInstance().getPreference("tags.parentweight", "0.9f")));
        txtParentWeight.addPropertyChangeListener("value",
                new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                Float w = (Float) txtParentWeight.getValue();
                MyApp.getInstance().setPreference("tags.parentweight", w.toString());
            }
        });

        this.add(new JLabel(MyApp.getInstance().getLabel("labOptionsParentWeight")), "newline");
        this.add(txtParentWeight, "width 60lp, shrink");

        //
        // ************* Default similarity Weight
        //
        txtDefSimilarWeight = new JFormattedTextField(new ZPercentFormatterFactory());
        // Same load-then-listen pattern as the parent weight, under its own preference key.
        txtDefSimilarWeight.setValue(Float.valueOf(MyApp.getInstance().getPreference("tags.similaritydefaultweight", "0.9f")));
        txtDefSimilarWeight.addPropertyChangeListener("value",
                new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent e) {
                Float w = (Float) txtDefSimilarWeight.getValue();
                MyApp.getInstance().setPreference("tags.similaritydefaultweight", w.toString());
            }
        });

        this.add(new JLabel(MyApp.getInstance().getLabel("labOptionsDefaultSimilarWeight")), "newline");
        this.add(txtDefSimilarWeight, "width 60lp, shrink");

        //
        // ************* Use group
        //
        chkUseGroups = new JCheckBox();
        chkUseGroups.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The click has already toggled the checkbox, so Yes applies the new state to the
                // archive and No flips it back. The ActionEvent passed on is null; the handler
                // reads only the checkbox.
                int res = JOptionPane.showConfirmDialog(null,
                        MyApp.getInstance().getLabel("msgUpdateHashForSetUnsetGroups"),
                        MyApp.getInstance().getLabel("title"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
                if (res == JOptionPane.YES_OPTION) {
                    chkUseGroups_actionPerformed(null);
                } else {
                    chkUseGroups.setSelected(!chkUseGroups.isSelected()); // the archive's setting is kept
                }

            }
        });

        this.add(new JLabel(MyApp.getInstance().getLabel("labOptionsUseGroups")), "newline");
        this.add(chkUseGroups);

        //
        // ************* Highlight Search
        //
        chkHighlightSearch = new JCheckBox();
        // Unlike the groups toggle, this change is applied without a confirmation.
        chkHighlightSearch.addActionListener(this::chkHighlightSearch_actionPerformed);

        this.add(new JLabel(MyApp.getInstance().getLabel("labOptionsHighlightSearch")), "newline");
        this.add(chkHighlightSearch);

        //
        // ************* Ongoing files pattern
        //
        txtOngoingFilePattern = new JTextField();
        txtOngoingFilePattern.setText(MyApp.getInstance().getPreference("ongoingregexp", ""));
        // A client property that asks the look and feel to show an explanatory hint while the
        // field is empty.
        txtOngoingFilePattern.putClientProperty("JTextField.placeholderText", MyApp.getInstance().getLabel("labExplainOngoingPattern"));
        txtOngoingFilePattern.setColumns(20);

        this.add(new JLabel(MyApp.getInstance().getLabel("labOptionsOngoingPattern")), "newline");
        this.add(txtOngoingFilePattern);

        // can't use ActionListener as expected (i.e. call to only if change ??) as listenening to text => not yet ok
        txtOngoingFilePattern.addActionListener(this::txtOngoingFilePattern_actionPerformed);
        // so: must listen to focus !
        txtOngoingFilePattern.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Clears the error outline and tooltip left by a failed validation, so the user
                // edits an unmarked field; the next commit marks it again if it is still invalid.
                txtOngoingFilePattern.putClientProperty("JComponent.outline", null);
                txtOngoingFilePattern.setToolTipText(null);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // The event is made up only to reuse the Enter handler, which does not read it.
                txtOngoingFilePattern_actionPerformed(new ActionEvent(txtOngoingFilePattern, e.getID(), null));
            }
        });

        //
        // ************* Application's specific part
        //
        addSpecificOptions(false);

        //
        // ************* Advanced options section title
        //
        panAdvanced = new JPanel(new MigLayout("gapy 10, gap 5, insets 0"));
        //
        sep = new clCollapsibleSeparator(MyApp.getInstance().getLabel("labOptionsTitleAdvancedOptions"), panAdvanced, true);
        // The separator is given panAdvanced, so it controls that panel, which is added just below
        // it.
        this.add(sep, "newline, span 2, shrink 0, growy 0, grow, gaptop 50lp");

        this.add(panAdvanced, "newline, span 2,  grow");

        //
        // ************* Archives
        //
        txtArchive = new JTextField();
        // Disabled because it only displays the current archive; gainMPFocus fills it.
        txtArchive.setEnabled(false);

        labDefaultArchive = new JLabel();
        //
        AbstractAction aOpen = new AbstractAction("", MyApp.getInstance().getIcon("openasdef.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Open-as-default sends the flag true; the temporary open, new and reopen actions
                // send false.
                fireActionPerformed(new ArchiveActionEvent(e, true));
            }
        };
        // Same command as aOpenTemp; listeners tell them apart only by the event's flag.
        aOpen.putValue(Action.ACTION_COMMAND_KEY, OPEN_ARCHIVE_BUTTON);
        aOpen.putValue(Action.SHORT_DESCRIPTION, MyApp.getInstance().getLabel("mnuOpenArchiveAsDefault"));
        //
        AbstractAction aOpenTemp = new AbstractAction("", MyApp.getInstance().getIcon("open.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed(new ArchiveActionEvent(e, false));
            }
        };
        aOpenTemp.putValue(Action.ACTION_COMMAND_KEY, OPEN_ARCHIVE_BUTTON);
        aOpenTemp.putValue(Action.SHORT_DESCRIPTION, MyApp.getInstance().getLabel("mnuOpenArchive"));
        //
        AbstractAction aNew = new AbstractAction("", MyApp.getInstance().getIcon("newarch.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed(new ArchiveActionEvent(e, false));
            }
        };
        aNew.putValue(Action.ACTION_COMMAND_KEY, NEW_ARCHIVE_BUTTON);
        aNew.putValue(Action.SHORT_DESCRIPTION, MyApp.getInstance().getLabel("mnuNewArchive"));
        //
        aSetAsDef = new AbstractAction("", MyApp.getInstance().getIcon("makedef.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnSetAsDefault_actionPerformed(e);
            }
        };
        aSetAsDef.putValue(Action.SHORT_DESCRIPTION, MyApp.getInstance().getLabel("btnOptionsSetArchiveAsDefault"));

        // The main part of the split button runs aOpen; the drop-down holds the other three
        // actions.
        JideSplitButton btnOpen = new JideSplitButton(aOpen);
        btnOpen.add(aOpenTemp);
        btnOpen.add(aNew);
        btnOpen.add(aSetAsDef);

        JButton btnReOpen = new ZLinkButton(MyApp.getInstance().getLabel("mnuOpenDefaultArchive"));
        btnReOpen.setActionCommand(REOPEN_ARCHIVE_BUTTON);
        btnReOpen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed(new ArchiveActionEvent(e, false));
            }
        });

        btnRefresh = new JButton(MyApp.getInstance().getLabel("mnuRefreshArchive"));
        btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                btnRefreshArchive_actionPerformed(e);
            }
        });

        panAdvanced.add(new JLabel(MyApp.getInstance().getLabel("labOptionsCurrentArchive")));
        // split 2 puts the field and the open button in one cell; width is min:preferred:max.
        panAdvanced.add(txtArchive, "split 2, width 100lp:400lp:600lp");
        panAdvanced.add(btnOpen);

        // skip leaves the label column empty, so these rows line up under the archive field.
        panAdvanced.add(new JLabel(MyApp.getInstance().getLabel("labOptionsDefaultArchive")), "newline, skip, split 3");
        panAdvanced.add(labDefaultArchive);
        panAdvanced.add(btnReOpen, "gap 20px");

        panAdvanced.add(btnRefresh, "newline, skip, split 3");
        MyApp.getInstance().getPreference("application.manualrefresh", "false");

        // add advanced part of appliaction's specific options ?
        addSpecificOptions(true);

    }

    /**
     * The checkbox is read here on the event thread before the worker starts, and the effectively
     * final local is what the background thread uses. With no archive open nothing is stored, and
     * gainMPFocus disables the box in that case.
     */
    public void chkUseGroups_actionPerformed(ActionEvent e) {
        if (MyApp.getInstance().getArchive() == null) {
            return;
        }
        boolean doGroups = chkUseGroups.isSelected();
        loggerGUI.debug("Option \"Use Groups\" switched to " + doGroups + ", about to refresh database");

        // A SQLException is kept in a field and reported in done(), which Swing runs on the event
        // thread, so the dialog is shown from there rather than from the worker thread.
        SwingWorker sw = new SwingWorker<Object, Object>() {
            protected Exception ex = null;

            @Override
            protected Object doInBackground() throws InterruptedException {
                loggerGUI.debug(">>Option \"Use Groups\" switch: refresh database started");
                try {
                    MyApp.getInstance().getArchive().setDoGroups(doGroups);
                } catch (SQLException ex) {
                    this.ex = ex;
                }
                return null;
            }

            @Override
            protected void done() {
                loggerGUI.debug("<<Option \"Use Groups\" switch: refresh database done");
                if (ex != null) {
                    JOptionPane.showMessageDialog(clOptionsPanel.this, ex.toString(),
                            MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                    loggerGUI.error("Option \"Use Groups\" switch", ex);
                }
            }
        };

        // The waiter is given the worker and the wait message before execute() starts it.
        new SwingWorkerCompletionWaiter(sw, MyApp.getInstance().getLabel("msgWaitDBUpdate"));

        sw.execute();
    }

    /**
     * Same worker pattern as the groups toggle, calling setHighlightSearch instead.
     */
    public void chkHighlightSearch_actionPerformed(ActionEvent e) {
        if (MyApp.getInstance().getArchive() == null) {
            return;
        }
        boolean highlightSearch = chkHighlightSearch.isSelected();
        loggerGUI.debug("Option \"Hightlight Search\" switched to " + highlightSearch + ", about to adapt the database");

        SwingWorker sw = new SwingWorker<Object, Object>() {
            protected Exception ex = null;

            @Override
            protected Object doInBackground() {
                loggerGUI.debug(">>Option \"Hightlight Search\" switch: refresh database started");
                try {
                    MyApp.getInstance().getArchive().setHighlightSearch(highlightSearch);
                } catch (SQLException ex) {
                    this.ex = ex;
                }
                return null;
            }

            @Override
            protected void done() {
                loggerGUI.debug(">>Option \"Hightlight Search\" switch: refresh database done");
                if (ex != null) {
                    JOptionPane.showMessageDialog(clOptionsPanel.this, ex.toString(),
                            MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                    loggerGUI.error("Option \"Hightlight Search\" switch", ex);
                }
            }
        };

        new SwingWorkerCompletionWaiter(sw, MyApp.getInstance().getLabel("msgWaitDBUpdate"));

        sw.execute();
    }

    /**
     * The pattern is compiled only to check its syntax, and the compiled object is dropped. For
     * example "a(b" fails with an unclosed group: the field gets an error outline and a tooltip
     * with the parser's description, and the stored preference keeps its previous value. Any valid
     * text is saved, even if unchanged.
     */
    public void txtOngoingFilePattern_actionPerformed(ActionEvent e) {
        String newpattern = txtOngoingFilePattern.getText();
        try {
            Pattern.compile(newpattern);
        } catch (PatternSyntaxException ex) {
            txtOngoingFilePattern.putClientProperty("JComponent.outline", "error");
            txtOngoingFilePattern.setToolTipText(MyApp.getInstance().getFormattedLabel("errInvalidOngoingPattern", new Object[]{ex.getDescription()}));
            return;
        }
        MyApp.getInstance().setPreference("ongoingregexp", newpattern);
    }

    public void btnRefreshArchive_actionPerformed(ActionEvent e) {
        if (MyApp.getInstance().getArchive() == null) {
            return;
        }
        // Closing the dialog gives CLOSED_OPTION, which is not YES_OPTION, so it cancels like No.
        int res = JOptionPane.showConfirmDialog(this,
                MyApp.getInstance().getLabel("msgConfirmRefresh"),
                MyApp.getInstance().getLabel("title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (res != JOptionPane.YES_OPTION) {
            return;
        }
        loggerGUI.debug("Refresh technical data about to start");

        SwingWorker sw = new SwingWorker<Object, Object>() {
            protected Exception ex = null;

            @Override
            protected Object doInBackground() throws InterruptedException {
                loggerGUI.debug(">>Refresh technical data: started");
                try {
                    // Runs on the worker thread; only SQLException is captured for the dialog in
                    // done().
                    MyApp.getInstance().getArchive().refreshAllSamples();
                } catch (SQLException ex) {
                    this.ex = ex;
                }
                return null;
            }

            @Override
            protected void done() {
                loggerGUI.debug("<<Refresh technical data: done");
                if (ex != null) {
                    JOptionPane.showMessageDialog(clOptionsPanel.this, ex.toString(),
                            MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
                    loggerGUI.error("Refresh technical data", ex);
                }
            }
        };

        new SwingWorkerCompletionWaiter(sw, MyApp.getInstance().getLabel("msgWaitDBUpdate"));

        sw.execute();
    }

    private void btnSetAsDefault_actionPerformed(ActionEvent e) {
        // The archive is read before makeDefaultArchive, and the label shows archive.toString(),
        // the same string gainMPFocus compares with the default path. The action is enabled only
        // when an archive is open.
        clArchive archive = MyApp.getInstance().getArchive();
        MyApp.getInstance().makeDefaultArchive();
        labDefaultArchive.setText(archive.toString());
    }

    @Override
    public void gainMPFocus() {
        loggerGUI.debug("Options panel: gained focus");

        clArchive archive = MyApp.getInstance().getArchive();
        // "--" is shown when no archive is open.
        txtArchive.setText((archive != null ? archive.toString() : "--"));

        String defarchive = MyApp.getInstance().getDefaultArchivePath();
        // A missing default path becomes "" so the label and the comparison below have a string.
        if (defarchive == null) {
            defarchive = "";
        }
        labDefaultArchive.setText(defarchive);

        // Example: archive "/d/a" with default "/d/a" disables the action; with default "" it is
        // enabled.
        boolean enableMakeDefault = archive != null && !Objects.equals(defarchive, archive.toString());
        aSetAsDef.setEnabled(enableMakeDefault);

        btnRefresh.setEnabled(archive != null);
        chkUseGroups.setEnabled(archive != null);
        chkHighlightSearch.setEnabled(archive != null);

        // setSelected does not fire ActionListeners, so syncing the boxes from the archive neither
        // asks for confirmation nor starts a database update.
        if (archive != null) {
            chkUseGroups.setSelected(archive.doGroups());
            chkHighlightSearch.setSelected(archive.isHighlightSearch());
        }

        // Reloads the saved pattern, so invalid text left in the field is replaced by the last
        // value that was stored.
        txtOngoingFilePattern.setText(MyApp.getInstance().getPreference("ongoingregexp", ""));
    }

    @Override
    public void lostMPFocus() {
        loggerGUI.debug("Options panel: lost focus");
    }

    @Override
    public boolean losingMPFocus() {
        // no changes to update...
        loggerGUI.debug("Options panel: about to loose focus");
        // Never vetoes leaving the page, since each field stores its value as it changes.
        return true;
    }

    /* *******************************************************************************************************************
     * 
     *  Specific options treatments
     * 
    ********************************************************************************************************************* */
    private void addSpecificOptions(boolean advanced) {
        // The ternary compiles only because this panel is a JPanel; in the advanced pass
        // panAdvanced must already exist.
        JPanel panel = (advanced ? panAdvanced : this);
        for (ApplicationOption option : MyApp.getInstance().mode.getSpecificOptions()) {
            // Each option is placed by exactly one of the two passes, according to isAdvanced.
            if (advanced != option.isAdvanced()) {
                continue;
            }
            JComponent editor;
            try {
                // The editor is built reflectively with its no-argument constructor. Any failure,
                // such as a class that is not a JComponent, is caught below and logged, and that
                // option gets neither a label nor an editor.
                editor = (JComponent) option.getEditorClass().newInstance();
                // The value is pushed before the listeners are attached, so the initial load does
                // not store it back.
                pushValueToField(editor, option);
                editor.addPropertyChangeListener("value",
                        new PropertyChangeListener() {
                    boolean reset = false; // set while a value is stored, so the value change caused by restoring a refused value is ignored

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // When storing fails, pushValueToField restores the old value and the
                        // editor fires a nested value event during the call; the flag makes that
                        // nested event return at once instead of storing again.
                        if (reset) {
                            reset = false;
                            return;
                        }
                        loggerGUI.trace("Options panel: " + option.getName() + " field: value changed event");
                        reset = true;
                        storeSpecificOptionValue(option, editor, evt.getNewValue());
                        reset = false;
                    }
                }
                );
                // Focus loss stores the current value as well, which covers editors such as text
                // fields, combo boxes and checkboxes that do not fire "value" property events.
                // pullValueFromField returns null for other editor types.
                editor.addFocusListener(new FocusAdapter() {
                    public void focusLost(FocusEvent e) {
                        loggerGUI.trace("Options panel: " + option.getName() + " field: focusLost event");
                        storeSpecificOptionValue(option, editor, pullValueFromField(editor));
                    }
                });

                panel.add(new JLabel(MyApp.getInstance().getLabel(option.getLabel())), "newline");
                // Percentage editors get a narrow fixed width; every other editor gets 200lp.
                if (editor instanceof PercentageZEditor) {
                    // no growing cMB, otherwise higher than JLabel => ugly !!
                    panel.add(editor, "width 60lp, shrink");
                } else {
                    // no growing cMB, otherwise higher than JLabel => ugly !!
                    panel.add(editor, "width 200lp, shrink");
                }
            } catch (Exception ex) {
                loggerGUI.error("While creating editor for " + option.getName(), ex);
            }

        }
    }

    /* ----------------------------------------------------------------------------------------------
     *  Store the value of the component in the option
     *  => on failure, show the error and restore the option's value in the component
     * ---------------------------------------------------------------------------------------------- */
    private boolean storeSpecificOptionValue(ApplicationOption option, JComponent editor, Object value) throws HeadlessException {
        // Returns true when the option accepted the value, false when it was refused.
        boolean res;
        try {
            option.setValue(value);
            res = true;
        } catch (Exception e) {
            // Any exception from setValue is shown; the editor then gets the option's current
            // value back and regains focus so the user can correct it.
            JOptionPane.showMessageDialog(this, e.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
            pushValueToField(editor, option);
            editor.requestFocus();
            res = false;
        }
        return res;
    }

    /* ----------------------------------------------------------------------------------------------
     * Get the value from the component (generic method)
     * ---------------------------------------------------------------------------------------------- */
    private Object pullValueFromField(JComponent editor) {
        // JFormattedTextField is itself a JTextComponent, so it must be tested first to return its
        // typed value rather than its text. A checkbox yields a Boolean.
        if (editor instanceof JComboBox) {
            return ((JComboBox) editor).getSelectedItem();
        } else if (editor instanceof JFormattedTextField) {
            return ((JFormattedTextField) editor).getValue();
        } else if (editor instanceof JTextComponent) {
            return ((JTextComponent) editor).getText();
        } else if (editor instanceof JCheckBox) {
            return ((JCheckBox) editor).isSelected();
        } else {
            loggerGUI.warn("Don't know how to retrieve value frol OptionPanel. Unknown renderer type.");
            return null;
        }
    }

    /* ----------------------------------------------------------------------------------------------
     *  Push the value of the option in the component
     * ---------------------------------------------------------------------------------------------- */
    private void pushValueToField(JComponent editor, ApplicationOption option) {
        // Same order as in pullValueFromField. A checkbox uses Boolean.parseBoolean on the value's
        // text, so "true" in any case selects it and any other text clears it.
        if (editor instanceof JComboBox) {
            ((JComboBox) editor).setSelectedItem(option.getValue());
        } else if (editor instanceof JFormattedTextField) {
            ((JFormattedTextField) editor).setValue(option.getValue());
        } else if (editor instanceof JTextComponent) {
            ((JTextComponent) editor).setText(option.getValue().toString());
        } else if (editor instanceof JCheckBox) {
            ((JCheckBox) editor).setSelected(Boolean.parseBoolean(option.getValue().toString()));
        } else {
            // Unknown editor types are logged and left showing whatever their constructor set.
            loggerGUI.warn("Don't know how to push " + option.getName() + "'s value to OptionPanel. Unknown renderer type.");
        }
    }
}
