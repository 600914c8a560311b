/*
 * Provides the audio file plugin: file info objects, playback objects and the list of supported
 * extensions. Class loading first tries to start JavaFX, which picks the player class, and then
 * reads the plugin name and version from a bundled properties resource. The player class lives in
 * shared static state. It is the JavaFX-backed player once JavaFX is running, and the non-JavaFX
 * player otherwise. Players are built by reflection from that class, and the extension list is
 * built once and cached.
 */
package com.dalrivo.melmera.audioanalyser;

import com.dalrivo.melmera.Compute.analyzers.DataTypeProvider;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;
import com.dalrivo.melmera.Compute.analyzers.itFileInfo;
import com.dalrivo.melmera.Compute.analyzers.itFilePlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.apache.log4j.Logger;

public class clAudioFileAnalyzer implements itFileAnalyser {
	
  	private static clAudioFileAnalyzer analyzer=null;
  	private static String[] extensions = null;
  	private static final Properties properties = new Properties();
  	private  DataTypeProvider dataTypeProvider = null;
  	protected final static String FILE_TYPE_NAME = "audio";
  	/** Has javafx been initialized? */
  	private static boolean javafxloaded = false;
  	/** Has javafx been initialized yes and failed? */
  	private static boolean javafxerror = false;
  	
  	private static final Object lock = new Object();
  	/**
  	 * Starts as the non-JavaFX player; initJavaFx replaces it with the JavaFX player once the
  	 * toolkit is confirmed running.
  	 */
  	private static Class<? extends AbstractAudioFilePlayer> filePlayerClass = AudioFilePlayerNoJavaFx.class;
  	/** Our logging facility */
	private final static Logger logger = Logger.getLogger(clAudioFileAnalyzer.class);
	
  	static {
  		// Runs before the properties are read, so the player class is already settled when the
  		// class finishes loading.
  		initJavaFx();
  		try {
  			logger.debug("loading plugin-preferences");
  			InputStream is = clAudioFileAnalyzer.class.getResourceAsStream("/audioplugin.properties");
  			// A missing resource leaves properties empty, so getName and getVersion fall back to
  			// their "??" defaults.
  			if (is!=null)
  				properties.load(is);
  			else
  				logger.error("Could not find \"audioplugin.properties\"");
  		} catch (Exception ex) {
  			logger.error("While loading plugin properties", ex);
  		}
  	}
  	
  	/**
  	 * Creates the instance on the first call and returns that same object on every later call.
  	 */
  	public static clAudioFileAnalyzer getInstance() {
  		if( analyzer == null)
  			analyzer = new clAudioFileAnalyzer();
  		return analyzer;
  	}
  	
  	

	@Override
	public int getPluginCategory() {
		return CATEGORY_AUDIO;
	}
	
	/**
	 * @return a flag that indicate if the plugin is correctly initialised and is corresponding to what the plugin promissed its user
	 */
	@Override
	public boolean isCorrecltyInitialized() {
		// Returns false in reduced playing mode, because the Error path sets both flags to true.
		return isJavaFxInitialized() && !isJavaFxError();
	}



	@Override
	public itFileInfo getFileInfo(File file) throws FileNotFoundException{
	  return new AudioFileInfo(file);
	}


