/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.utils is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Base of an application's singleton: application folder, config, preferences,
 * labels, icons and property change listeners.
 * <ul>
 * <li>The application folder is the working directory (property <code>user.dir</code>, read at each call).</li>
 * <li>Config: the class path resource {@link #CONFIG_FILE}, overridden by the file of the same name
 * in the application folder.</li>
 * <li>Preferences: the file {@link #PREFERENCES_FILE} in the application folder, read by
 * {@link #init(boolean)} and written by {@link #exit()}.</li>
 * <li>Icons: class path resources <code>icons/&lt;name&gt;</code>.</li>
 * </ul>
 */
public abstract class ZApplHelper
{
	private static final Logger logger = Logger.getLogger(ZApplHelper.class);

	/** Config resource, and name of the file in the application folder that overrides it */
	public static final String CONFIG_FILE = "melmera.properties";
	/** Preferences file in the application folder */
	public static final String PREFERENCES_FILE = "preferences.properties";
	/** Class path folder of the icons */
	public static final String ICONS_FOLDER = "icons/";
	/** Preference holding the chosen locale (a language tag) */
	private static final String LOCALE_PREFERENCE = "locale";
	/** Prefix of the text returned for a missing label */
	private static final String MISSING_LABEL = ">>>";

	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	private final ClassLoader loader;
	private final Properties config = new Properties();
	private final Properties preferences = new Properties();
	private ResourceBundle labels = null;
	private Locale locale = Locale.getDefault();

	/**
	 * @param appClass class of the application: its class loader finds the resources
	 */
	protected ZApplHelper(Class<?> appClass)
	{
		loader = appClass.getClassLoader();
	}

	/**
	 * Reads the config and the preferences, and takes the locale from the preferences.
	 * @param create create the application folder if it does not exist
	 */
	public void init(boolean create) throws Exception
	{
		if (create)
			Files.createDirectories(getApplicationPath());
		config.clear();
		try (InputStream in = getApplicationRessource(CONFIG_FILE)) {
			if (in != null)
				config.load(in);
		}
		load(config, getApplicationPath(CONFIG_FILE));
		preferences.clear();
		load(preferences, getApplicationPath(PREFERENCES_FILE));
		String tag = preferences.getProperty(LOCALE_PREFERENCE);
		locale = (tag != null) ? Locale.forLanguageTag(tag) : Locale.getDefault();
	}

	private static void load(Properties properties, Path file) throws IOException
	{
		if (Files.exists(file))
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			}
	}

	/**
	 * Writes the preferences to the application folder, then ends the program (status 0).
	 */
	public void exit()
	{
		try (OutputStream out = Files.newOutputStream(getApplicationPath(PREFERENCES_FILE))) {
			preferences.store(out, "Preferences");
		}
		catch (IOException ex) {
			logger.error("Storing preferences", ex);
		}
		System.exit(0);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	//
	// Labels
	//

	/**
	 * Loads the labels of a locale.
	 * @throws MissingResourceException if the bundle has no labels for that locale (see {@link #getAvailableLocales(String)})
	 */
	public void setRessourceBundle(String base, Locale loc) throws MissingResourceException
	{
		if (!Arrays.asList(getAvailableLocales(base)).contains(loc))
			throw new MissingResourceException("No labels for locale " + loc, base, "");
		labels = ResourceBundle.getBundle(base, loc, loader,
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
	}

	/**
	 * The locales the bundle has a properties file for on the class path: <code>base_xx.properties</code>
	 * gives its locale; the base file <code>base.properties</code> holds the English labels.
	 */
	public Locale[] getAvailableLocales(String base)
	{
		ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);
		Set<Locale> found = new LinkedHashSet<>();
		if (loader.getResource(control.toResourceName(base, "properties")) != null)
			found.add(Locale.ENGLISH);
		for (Locale loc : Locale.getAvailableLocales())
			if (!Locale.ROOT.equals(loc)
				&& loader.getResource(control.toResourceName(control.toBundleName(base, loc), "properties")) != null)
				found.add(loc);
		return found.toArray(new Locale[0]);
	}

	/**
	 * @return the label, or ">>>" followed by the key if there is none
	 */
	public String getLabel(String key)
	{
		return getLabelAlt(key, MISSING_LABEL + key);
	}

	/**
	 * @return the label, or <code>alt</code> if there is none
	 */
	public String getLabelAlt(String key, String alt)
	{
		if ((labels == null) || !labels.containsKey(key))
			return alt;
		return labels.getString(key);
	}

	/**
	 * @return the label used as a {@link MessageFormat} pattern with the arguments
	 */
	public String getFormattedLabel(String key, Object... args)
	{
		return getFormattedLabelAlt(key, MISSING_LABEL + key, args);
	}

	public String getFormattedLabelAlt(String key, String alt, Object[] args)
	{
		return new MessageFormat(getLabelAlt(key, alt), locale).format(args);
	}

	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Sets the locale and keeps it in the preferences; the labels follow at the next {@link #init(boolean)}.
	 */
	public void setLocale(Locale loc)
	{
		locale = loc;
		setPreference(LOCALE_PREFERENCE, loc.toLanguageTag());
	}

	//
	// Icons and resources
	//

	/**
	 * @param name file name of the icon, e.g. "add.png"
	 * @return the icon of the resource <code>icons/name</code>, null if there is none
	 */
	public ImageIcon getIcon(String name)
	{
		URL url = loader.getResource(ICONS_FOLDER + name);
		if (url == null) {
			logger.warn("No icon " + name);
			return null;
		}
		return new ImageIcon(url);
	}

	/**
	 * @return the class path resource, null if there is none
	 */
	public InputStream getApplicationRessource(String name)
	{
		return loader.getResourceAsStream(name);
	}

	/**
	 * Copies a class path resource to a file, creating its folder and replacing the file.
	 */
	public void extractFromRessourceToFile(String resource, File dest) throws IOException
	{
		try (InputStream in = getApplicationRessource(resource)) {
			if (in == null)
				throw new FileNotFoundException("No resource " + resource);
			Files.createDirectories(dest.getAbsoluteFile().getParentFile().toPath());
			Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	//
	// Application folder
	//

	/**
	 * @return the parts resolved one after the other against the application folder (an absolute part replaces what is before it)
	 */
	public Path getApplicationPath(String... parts)
	{
		Path path = Paths.get(System.getProperty("user.dir"));
		for (String part : parts)
			path = path.resolve(part);
		return path;
	}

	public File getApplicationFile(String... parts)
	{
		return getApplicationPath(parts).toFile();
	}

	//
	// Config and preferences
	//

	public String getConfig(String key, String def)
	{
		return config.getProperty(key, def);
	}

	public String getPreference(String key, String def)
	{
		return preferences.getProperty(key, def);
	}

	/**
	 * @param value null removes the preference
	 */
	public void setPreference(String key, String value)
	{
		if (value == null)
			preferences.remove(key);
		else
			preferences.setProperty(key, value);
	}

	/**
	 * @return the object stored by {@link #setSerializablePreference(String, Serializable)}, or <code>def</code>
	 */
	public Object getSerializablePreference(String key, Object def)
	{
		String text = preferences.getProperty(key);
		if (text == null)
			return def;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
			return in.readObject();
		}
		catch (IOException | ClassNotFoundException | IllegalArgumentException ex) {
			logger.warn("Reading preference " + key, ex);
			return def;
		}
	}

	/**
	 * Stores the object as the Base64 text of its Java serialization.
	 */
	public void setSerializablePreference(String key, Serializable value)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		}
		catch (IOException ex) {
			logger.error("Storing preference " + key, ex);
			return;
		}
		setPreference(key, Base64.getEncoder().encodeToString(bytes.toByteArray()));
	}
}
