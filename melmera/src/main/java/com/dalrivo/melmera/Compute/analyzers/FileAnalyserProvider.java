/*
 * Finds itFileAnalyser implementations with ServiceLoader, using a private class loader that holds
 * every direct entry of the application root folder. Each analyser found is handed the current
 * mode's data type provider and stored, and each of its extensions is mapped to it in lowercase.
 * getAnalyser then picks an analyser by a file's extension. Failures while loading providers are
 * collected instead of thrown, so one broken plugin does not stop the others from loading. All of
 * this happens once, in the private constructor behind getInstance.
 */
package com.dalrivo.melmera.Compute.analyzers;

import com.dalrivo.melmera.Compute.MyApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileAnalyserProvider {
	/**
	 * Insertion-ordered map from lowercase extension to analyser. When two analysers claim the
	 * same extension, the one loaded later replaces the earlier value, while the key keeps its
	 * first position.
	 */
	private Map<String, itFileAnalyser> extensions = null;
	private List<itFileAnalyser> analysers = null;
	/**
	 * Holds every Exception or ServiceConfigurationError thrown while a provider was being
	 * instantiated or registered, in the order init met them.
	 */
	private Set<Throwable> initializationErrors = new HashSet<>();
	/**
	 * True as soon as any registered analyser reports playable files, because it is OR-accumulated
	 * in addAnalyser.
	 */
	private boolean areSupportedFilesPlayable = false;
	private static final Logger logger = Logger.getLogger(FileAnalyserProvider.class);
	
	private URLClassLoaderImpl classLoader = null;
	private static final FileAnalyserProvider instance = new FileAnalyserProvider();

	/**
	 * Widens URLClassLoader.addURL to public and adds helpers that take a path or a whole folder.
	 */
	private class URLClassLoaderImpl extends URLClassLoader {

		public URLClassLoaderImpl() {
			// The parent is the loader of this class, so plugin classes resolve itFileAnalyser and
			// the other application types through the application's own loader.
			super(new URL[0], FileAnalyserProvider.class.getClassLoader());
		}

		@Override
		public void addURL(URL url) {
			super.addURL(url);
		}

		public void addPath(Path path) {
			logger.debug("Adding file \"" + path.toString()+"\" to URLClassLoader");
			try {
				addURL(path.toUri().toURL());
			} catch (MalformedURLException e) {
				logger.error("While adding resourece to URLClassLoader", e);
			}
		}

		public void addFolder(Path folder) {
			logger.debug("Adding folder \"" + folder.toString()+"\" to URLClassLoader");
			// Only direct children are added, files and subfolders alike. The folder is not walked
			// recursively, and a missing path or a plain file adds nothing.
			if (folder != null && Files.exists(folder) && Files.isDirectory(folder))
				try (DirectoryStream<Path> paths = Files.newDirectoryStream(folder)) {
					for (Path file : paths) {
						addPath(file);
					}
				} catch (IOException | DirectoryIteratorException x) {
					// IOException can never be thrown by the iteration.
					// In this snippet, it can only be thrown by newDirectoryStream.
					logger.error("While reading " + folder, x);
				}
		}
	}

	/**
	 * @return the instance
	 */
	public static FileAnalyserProvider getInstance() {
		return instance;
	}

	private FileAnalyserProvider() {
		init();
	}

	public itFileAnalyser getAnalyser(File file) {
		if (extensions == null)
			init();
		String fileName = file.getName();
		// The extension is the text after the last dot, so "song.MP3" looks up "mp3", "a.tar.gz"
		// looks up "gz" and a name without a dot returns null.
		int idx = fileName.lastIndexOf(".");
		if (idx == -1)
			return null;
		String ext = fileName.substring(idx + 1).toLowerCase();
		return extensions.get(ext);
	}

	public String[] getExtensions() {
		if (extensions == null)
			init();
		return extensions.keySet().toArray(new String[] {});
	}

	public itFileAnalyser[] getAnalysers() {
		if (extensions == null)
			init();
		return analysers.toArray(new itFileAnalyser[] {});
	}

	/**
	 * Throws an exception rather than returning an empty set, so an empty result means loading ran
	 * with no errors.
	 */
	public Set<Throwable> getInitializationErrors() throws IllegalStateException {
		if (extensions == null)
			throw new IllegalStateException("File analyzers not yet initialized");
		return Collections.<Throwable>unmodifiableSet(initializationErrors);
	}

	private void init() {
		// Each call starts with a fresh map, list and class loader, so analysers from an earlier
		// call are dropped rather than merged.
		extensions = new LinkedHashMap<>();
		analysers = new ArrayList<>();
		classLoader = new URLClassLoaderImpl();
		Path plugins = MyApp.getInstance().getApplicationPath(new String[] {""});
		if (plugins != null) {
			logger.debug("adding root folder");
			classLoader.addFolder(plugins);
		} else
			logger.warn("root folder not found");

		ServiceLoader<itFileAnalyser> loader = ServiceLoader.load(itFileAnalyser.class, classLoader);

		logger.debug("Looking for file analysers from URLClassLoader.");
		// The iterator is driven by hand so that a failure in next() for one provider is caught
		// and recorded, and the loop moves on to the next provider.
		for (Iterator<itFileAnalyser> it = loader.iterator(); it.hasNext();) {
			try {
				itFileAnalyser analyser = it.next();
				addAnalyser(analyser);
			} catch (Exception | ServiceConfigurationError e) {
				initializationErrors.add(e);
			}
		}

		logger.debug("Got analyser for:");
		if (extensions.isEmpty()) {
			logger.debug("\tnone");
		} else {
			for (String extension : extensions.keySet()) {
				logger.debug("\t" + extension + " -> " + extensions.get(extension).getClass().getName());
			}
		}
	}

	private void addAnalyser(itFileAnalyser analyser) {
		logger.debug("\tFound " + analyser.getClass().getName());
		// The data type provider is registered before the extensions are read, and
		// areFilesPlayable is queried in between, so each analyser is configured before it is
		// used.
		analyser.registerDataTypeProvider(MyApp.getInstance().mode.getDataTypeProvider());
		areSupportedFilesPlayable |= analyser.areFilesPlayable();
		analysers.add(analyser);
		retrieveExtensions(analyser);
	}

	public boolean areSupportedFilesPlayable() {
		if (extensions == null)
			init();
		return areSupportedFilesPlayable;
	}

	private itFileAnalyser getAnalyserForName(String className) {
			try {
				Class<?> analyserClass = Class.forName(className);
				Method method = analyserClass.getMethod("getAnalyser", (Class<?>[]) null);
				return (itFileAnalyser) method.invoke(null, (Object[]) null);
			} catch (ClassCastException ex) {
				logger.error(String.format("Could not found analyser \"%1$s\": %2$s%n", className, ex));
			} catch (Exception ex) {
				logger.error(String.format("Could not found analyser \"%1$s\": %2$s%n", className, ex), ex);
			}
		return null;
	}

	private void retrieveExtensions(itFileAnalyser analyser) {
		// Extensions are lowercased here and in getAnalyser alike, so the lookup ignores case.
		for (String extension : analyser.getExtentions()) {
			extensions.put(extension.toLowerCase(), analyser);
		}
	}

}