	@Override
	public itFilePlayer getFilePlayer(File file) {
		if( filePlayerClass != null ) {
			try {
				// Requires the chosen player class to have a public constructor taking exactly one
				// File.
				Constructor<? extends AbstractAudioFilePlayer> c = filePlayerClass.getConstructor(File.class);
				return c.newInstance(file);
			} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException e) {
				logger.error("While instanciating a new audio fileplayer", e);
			} catch (IllegalArgumentException e) {
				logger.error("While instanciating a new audio fileplayer", e);
			} catch (InvocationTargetException e) {
				logger.error("While instanciating a new audio fileplayer", e);
			}
		}
		// Reached whenever construction by reflection throws; callers get null instead of an
		// exception.
		return null;	
	}


	@Override
	public String[] getExtentions() {
		// Built once and cached, so later changes to filePlayerClass do not change the returned
		// array.
		if( extensions == null ) {
			final AudioFileFormat.Type[] types = AudioSystem.getAudioFileTypes();
			// A set drops duplicate extensions, so the array's order is not fixed.
			final Set<String> list = Stream.of(types).map(t -> t.getExtension()).collect(Collectors.toSet());
			if( filePlayerClass != null ) {
				try {
					// getDeclaredMethod only finds a method declared on the player class itself,
					// not an inherited one. invoke(null) needs that method to be static.
					Method m = filePlayerClass.getDeclaredMethod("getSupportedTypes");
					@SuppressWarnings("unchecked")
					final List<String> exts = (List<String>)m.invoke(null);
					exts.stream().forEach(t -> list.add(t));
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException e) {
					logger.error("While instanciating a new audio fileplayer", e);
				} catch (IllegalArgumentException e) {
					logger.error("While instanciating a new audio fileplayer", e);
				} catch (ClassCastException e) {
					logger.error("While instanciating a new audio fileplayer", e);
				}catch (InvocationTargetException e) {
					logger.error("While instanciating a new audio fileplayer", e);
				}
			}
			// Added whatever AudioSystem or the player reported; the set ignores them if already
			// present.
			list.add("flac"); 
			list.add("mp3");
			list.add("ogg");
			extensions = list.toArray(new String[0]);			
		}
		return extensions;
	}


	@Override
	public String getFileTypeName() {
		return clAudioFileAnalyzer.FILE_TYPE_NAME;
	}

	@Override
	public boolean areFilesPlayable() {
		return true;
	}

	@Override
	public String getName() {
		return properties.getProperty("plugin.name", "??(Audio plugin)");
	}

	@Override
	public String getVersion() {
		return properties.getProperty("plugin.version", "??");
	}

	@Override
	public void registerDataTypeProvider(DataTypeProvider provider) {
		this.dataTypeProvider = provider;
	}
	
  	static final void initJavaFx() {
  		try {
  			logger.debug("Checking JavaFx");
  			// Platform.runLater throws IllegalStateException when the JavaFX toolkit has not been
  			// started, which sends control to the next catch.
  			Platform.runLater(()->{});
  			synchronized(lock) {
  				javafxloaded = true;
  				filePlayerClass = AudioFilePlayerJavaFx.class;
  			}
  			logger.debug("Check JavaFx ok");
  		} catch( Exception e ) {
  			logger.debug("Check JavaFx fail");
  			final CountDownLatch latch = new CountDownLatch(1);      
  			logger.debug("Initializing JavaFx");
  			// Creating a JFXPanel starts the JavaFX toolkit as a side effect.
  			new JFXPanel();
  			logger.debug("Initializion JavaFx done");
  			// The latch is counted down before await, so the await below returns without blocking.
  			latch.countDown();
  			synchronized(lock) {
	  			try {
	  				logger.debug("Waiting for JavaFx Initializion");
					latch.await();
					logger.debug("JavaFx Initializion ready");
					javafxloaded = true;
					filePlayerClass = AudioFilePlayerJavaFx.class;
				} catch (InterruptedException ex) {
					logger.error("While initializing JavaFx", ex);
					javafxloaded = false;
				}
  			}
  		} catch( Error err) {
  			logger.error("Critical error while initializing JavaFx", err);
  			logger.info("Switching to reduced playing mode");
  			javafxloaded = true;
  			javafxerror = true;
  			filePlayerClass = AudioFilePlayerNoJavaFx.class;
  		}
  	}
  	
 	/**
 	 * Reads under the same lock that initJavaFx uses when it sets the flag.
 	 */
 	static final boolean isJavaFxInitialized() {
 		synchronized(lock) {
 			return javafxloaded;
 		}
 	}
  	
  	static final boolean isJavaFxError() {
 		synchronized(lock) {
 			return javafxerror;
 		}
  	}

}
