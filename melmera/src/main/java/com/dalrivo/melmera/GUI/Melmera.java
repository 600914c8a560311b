/*
 * Builds and runs the main application window. Startup configures logging, installs the look and
 * feel, initialises the application singleton and loads or creates the default archive, then
 * builds on the event thread a paged panel with list, search, add, tag manager, options and about
 * pages. The search, add and tag manager pages refuse to open unless an archive is loaded and
 * valid, and refreshForArchive enables or disables them whenever the "archive" property changes.
 * Archive loading, upgrading and file adding run off the event thread, and the dialogs they raise
 * go back through invokeAndWait, invokeLater or SwingWorker.done. Panels report user actions as
 * PanelActionEvent objects, which are dispatched by type to the list, add or search handlers.
 */
package com.dalrivo.melmera.GUI;

import com.formdev.flatlaf.FlatIntelliJLaf;
import com.dalrivo.swing.ZMultiplePagesPanel;
import com.dalrivo.swing.utilities.SwingWorkerCompletionWaiter;
import com.dalrivo.utils.ZExtra;
import com.dalrivo.utils.ZLog4JHandling;
import com.dalrivo.utils.logger.ZLevel;
import com.dalrivo.melmera.Compute.DBException;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Player;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchive;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.clEntryTag;
import com.dalrivo.melmera.Compute.clEntryTagFeeling;
import com.dalrivo.melmera.Compute.clEntryTagSource;
import com.dalrivo.melmera.Compute.updater.ArchiveUpdater;
import com.dalrivo.melmera.Compute.updater.ArchiveUpdaterProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.h2.api.ErrorCode;

/**
 * The frame listens to the application's "archive" property through propertyChange, and to the add
 * panel's PanelActionEvents through actionPerformed.
 */
public class Melmera
extends JFrame  implements PropertyChangeListener, ActionListener{
	// fields
	clListPanel listPanel;
	/**
	 * Built by the current mode in createAddPanel; its selected files and file filter are what
	 * btnAddEntry_actionPerformed adds to the archive.
	 */
	clAddPanel addPanel = null;
	/**
	 * Created on first use by initArchiveFileChooser and then reused, so a later open or create
	 * dialog starts where the previous one left off.
	 */
	JFileChooser archiveFileChooser = null;
	MelmeraPanel tagManagerPanel = null;
	MelmeraPanel optionsPanel = null;
	MelmeraPanel aboutPanel = null;
	/**
	 * Shows the current archive's toString, or "--" when no archive is loaded, as set by
	 * refreshForArchive.
	 */
	JLabel statusBar = null;
	/**
	 * Enabled only while an archive is loaded and valid; the same condition drives the search, add
	 * and tag manager pages.
	 */
	Action searchaction = null;
	ZMultiplePagesPanel pagespanel;
	/**
	 * Other handlers call listPage.select() to bring the results forward after a search or an add.
	 */
	ZMultiplePagesPanel.Page listPage, searchPage, addPage, tagManagerPage, optionsPage, aboutPage;

	JPanel mainpanel = null;
	/**
	 * Hidden once the window is shown, or before the process exits on a fatal startup error, but
	 * only when not null.
	 */
	Splash splash = null;
	
	/**
	 * Both loggers are static but assigned in the constructor, so they stay null until the first
	 * frame is built.
	 */
	protected static Logger logger;
	protected static Logger loggerGUI;
	
	/**
	 * Assigned by main only after the constructor returns, so getInstance gives null while the
	 * constructor and anything it starts are still running.
	 */
	private static Melmera instance = null;

	// Construct the frame
	public Melmera() {
		//Logger
		logger = Logger.getRootLogger();
		loggerGUI = Logger.getLogger(Melmera.class);

		logger.log(ZLevel.MESSAGE, "-----------------------------------------");		
		logger.log(ZLevel.MESSAGE, "Starting Melmera");
		logger.log(ZLevel.MESSAGE, "-----------------------------------------");
		
		// Records the start time in the log in the platform's medium date and time format.
		logger.log(ZLevel.MESSAGE, java.text.SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM).format(new java.util.Date()));
		logger.log(ZLevel.MESSAGE, "-----------------------------------------");

		try {
			logger.info("Initalisation");
			logger.debug("About to start L&F initialization");
			// The look and feel is installed on the event thread and the constructor blocks until
			// it is done, so the components that jbInit later builds via invokeLater pick it up. A
			// failure here is swallowed and startup goes on.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					logger.trace("L&F initialization started");
					FlatIntelliJLaf.install();
					logger.trace("L&F initialization done");
				}
			});
		} catch (InvocationTargetException | InterruptedException e1) {
			//ignore
		}

		// Read the configuration and load the default archive
		logger.info("Reading Properties");
		try {
			// When no default database is set, the path from the "application.defaultarchive"
			// configuration key is resolved through getApplicationFile and a new archive is
			// created there.
			MyApp.getInstance().init(true);
			try {
				MyApp.getInstance().loadDefaultArchive();
			} catch (MyApp.NoDefaultDatabase ex) {
				String path = MyApp.getInstance().getConfig("application.defaultarchive", null);
				File file = MyApp.getInstance().getApplicationFile(new String[]{path});
				MyApp.getInstance().createArchive(file);
			}
			logger.debug("Properties read");
		} catch(final Exception ex) {
			//Fatal unless the load error can be handled
			boolean ok = processLoadException(ex);
			if (!ok) {
				logger.fatal("Melmera initialisation, done with fatal error", ex);
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							JOptionPane.showMessageDialog(null,
									MyApp.getInstance().getLabelAlt("errFatalMelmeraInitialization", "A fatal error occured while initialisating the application.\nMelmera will close now.")+"\n"+ex.getLocalizedMessage(),
									null,
									JOptionPane.ERROR_MESSAGE);
							if (splash != null)
								splash.setVisible(false);
						}
					});
				} catch (InvocationTargetException | InterruptedException ex2) {
					logger.error("", ex2);
				} finally {
					System.exit(0);
				}
			}
			else
				logger.debug("Melmera initialisation, done with non blocking error", ex);
		}

		// The application's locale is applied to the frame before any labels are read for the
		// window.
		setLocale(MyApp.getInstance().getLocale());

		// Set the labels of the option pane buttons
		UIManager.getDefaults().put("OptionPane.okButtonText", MyApp.getInstance().getLabel("OptionPane.okButtonText"));
		UIManager.getDefaults().put("OptionPane.cancelButtonText", MyApp.getInstance().getLabel("OptionPane.cancelButtonText"));

		//Close operation
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				Melmera.this.windowClosing(e);
			}

			@Override
			public void windowClosed(WindowEvent e) {
				Melmera.this.windowClosed(e);
			}
		});
		

		// The whole GUI is built later on the event thread, so the constructor returns before the
		// window appears.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					//----------------------------------------------------
					UIManager.put("FileChooser.noPlacesBar", Boolean.TRUE);
					jbInit();
					// The archive listener is registered only after jbInit has built the pages and
					// actions that refreshForArchive updates.
					MyApp.getInstance().addPropertyChangeListener("archive", Melmera.this);
					Melmera.this.validate();
					// center in screen
					Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
					Dimension frameSize = getSize();
					if (frameSize.height > screenSize.height) {
						frameSize.height = screenSize.height;
					}
					if (frameSize.width > screenSize.width) {
						frameSize.width = screenSize.width;
					}
					setLocation(((screenSize.width - frameSize.width) / 2), ((screenSize.height - frameSize.height) / 2));
					setVisible(true);
					Integer.parseInt(MyApp.getInstance().getPreference("divider.pos", "200"));

					if (splash != null)
						splash.setVisible(false);
				} catch(Exception ex) {
					logger.fatal("GUI initialization", ex);
				}
				// Runs after the try, so the archive's validity is checked even when building the
				// GUI failed. Since this is the event thread, any upgrade question is asked
				// directly.
				checkArchiveIsValid();
			}
		});
	}

	//========================================================
	public static Melmera getInstance() { return instance; }

	//========================================================
	public static void main(String[] args) {
		// Arguments are matched case-insensitively: "CONSOLE" forces console logging, "ALLLOG"
		// forces every level, and any other argument is ignored.
		boolean forceLogToConsole = false;
		boolean forceLogAll = false;
		Exception exapp = null;		
		for (String arg: args) {
			if ("CONSOLE".equalsIgnoreCase(arg)) forceLogToConsole = true;
			else
			if ("ALLLOG".equalsIgnoreCase(arg)) forceLogAll = true;
		}
		// To Console
		org.apache.log4j.ConsoleAppender appender = new org.apache.log4j.ConsoleAppender(new org.apache.log4j.SimpleLayout(), "System.out");
		// To File
		org.apache.log4j.FileAppender fileAppender = null;
		// If the log file cannot be opened, fileAppender stays null and is still passed in the
		// appender array. The error is printed to stderr only after logging has been configured.
		try{
			fileAppender = new org.apache.log4j.FileAppender(new org.apache.log4j.SimpleLayout(), "melmera.log");
		}
		catch(IOException ex){
			exapp = ex;
		}
		ZLog4JHandling.configureLog4j(com.dalrivo.melmera.Compute.MyApp.class, forceLogAll, forceLogToConsole, new Appender[]{appender, fileAppender});
		if (exapp != null) System.err.println("Cannot open log file for logging");
		
		// Building the frame performs the whole startup; the result is kept for getInstance.
		instance = new Melmera();
	}
	private static void configureLog4j() {
	}
	//---------------------------------------------------------------------------------------
	private void jbInit() throws Exception  {
		// Application icon in several sizes
		this.setIconImages(Arrays.asList(MyApp.getInstance().getIcon("melmera16.png").getImage(),
				MyApp.getInstance().getIcon("melmera32.png").getImage(),
				MyApp.getInstance().getIcon("melmera48.png").getImage(),
				MyApp.getInstance().getIcon("melmera256.png").getImage(),
				MyApp.getInstance().getIcon("melmera512.png").getImage()));
		JPanel contentPane = (JPanel) this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		// Size comes from the preferences that windowClosed stores, defaulting to 600x500. A
		// non-numeric stored value makes parseInt throw, and the GUI build's catch logs it as
		// fatal.
		int w = Integer.parseInt(MyApp.getInstance().getPreference("window.width", "600"));
		int h = Integer.parseInt(MyApp.getInstance().getPreference("window.height", "500"));
		this.setSize(new Dimension(w, h));
		this.setTitle(MyApp.getInstance().getLabel("title"));

		// Created before the pages so that refreshForArchive, called at the end of jbInit, can set
		// its enabled state.
		searchaction = new SearchAction();

		statusBar = new JLabel();
		contentPane.add(statusBar, BorderLayout.SOUTH);

		pagespanel = new ZMultiplePagesPanel();
		pagespanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		contentPane.add(pagespanel, BorderLayout.CENTER);

		// Pages appear in the order they are added. The options and about pages are added with the
		// extra false argument.
		createListPanel();
		createSearchPanel();
		createAddPanel();
		createManagePanel();
		createOptionsPanel();		
		createAboutPanel();
		
		// Sets the initial enabled state of the archive-dependent pages and the status bar. It
		// runs at once because jbInit is on the event thread.
		refreshForArchive();
	}
	//---------------------------------------------------------------------------------------
	private void createListPanel() {
		// Traces the current archive, the calling thread and whether it is the event thread.
		loggerGUI.trace("---Melmera-createListPanel#archive:"+MyApp.getInstance().getArchive()+"("+Thread.currentThread()+")"+(SwingUtilities.isEventDispatchThread()?"EDT":"Not EDT"));
		listPanel = new clListPanel();
		listPage = new ListPage(pagespanel, MyApp.getInstance().getLabel("mnuShowList"), MyApp.getInstance().getIcon("mentries.png"), listPanel);
		pagespanel.addPage(listPage);
	}
	/**
	 * When the list panel fires a CANCEL or SEARCH event, the page's own button is selected. When
	 * the page is activated, the audio player is stopped and the current results are shown instead
	 * of the search form.
	 */
	private class ListPage extends ZMultiplePagesPanel.Page {
		public ListPage(ZMultiplePagesPanel panel, String label, Icon icon, clListPanel component) {
			super(panel, label, icon, component);
			component.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					PanelActionEvent pe = (PanelActionEvent)e;
					if (PanelActionEvent.PanelEventType.CANCEL.equals(pe.getType()) || PanelActionEvent.PanelEventType.SEARCH.equals(pe.getType()))
						button.setSelected(true);
				}
			});
		}

		//----------------------------
		public void actionPerformed(ActionEvent e) {
			// Stop the audio player when the panel is shown
			Player.getInstance().stop();
			// Force the display of the results on the list panel
			listPanel.getCurrentResultsPanel().showResultsPanel();
		}
	}
	//---------------------------------------------------------------------------------------
	private void createSearchPanel() {
		// The search page has no component of its own: selecting it shows the list page and
		// switches the current results panel to its search view. canBeShown blocks it with a
		// warning when there is no archive or the archive is invalid, checked in that order.
		searchPage = new ZMultiplePagesPanel.Page(pagespanel, MyApp.getInstance().getLabel("mnuSearch"), MyApp.getInstance().getIcon("msearch.png"), null) { 
			//Our call-back
			@Override
			public boolean canBeShown() {
				if (MyApp.getInstance().getArchive() == null) {
					JOptionPane.showMessageDialog(Melmera.this, 
							MyApp.getInstance().getLabel("msgNoArchive"), 
							MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				if (!MyApp.getInstance().isArchiveValid()) {
					JOptionPane.showMessageDialog(Melmera.this, 
							MyApp.getInstance().getLabel("msgInvalidArchive"), 
							MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				return true;
			}
			//Our call-back
			public void actionPerformed(ActionEvent e) {
				// shows the listpage and switch to the search panel
				listPage.select();
				listPanel.getCurrentResultsPanel().showSearchPanel();				
			}
		};
		pagespanel.addPage(searchPage);
					
	}
	//---------------------------------------------------------------------------------------
	private void createAddPanel() {
		// The frame is the add panel's action listener, so its CANCEL, ADD and SEARCH events reach
		// actionPerformed.
		addPanel = MyApp.getInstance().mode.buildAddPanel();
		addPanel.addActionListener(this);

		addPage = new ZMultiplePagesPanel.Page(pagespanel, MyApp.getInstance().getLabel("mnuAppendEntry"), MyApp.getInstance().getIcon("madd.png"), addPanel) {
			//Our call-back
			@Override
			public boolean canBeShown() {
				if (MyApp.getInstance().getArchive() == null) {
					JOptionPane.showMessageDialog(Melmera.this, 
							MyApp.getInstance().getLabel("msgNoArchive"), 
							MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				if (!MyApp.getInstance().isArchiveValid()) {
					JOptionPane.showMessageDialog(Melmera.this, 
							MyApp.getInstance().getLabel("msgInvalidArchive"), 
							MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				return true;
			}
		};
		pagespanel.addPage(addPage);
	}
	//---------------------------------------------------------------------------------------
	public void dropFiles(List<File> files, clListTable source) {
		// Dropped files are handled by selecting the add page in its DROP state and handing the
		// list to the add panel.
		addPage.select(clAddPanel.DROP);
		((clAddPanel)addPage.getComponent()).setDroppedFiles(files);
	}
	//---------------------------------------------------------------------------------------
	private void createManagePanel() {
		// The tag manager page has the same archive guard as the search and add pages.
		tagManagerPanel = new clTagManager();
		tagManagerPage = new ZMultiplePagesPanel.Page(pagespanel, MyApp.getInstance().getLabel("mnuManage"), MyApp.getInstance().getIcon("mmanage.png"), tagManagerPanel) {
			//Our call-back
			@Override
			public boolean canBeShown() {
				if (MyApp.getInstance().getArchive() == null) {
					JOptionPane.showMessageDialog(Melmera.this, 
							MyApp.getInstance().getLabel("msgNoArchive"), 
							MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				if (!MyApp.getInstance().isArchiveValid()) {
					JOptionPane.showMessageDialog(Melmera.this, 
							MyApp.getInstance().getLabel("msgInvalidArchive"), 
							MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
				return true;
			}
		};
		pagespanel.addPage(tagManagerPage);
	}
	//---------------------------------------------------------------------------------------
	private void createOptionsPanel() {
		optionsPanel = new clOptionsPanel();
		// Only the "Open", "ReOpen" and "New" commands are forwarded, and the event is cast to
		// PanelActionEvent, so the options panel must send that type for these commands.
		optionsPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) { //Used to select the archive
				if ("Open".equals(e.getActionCommand()) || "ReOpen".equals(e.getActionCommand()) || "New".equals(e.getActionCommand())) 
					btnArchive_actionPerformed((PanelActionEvent)e);
			}});

		optionsPage = new ZMultiplePagesPanel.Page(pagespanel, MyApp.getInstance().getLabel("mnuOptionsEntry"), MyApp.getInstance().getIcon("moptions.png"), optionsPanel);
		pagespanel.addPage(optionsPage, false);
	}
	//---------------------------------------------------------------------------------------
	private void createAboutPanel() {
		aboutPanel = new clAboutPanel();
		aboutPage = new ZMultiplePagesPanel.Page(pagespanel, MyApp.getInstance().getLabel("mnuAboutEntry"), MyApp.getInstance().getIcon("mabout.png"), aboutPanel);
		pagespanel.addPage(aboutPage, false);
	}
	//-----------------------------------------------------------------------------------------------------------
	//Dispose the window when it is being closed
	public void windowClosing(WindowEvent e) {
		// Disposing the window is what fires windowClosed, where the preferences are saved.
		e.getWindow().dispose();
	}
	//---------------------------------------------------------------------------------------
	public void windowClosed(WindowEvent e) {
		// Layout and window size are stored before MyApp.exit() is called, so they are written
		// before the application shuts down.
		listPanel.storeLayoutPreferences();
		Dimension s = getSize();
		MyApp.getInstance().setPreference("window.width", Integer.toString((int)s.getWidth()));
		MyApp.getInstance().setPreference("window.height", Integer.toString((int)s.getHeight()));
		MyApp.getInstance().exit();		
	}
	//---------------------------------------------------------------------------------------
	void btnArchive_actionPerformed(PanelActionEvent actionEvent) {
		//-----
		//Get the archive file
		//-----
		boolean create = "New".equals(actionEvent.getActionCommand());
		// For "ReOpen" the chooser is skipped and file stays null, which makes loadArchive load
		// the default archive.
		File file = null;
		if (!"ReOpen".equals(actionEvent.getActionCommand())) {
			initArchiveFileChooser();

			int res = archiveFileChooser.showDialog(Melmera.this, 
							(create)?
								MyApp.getInstance().getLabel("btnFileChooserArchiveNew"):
								MyApp.getInstance().getLabel("btnFileChooserArchiveLoad")
					);
			// A cancelled or closed chooser, or no selected file, abandons the request without any
			// change.
			if (res != JFileChooser.APPROVE_OPTION) return;
			
			file = archiveFileChooser.getSelectedFile();
			if (file == null) return;
			//A name typed without its extension stands for the archive clArchive.create would write
			if (!file.exists() && new File(file.getPath() + ".h2.db").exists()) file = new File(file.getPath() + ".h2.db");
		}
		
		//If the archive exists and we ask for a creation, check once with the user if she really want to erase the exising one
		if (create && file.exists()) {
			// Only an explicit Yes goes on. No, or closing the dialog, returns, because
			// JOptionPane.NO_OPTION is the default choice.
			int res = JOptionPane.showOptionDialog(Melmera.this,
								MyApp.getInstance().getLabel("msgArchiveAlreayExists"),
								MyApp.getInstance().getLabel("title"),
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE,
								null,
								null, 
								JOptionPane.NO_OPTION
					);
			switch(res) {
				case JOptionPane.YES_OPTION:
					// Once the old file is deleted it no longer exists, so loadArchive creates a
					// new archive there.
					file.delete();
					break;
				default: return;
			}
		}		
		
		// The event's instructions must be a Boolean; it is unboxed as the asDefault flag for
		// loading an existing archive.
		loadArchive(file, (Boolean)actionEvent.getInstructions());	
	}
	
	/**
	 * Returns true when the error was reported to the user as a recoverable load failure, and
	 * false when the caller must handle it. The specific H2 codes DATABASE_ALREADY_OPEN_1 and
	 * IO_EXCEPTION_2 are tested before the general SQLException branch, so an open or locked
	 * database gets its own message instead of the generic one that includes the exception text.
	 */
	private boolean processLoadException(final Exception exception) throws HeadlessException {
		if (exception instanceof java.sql.SQLException && (((java.sql.SQLException)exception).getErrorCode() == ErrorCode.DATABASE_ALREADY_OPEN_1 || ((java.sql.SQLException)exception).getErrorCode() == ErrorCode.IO_EXCEPTION_2)) {
			JOptionPane.showMessageDialog(Melmera.this,
				MyApp.getInstance().getLabel("errDBAlreadyOpen"),
				MyApp.getInstance().getLabel("title"),
				JOptionPane.WARNING_MESSAGE);
			return true;
		}
		else if (exception instanceof java.sql.SQLException) {
			JOptionPane.showMessageDialog(Melmera.this,
				MyApp.getInstance().getLabel("errUnknownLoadDBError")+"\n"+exception.getLocalizedMessage(),
				MyApp.getInstance().getLabel("title"),
				JOptionPane.WARNING_MESSAGE);
			return true;
		}
		else if (exception instanceof java.io.FileNotFoundException) {
			JOptionPane.showMessageDialog(Melmera.this,
				MyApp.getInstance().getLabel("errNoSuchDB"),
				MyApp.getInstance().getLabel("title"),
				JOptionPane.WARNING_MESSAGE);
			return true;
		}
		return false;
	}
	//---------------------------------------------------------------------------------------
	private void initArchiveFileChooser() {
		// The chooser is built only once and later calls reuse it.
		if (archiveFileChooser != null)
			return;
		
		archiveFileChooser = new JFileChooser();
		// The starting folder comes from the "archives.dir" preference, resolved through
		// getApplicationFile.
		archiveFileChooser.setCurrentDirectory(MyApp.getInstance().getApplicationFile(new String[]{MyApp.getInstance().getPreference("archives.dir", "")}));
		//Filter on corect file
		archiveFileChooser.setAcceptAllFileFilterUsed(false);
		//Create the filter
		archiveFileChooser.addChoosableFileFilter(new FileFilter() {
			// Directories are always accepted so the user can browse. A file is accepted when
			// ".h2.db" occurs after its first character, for example "a.h2.db" (index 1) or
			// "x.h2.db.bak", while ".h2.db" (index 0) is rejected. The upper bound always holds
			// once the suffix is found, because the suffix is six characters long.
			public boolean accept(File f) {
				if (f == null) return false;
				if (f.isDirectory()) return true;
				String fileName = f.getName();
				final String db = ".h2.db";
				final int i = fileName.lastIndexOf(db);
				if (i > 0 && i < (fileName.length() -1))
					  return true;
				return false;				
			}

			public String getDescription() {
				return MyApp.getInstance().getLabel("labAddOptionArchiveAllFiles");
			}
		});
	}
	//---------------------------------------------------------------------------------------
	public void propertyChange(PropertyChangeEvent evt) {
		// Events for any other property are ignored.
		if (!"archive".equals(evt.getPropertyName()))
			return;
		refreshForArchive();
	}
	//---------------------------------------------------------------------------------------
	private void loadArchive(final File f, final boolean asDefault) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					if (f == null)	MyApp.getInstance().loadDefaultArchive(); //Create is not accepted if f == null
					else
					if (!f.exists()) MyApp.getInstance().createArchive(f);
					else 			MyApp.getInstance().loadArchive(f, asDefault);
				}catch(final Exception ex) {
					logger.error("while loading an archive", ex);
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								processLoadException(ex);
							}
						});
					} catch (InterruptedException | InvocationTargetException ex1) {
						logger.error("while communictaing over load archive error", ex1);
					}
				}
				refreshForArchive();
				checkArchiveIsValid();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			new Thread(task).start();
		else task.run();
	}
	//---------------------------------------------------------------------------------------
	protected void checkArchiveIsValid() {
		// Works from either thread. For no archive or a valid one, nothing happens.
		MyApp.ArchiveValidity validity = MyApp.getInstance().getArchiveValidity();
		RES: switch(validity) {
		case NO_ARCHIVE: break RES;
		case VALID:
			break RES;
		case ARCHIVE_OBSOLETE:
			// A one-element array lets the anonymous Runnable return the answer. It starts as NO,
			// so a failed invokeAndWait means no upgrade.
			final int[] res = {JOptionPane.NO_OPTION};
			Runnable ask = new Runnable() {
				public void run() {
					res[0] = JOptionPane.showConfirmDialog(Melmera.this,
							MyApp.getInstance().getLabel("askUpgradeInvalidArchive"),
							MyApp.getInstance().getLabel("title"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
				}
			};
			
			if (SwingUtilities.isEventDispatchThread())
				ask.run();
			else
				try {
					SwingUtilities.invokeAndWait(ask);
				} catch (InterruptedException | InvocationTargetException ex) {
					logger.error("while asking for update archive", ex);
				}
			// OK_OPTION and YES_OPTION share the value 0 in JOptionPane, so this is true when the
			// user answers Yes.
			if (res[0] == JOptionPane.OK_OPTION) {
				updateArchive();
				refreshForArchive();
			}
			break RES;
		case APP_OBSOLETE:
			// An outdated application is only warned about, through invokeLater, without waiting
			// for the user.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Melmera.this,
					MyApp.getInstance().getLabel("wrnOutdatedApp"),
					"",
					JOptionPane.WARNING_MESSAGE));
			break RES;
		}
	}
	//---------------------------------------------------------------------------------------
	private void updateArchive() {
		Runnable task = new Runnable() {
			public void run() {
				boolean updated = false;
				ArchiveUpdater updater = null;
				try{
					updater = ArchiveUpdaterProvider.getInstance().getUpdater(MyApp.getInstance().getArchive(), MyApp.getInstance().getRequiredVersion());
					updater.check();
					updated = updater.apply();
				}catch(final DBException ex) {
					logger.error("while updating an archive", ex);
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(Melmera.this, ex.toString(), "", JOptionPane.WARNING_MESSAGE);
							}
						});
					} catch (InterruptedException | InvocationTargetException ex1) {
						logger.error("while communictaing over update archive error", ex1);
					}
				}
				if (updated) {
					// When no refresh is needed the answer stays NO, so the sample refresh below
					// is skipped.
					final int[] res = {JOptionPane.NO_OPTION};
					final ArchiveUpdater u = updater;
					try{
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								if (u.isRefreshNeeded())
									res[0] = JOptionPane.showConfirmDialog(Melmera.this,
											MyApp.getInstance().getLabel("askRefreshArchive"),
											MyApp.getInstance().getLabel("title"),
											JOptionPane.YES_NO_OPTION,
											JOptionPane.QUESTION_MESSAGE);
								else
									JOptionPane.showMessageDialog(Melmera.this,
										"Archive coreclty updated",
										MyApp.getInstance().getLabel("title"),
										JOptionPane.INFORMATION_MESSAGE);
							};
						});
					} catch (InterruptedException | InvocationTargetException ex1) {
						logger.error("while communictaing over update archive error", ex1);
					}
					//-----------
					//Do we refresh the amount of information now?
					//-----------
					if (res[0] == JOptionPane.YES_OPTION) {
						loggerGUI.debug("Refresh technical data (after upgrade) about to start");
						// The SQLException from refreshAllSamples is kept in a field during
						// doInBackground and reported in done(), which runs on the event thread.
						SwingWorker sw = new SwingWorker() {
							//---------------------------------------------------------------------------------------
							protected Exception ex =null;
						
							@Override
							protected java.lang.Object doInBackground() throws InterruptedException {
								loggerGUI.debug(">>Refresh technical data: started");
								try {
									MyApp.getInstance().getArchive().refreshAllSamples();
								} catch (SQLException ex) {
									this.ex = ex;
								}
								return null;
							}

							//---------------------------------------------------------------------------------------
							@Override
							protected void done() {
								loggerGUI.debug("<<Refresh technical data: done");
								if (ex != null) {
									JOptionPane.showMessageDialog(Melmera.this, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
									loggerGUI.error("Refresh technical data", ex);
								}
							}
						};
						//---------------------------------------------------------------------------------------
						new SwingWorkerCompletionWaiter(sw, MyApp.getInstance().getLabel("msgWaitDBUpdate"));
						sw.execute();
					}
				}
				//--------------
				//The archive changed, canBeShown() in all panels should test the update feature again.
				//--------------
				refreshForArchive();
			}
		};
		
		if (SwingUtilities.isEventDispatchThread())
			new Thread(task).start();
		else task.run();
	}
	//---------------------------------------------------------------------------------------
	private void refreshForArchive() {
		// Sets every archive-dependent control from one condition: an archive is loaded and it is
		// valid. The null checks let it run before jbInit has built these fields. It runs at once
		// on the event thread, and is otherwise queued with invokeLater.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				clArchive archive = MyApp.getInstance().getArchive();
				boolean isvalid = MyApp.getInstance().isArchiveValid();
				if (searchaction != null) searchaction.setEnabled(archive != null && isvalid);
				if (searchPage != null) searchPage.setEnabled(archive != null && isvalid);
				if (addPage != null) addPage.setEnabled(archive != null && isvalid);
				if (tagManagerPage != null) tagManagerPage.setEnabled(archive != null && isvalid);
				if (statusBar != null) statusBar.setText(archive != null?archive.toString():"--");
				//The Options fields show the archive in use
				if (optionsPanel != null && ((clOptionsPanel)optionsPanel).isCreated()) ((clOptionsPanel)optionsPanel).gainMPFocus();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
	//---------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e) {
		// Every event from the add panel is cast to PanelActionEvent; types other than CANCEL, ADD
		// and SEARCH are ignored.
		PanelActionEvent pe = (PanelActionEvent)e;
		if (PanelActionEvent.PanelEventType.CANCEL.equals(pe.getType()))
			btnShowList_actionPerformed(pe);
		else
		if (PanelActionEvent.PanelEventType.ADD.equals(pe.getType()))
			 btnAddEntry_actionPerformed(pe);
		else
		if (PanelActionEvent.PanelEventType.SEARCH.equals(pe.getType()))
			btnSearchGo_actionPerformed(pe);
	}
	//---------------------------------------------------------------------------------------
	//Called when the Add button is pressed on the "add" panel
	//---------------------------------------------------------------------------------------
	void btnAddEntry_actionPerformed(final PanelActionEvent actionEvent) {
		// The event's instructions must be the DefaultValues applied to each new entry; the
		// behaviour decides how the results are shown.
		final DefaultValues defval = (DefaultValues)actionEvent.getInstructions();
		Behaviour behaviour = actionEvent.getBehaviour();
		
		loggerGUI.debug("Add requested. Behaviour is "+behaviour);
				
		// The filter is read on the event thread before the worker starts.
		final FileFilter filefilter = addPanel.getFileFilter();
		
		//--------------
		//Since this can take a while (if we have a complex file structure), put it in background
		//--------------
		final SwingWorker sw = new SwingWorker<List<clArchiveEntry>,File>() {
			// Holds the first exception thrown. The loop stops at the failing file, so samples
			// keeps only the entries built from the files before it.
			protected Exception ex =null;
			@Override
			protected List<clArchiveEntry> doInBackground() {
				List<clArchiveEntry>samples = new ArrayList<clArchiveEntry>();
				final File[] files = addPanel.getSelectedFiles();
				final int total = files.length;
				int processed = 0;
				try {
					for (File file:files) {
						samples.addAll(fillPath(file, defval, filefilter));
						processed++;
						// Progress is the integer percentage of top-level files handled. With 3
						// files it reports 33, 66 and 100. With no files the loop never runs, so
						// there is no division by zero.
						setProgress(processed*100/total);
					}
				}catch(Exception addex) {
					ex = addex;
				}
				return samples;
			}
			//---------------------------------------------------------------------------------------
			@Override
			protected void done() {
				if (ex == null)	loggerGUI.debug("Add finished");
				else			loggerGUI.debug("Add finished with errors");
				org.apache.log4j.Logger.getLogger(SwingWorkerCompletionWaiter.class).debug(ZExtra.ObjectToString(this)+"("+Thread.currentThread()+"--"+System.currentTimeMillis()+") : in Add.done()");
				// If get() throws, samples stays empty and nb stays 0, so after the error dialog
				// nothing is displayed.
				List<clArchiveEntry>samples = Collections.emptyList();
				Integer nb = 0;
				try {
					samples = get();
					nb = samples.size();
					if (ex == null)
						//All the samples have been added
						JOptionPane.showMessageDialog(
								Melmera.this,
								MyApp.getInstance().getFormattedLabel("labSamplesAdded", new Object[]{nb}),
								MyApp.getInstance().getLabel("title"),
								JOptionPane.INFORMATION_MESSAGE);
					else {
						final String[] message;
						if (nb > 0)
							//Some of the samples has been added
							message = new String[]{
								MyApp.getInstance().getFormattedLabel("labSamplesAdded", new Object[]{nb}),
								MyApp.getInstance().getFormattedLabel(
										"labAddSamplesWithError", 
										new Object[]{ex.getLocalizedMessage()})
							};
						else
							//None of the samples has been added
							message = new String[]{
								MyApp.getInstance().getLabel("labNoSamplesAdded"),
								MyApp.getInstance().getFormattedLabel(
										"labAddSamplesWithError", 
										new Object[]{ex.getLocalizedMessage()})
							};
							JOptionPane.showMessageDialog(Melmera.this,
								message,
								MyApp.getInstance().getLabel("title"),
								JOptionPane.WARNING_MESSAGE);					
					}
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(
							Melmera.this,
							ex.toString(),
							MyApp.getInstance().getLabel("title"),
							JOptionPane.WARNING_MESSAGE);
				}
				
				//Do we have to display the the results?
				if (nb == 0 || Behaviour.DO_NOTHING.equals(behaviour)) {
					if (Behaviour.DO_NOTHING.equals(behaviour))
						loggerGUI.debug("Add finished. Behaviour is "+behaviour+" => I don't show the result");
					
					if (defval.isOptionLimitToUnknowFiles())
						addPanel.refreshList();
					return;
				}
				
				// REPLACE puts the new entries in place of the current results, TONEWTAB opens a
				// new results tab, and any other behaviour appends to the current results.
				if (Behaviour.REPLACE.equals(behaviour))
					//Replace the current results
					listPanel.getCurrentResultsPanel().show(samples);
				else if (Behaviour.TONEWTAB.equals(behaviour))
					//Show the results in a new tab
					listPanel.addNewResultsPanel().show(samples);
				else //Append
					listPanel.getCurrentResultsPanel().append(samples);
				// shows the list page
				listPage.select();
				
				// When only some entries were added, the error is shown again after the results,
				// with the exception's full toString, and logged.
				if (ex != null) {
					JOptionPane.showMessageDialog(Melmera.this, ex.toString(), MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
					loggerGUI.error("Adding new elements", ex);
				}
			}
		};
		// The waiter is attached to the worker before it starts. addCurrentFolderAsKnownFolder
		// runs right after execute, without waiting for the worker to finish.
		new SwingWorkerCompletionWaiter(sw, MyApp.getInstance().getLabel("msgWaitAddingElements"));
		sw.execute();
		// Add the current folder as a knwon folder
		addPanel.addCurrentFolderAsKnownFolder();		
	}

	//---------------------------------------------------------------------------------------
	//Creates the archive entries for a file, or for the content of a directory (sub directories only if requested)
	//---------------------------------------------------------------------------------------
	private List<clArchiveEntry> fillPath(final File f, final DefaultValues defval, final FileFilter filefilter) throws Exception {
		// A rejected path returns an empty list even for a directory, so a filter that rejects a
		// directory skips everything below it.
		assert(f != null);
		assert(defval != null);
		
		if (filefilter != null && !filefilter.accept(f))
			return java.util.Collections.emptyList();
		
		if (f.isFile()) {
			List<clArchiveEntry> samples = new ArrayList<>();
			clArchiveEntry sample = null;
			try {
				// An entry is created only when readFromDbLimited finds none for the file. A
				// DUPLICATE_KEY_1 SQL error is swallowed, leaving sample null and the result
				// empty; other SQL errors are rethrown, and any other exception is logged and
				// rethrown.
				if (clArchiveEntry.readFromDbLimited(f) == null) //a file already in the archive is a duplicate
					sample = clArchiveEntry.createFileEntry(f);
			} catch (SQLException ex) {
				//Duplicated files are ignored
				if (ex.getErrorCode() != ErrorCode.DUPLICATE_KEY_1) throw ex;
			} catch(Exception ex) {
				loggerGUI.error("Error while creating ResultItem from file \""+f.getAbsolutePath()+"\"", ex);
				throw ex;
			}
			if (sample != null) {
				samples.add(sample);
				// Default source and feeling tags, related entries, type, builder flag,
				// description and rating are applied only to a newly created entry, never to one
				// already in the archive.
				if (defval.getTagsSource() != null)
					for (clEntryTag t: defval.getTagsSource())
						clEntryTagSource.create(sample, t.getRelated());
				if (defval.getTagsFeeling() != null)
					for (clEntryTag t: defval.getTagsFeeling())
						clEntryTagFeeling.create(sample, t.getRelated());
				if (defval.getRelEntries() != null)
					for (clEntryEntry dv: defval.getRelEntries())
						clEntryEntry.create(sample, dv.getRelated(), dv.getType());
				if (defval.getType() != null)
					sample.setValue(MyApp.getInstance().mode.getField("type"), defval.getType());
				if (defval.isRebuildable())
					sample.setValue(MyApp.getInstance().mode.getField("builder"), true);
				if (defval.getDescription() != null)
					sample.setDescription(defval.getDescription());
				if (defval.getRating() != null)
					sample.setRating(defval.getRating());
			}
			return samples;
		}
		else if (f.isDirectory()){
			// File.list returns null when the directory cannot be read, which yields an empty
			// result. Plain files are always processed; subdirectories only when the
			// parse-subdirectories option is set.
			String[] list = f.list();
			if (list == null) return java.util.Collections.emptyList();
			List<clArchiveEntry>samples = new ArrayList<>();
			for (String name: list) {
				File subf = new File(f, name);
				if (!subf.isDirectory() || defval.isOptionParseSubDir())
					samples.addAll(fillPath(subf, defval, filefilter));
			}
			return samples;
		}
		else return java.util.Collections.emptyList();
	}
	//---------------------------------------------------------------------------------------
	//Show the list panel
	//---------------------------------------------------------------------------------------
	void btnShowList_actionPerformed(PanelActionEvent actionEvent) {
		// Selecting the list page is the whole response to a CANCEL event.
		listPage.select();
	}
	//---------------------------------------------------------------------------------------
	@Deprecated
	void btnSearchGo_actionPerformed(PanelActionEvent actionEvent) {
		// A null event, a missing archive or an invalid archive stops the search, with a warning
		// for the last two. DO_NOTHING also stops it, but only after being logged. Otherwise the
		// list page is shown and the SearchOptions from the instructions go either to a new
		// results tab (TONEWTAB) or to the current results panel.
		if (actionEvent == null) return;
		if (MyApp.getInstance().getArchive() == null) {
			JOptionPane.showMessageDialog(Melmera.this, 
					MyApp.getInstance().getLabel("msgNoArchive"), 
					MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		else if (!MyApp.getInstance().isArchiveValid()) {
			JOptionPane.showMessageDialog(Melmera.this, 
					MyApp.getInstance().getLabel("msgInvalidArchive"), 
					MyApp.getInstance().getLabel("title"), JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		Behaviour behaviour = actionEvent.getBehaviour();
		
		loggerGUI.debug("Search requested. Behaviour is "+behaviour);
		if (Behaviour.DO_NOTHING.equals(behaviour)) {
			loggerGUI.debug("Search requested. Behaviour is "+behaviour+" => I don't performe the search");
			return;
		}

		// shows the listpage
		listPage.select();
		// shows the reultspanel
		if (Behaviour.TONEWTAB.equals(behaviour))
			listPanel.addNewResultsPanel((SearchOptions)actionEvent.getInstructions());
		else
			listPanel.getCurrentResultsPanel().setQuery((SearchOptions)actionEvent.getInstructions());
	}
	//---------------------------------------------------------------------------------------
	class SearchAction extends AbstractAction {
		/**
		 * Labelled and iconed like the search page, and triggered by Ctrl+F. Performing it selects
		 * the search page.
		 */
		public SearchAction() {
			super(MyApp.getInstance().getLabel("mnuSearch"));
			this.putValue(Action.LARGE_ICON_KEY , MyApp.getInstance().getIcon("msearch.png"));
			this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
		}
		
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			searchPage.select();
		}		
	}
}
