/*
 * Saves and loads SearchOptions as XML files with a ".search" extension under the application data
 * path, through one XStream instance that is configured on first use and then shared. The public
 * readCriteria overloads turn a name into a path with getOptionsPath and end in the private
 * readCriteria(Path, SearchOptions), which either decodes into a new instance or fills the one
 * given; writeCriteria encodes the other way. The nested converters store tags and archive entries
 * as database ids, relations as "related" and "type" child nodes, and extra options as attributes
 * plus a value. A tag id with no database row surfaces to callers as ElementNotFoundException.
 * listAvailableOptions loads every file in the directory that decodes and logs the ones that do
 * not.
 */
package com.dalrivo.melmera.GUI.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.dalrivo.utils.xstream.ZXMLSerializer;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.ElementNotFoundException;
import com.dalrivo.melmera.Compute.ExtraSearchOption;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.Relation;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.clEntryEntry;
import com.dalrivo.melmera.Compute.clTag;
import com.dalrivo.melmera.Compute.dataComparator.SearchCriteria;
import com.dalrivo.melmera.Compute.enTagsCombinaison;
import com.dalrivo.melmera.GUI.DataFieldFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryIteratorException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class SearchOptionsHelper {
	public static final String DEFAULT = "last";
	/**
	 * Added to every name in getOptionsPath, used as the glob in listAvailableOptions, and
	 * stripped back off file names there.
	 */
	private static final String SEARCH_FILE_EXTENSION = ".search";

	private static final String pathToOptions = "";

	/**
	 * Stays null until the first read or write calls initXStream; the compatibility decoder also
	 * uses its mapper.
	 */
	private static XStream xstream = null;

	private static final Logger logger =  Logger.getLogger(SearchOptionsHelper.class);

	private SearchOptionsHelper() {
	}

	/**
	 * Read Options from the file that should bear the name; create an instance
	 * of a compute.SearchOptions class
	 * 
	 * @param name
	 *            string corresponding to the options saved.
	 * @return options that are stored in the file
	 * @throws ElementNotFoundException 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public static SearchOptions readCriteria(String name) throws ElementNotFoundException, FileNotFoundException, IOException {
		// The name passed in, not anything stored in the file, becomes the options' name, and the
		// instance is marked unmodified so it matches disk.
		Path path = getOptionsPath(name);
		SearchOptions result = readCriteria(path);
		result.setModified(false);
		result.setName(name);
		return result;
	}

	/**
	 * Read an instance of options from the file whose name is the options' name
	 * 
	 * @param options has a non-null name attribute
	 * @return options updated in-depth.

	 * @throws ElementNotFoundException 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public static SearchOptions readCriteria(SearchOptions options) throws ElementNotFoundException, FileNotFoundException, IOException {
		// Both the instance and its name are required, because the name selects which file is
		// decoded into it.
		if(options==null) {
			throw new NullPointerException("options should be null");
		}
		if(options.getName()==null) {
			throw new NullPointerException("options' name should be null");
		}
		// The given instance is filled in place and also returned.
		return readCriteria(getOptionsPath(options.getName()),options);
	}
	
	private static SearchOptions readCriteria(Path path) throws ElementNotFoundException, FileNotFoundException, IOException {
		return readCriteria( path,null);
	}

	/**
	 * decode options from file <b>path</b>; insert in options <b>out</b>
	 * @param path source file
	 * @param out if not null, this instance is populated from file; if null, a new instance is returned
	 * @return new or popupated instance, non null
	 * @throws ElementNotFoundException 
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	private static SearchOptions readCriteria(Path path, SearchOptions out) throws ElementNotFoundException, FileNotFoundException, IOException {
		// Configured lazily so that converters and aliases exist before any decode.
		if (xstream == null) {
			initXStream();
		}
		SearchOptions o;
		try {
		if(out==null) {
			o = (SearchOptions) ZXMLSerializer.decodeFromXMLFile(xstream, path);
		} else {
			o = (SearchOptions) ZXMLSerializer.decodeFromXMLFile(xstream, path, out);
		}
		} catch (XStreamException e){
			// XStream reports converter failures wrapped in its own exception; when the cause is
			// ElementNotFoundException (thrown by TagConverter), it is rethrown as is so callers
			// such as listAvailableOptions can tell a missing archive element from an unreadable
			// file.
			if (e.getCause() instanceof ElementNotFoundException) {
				throw (ElementNotFoundException)e.getCause();
			}
			throw new IOException(e);
			
		}
		// remove extra search options which could not be decoded
		o.getExtraSearchOptions().removeIf(Objects::isNull);

		// The null entries removed above come from ExtraSearchOptionConverter, which returns null
		// for a field name unknown to the current mode.
		return o;
	}

	public static void writeCriteria(SearchOptions options) throws IOException {
		// Saves under the options' current name; a null name makes getOptionsPath throw
		// NullPointerException.
		writeCriteria(options, options.getName());
	}

	public static void writeCriteria(SearchOptions options, String name) throws IOException {
		if (xstream == null) {
			initXStream();
		}
		Path path = getOptionsPath(name);
		// The instance is renamed and marked unmodified before encoding so that it matches the
		// file written at path.
		options.setModified(false);
		options.setName(name);
		ZXMLSerializer.encodeToXMLFile(xstream, options, path);
	}

	/**
	 * read files stored in options folder matching the <abbr>search</abbr> extension from the application
	 * data directory.
	 * 
	 * @return a set of options instances corresponding to the saved searches.
	 *         If something about the criteria saved does not exist in the
	 *         current archive (<i>e.g.</i> a tag), the aforementioned options are
	 *         not loaded and a message is printed to the log.
	 *         If a search file cannot be read, it is discarded and a message is sent to logs.
	 */
	public static Set<SearchOptions> listAvailableOptions() {
		Set<SearchOptions> result = new HashSet<SearchOptions>();

		Path optionsdir = MyApp.getInstance()
				.getApplicationPath(pathToOptions);

		// Matches only names ending in ".search"; try-with-resources closes the directory stream
		// even when iteration fails.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(
				optionsdir, "*" + SEARCH_FILE_EXTENSION)) {
			for (Path filepath : directoryStream) {
				try {
					SearchOptions o = readCriteria(filepath);
					
					// The extension is cut at its last occurrence, e.g. "weekly.search" gives
					// "weekly" and "a.search.search" gives "a.search".
					String optionsname = filepath.getFileName().toString();
					optionsname = optionsname.substring(0,
							optionsname.lastIndexOf(SEARCH_FILE_EXTENSION));
					o.setName(optionsname);
					o.setModified(false);
					result.add(o);
				} catch (ElementNotFoundException elnf) {
					// A file that refers to a tag no longer in the archive is skipped rather than
					// failing the whole listing.
					logger.warn("Some criteria does not match current archive in Search description file \"" + filepath + "\" " +
							elnf.getMessage());
					continue;
				} catch (IOException e) {
					logger.warn("While reading Search description file \""+filepath+"\"",e);
					continue;
				}
			}
		} catch (IOException | DirectoryIteratorException ex) {
			logger.error("While reading " + optionsdir, ex);
		}
		return result;
	}

	/**
	 * convert <b>what</b> to a path
	 * 
	 * @param what
	 *            string which corresponds to a name
	 * @return Path to the input. Does not check the existence.
	 */
	public static Path getOptionsPath(String what) throws IllegalArgumentException {
		// Null is rejected explicitly; e.g. "weekly" resolves to "weekly.search" under the options
		// path.
		if (what == null) {
			throw new NullPointerException ("label cannot be null");	
		}
		return MyApp.getInstance().getApplicationPath(pathToOptions,
				what + SEARCH_FILE_EXTENSION);
	}

	private static void initXStream() {
		xstream = new XStream();
		// Default security allows only listed types, so the project's packages and File are
		// allowed explicitly or decoding them would be refused.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.dalrivo.**" });
		xstream.allowTypes(new Class[] { File.class });
		// The custom converters replace field-by-field reflection for these types, so the XML
		// holds ids and short values instead of whole object graphs.
		xstream.registerConverter(new TagConverter());

		xstream.registerConverter(new ArchiveEntryConverter());
		xstream.registerConverter(new FileConverter());
		xstream.registerConverter(new EntryEntryConverter());
		xstream.registerConverter(new ExtraSearchOptionConverter());
		xstream.registerConverter(new ExtraSearchOptionsConverter());

		// Aliases set element names: the root is "query", the extraSearchOptions field is written
		// as "options", and each entry is "option".
		xstream.alias("query", SearchOptions.class);
		xstream.aliasField("options", SearchOptions.class, "extraSearchOptions");
		xstream.alias("option", ExtraSearchOption.class);
		xstream.alias("tag", clTag.class);
		xstream.alias("combinaison", enTagsCombinaison.class);
		xstream.alias("folder", File.class);
		xstream.alias("relation", clEntryEntry.class);
	}

	/**
	 * Stores a tag as its numeric id; reading looks the id up in the database and throws
	 * ElementNotFoundException when no tag has it, and non-numeric text fails in Long.parseLong.
	 */
	private static class TagConverter implements SingleValueConverter {

		@Override
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			return clTag.class.isAssignableFrom(type);
		}

		@Override
		public String toString(Object obj) {
			return Long.toString(((clTag) obj).getId());
		}

		@Override
		public Object fromString(String str) {
			long id = Long.parseLong(str);
			clTag tag = clTag.readFromDb(id);
			if (tag == null)
				throw new ElementNotFoundException("No tag found for id " + id);
			return tag;
		}

	}

	/**
	 * Unlike TagConverter, it maps null to an empty string and back, and blank or non-numeric text
	 * gives null instead of an error.
	 */
	private static class ArchiveEntryConverter implements SingleValueConverter {

		@Override
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			return clArchiveEntry.class.isAssignableFrom(type);
		}

		@Override
		public String toString(Object obj) {
			if (obj == null)
				return "";
			return Long.toString(((clArchiveEntry) obj).getId());
		}

		@Override
		public Object fromString(String str) {
			if (str == null || "".equals(str.trim()))
				return null;
			long id;
			try {
				id = Long.parseLong(str);
			} catch (NumberFormatException e) {
				logger.error("While retrieving clArchiveEntry id in saved search",e);
				return null;
			}
			return clArchiveEntry.readFromDb(id);
		}
	}

	/**
	 * Relies on the inherited toString, so a file is written as its path text and read back with
	 * new File.
	 */
	public static class FileConverter extends AbstractSingleValueConverter {

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class clazz) {
			return File.class.isAssignableFrom(clazz);
		}

		@Override
		public Object fromString(String str) {
			File file = null;
			try {
				file = new File(str);
			} catch (Exception e) {
				logger.error("While converting xml back to file-type object",e);
			}
			return file;
		}

	}

	/**
	 * Writes a "related" node and then a "type" node, either of which may be empty; unmarshal
	 * reads them by position, so the two must stay in this order.
	 */
	public static class EntryEntryConverter implements Converter {

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return clEntryEntry.class.isAssignableFrom(type);
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			clEntryEntry o = (clEntryEntry) source;
			writer.startNode("related");
			clArchiveEntry related = o.getRelated();
			if (related != null)
				context.convertAnother(related);
			writer.endNode();
			writer.startNode("type");
			if (o.getType() != null)
				context.convertAnother(o.getType());
			writer.endNode();
		}

		@SuppressWarnings("rawtypes")
		@Override
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {
			// A blank relation is created here and filled from the two child nodes.
			clEntryEntry o = new clEntryEntry((List) null, null, null, 1, null);
			reader.moveDown();
			// The related entry goes through ArchiveEntryConverter, so an empty "related" node
			// yields null.
			clArchiveEntry related = (clArchiveEntry) context.convertAnother(o,
					clArchiveEntry.class);
			o.setRelated(related);
			reader.moveUp();
			reader.moveDown();
			String str = reader.getValue();
			// The type is matched by enum constant name; an unknown name is logged and leaves the
			// type unset.
			if (str != null && !"".equals(str)) {
				Relation.Type type;
				try {
					type = Relation.Type.valueOf(str);
					o.setType(type);
				} catch (IllegalArgumentException | SQLException ex) {
					logger.error("While reading EntryEntry from sarch Options",ex);
				}
			}
			reader.moveUp();

			return o;
		}

	}

	/**
	 * Writes the list items directly under the field node; each item's converter opens its own
	 * "option" element, and reading converts every child as an ExtraSearchOption.
	 */
	public static class ExtraSearchOptionsConverter implements Converter {
		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return SearchOptions.ExtraSearchOptions.class
					.isAssignableFrom(type);
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			SearchOptions.ExtraSearchOptions o = (SearchOptions.ExtraSearchOptions) source;
			o.stream().forEach(i -> {
				context.convertAnother(i);
			});
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {
			SearchOptions.ExtraSearchOptions o = new SearchOptions.ExtraSearchOptions();
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				ExtraSearchOption extra = (ExtraSearchOption) context.convertAnother(o,
						ExtraSearchOption.class);
				// A null result for an unknown field is still added here and removed later in
				// readCriteria.
				o.add(extra);
				reader.moveUp();
			}
			return o;
		}

	}

	/**
	 * Writes an "option" element with "fieldname" and optional "comparator" attributes holding the
	 * field name and comparator description, followed by the value.
	 */
	public static class ExtraSearchOptionConverter implements Converter {
		@Override
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			return ExtraSearchOption.class.isAssignableFrom(type);
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer,
				MarshallingContext context) {
			writer.startNode("option");
			ExtraSearchOption o = (ExtraSearchOption) source;
			writer.addAttribute("fieldname", o.getField().getName());
			SearchCriteria cpt = o.getDataComparator();
			if (cpt != null)
				writer.addAttribute("comparator", cpt.getDescription());
			if (o.getValue() != null) {
				context.convertAnother(o.getValue());
			}
			writer.endNode();

		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {

			// Files with no attributes on the option use the older layout of child nodes.
			if (reader.getAttributeCount() == 0) {
				// compatibility with old xml files for searches
				return unmarshalCompatibility(reader, context);
			}

			String fieldname = reader.getAttribute("fieldname");
			// The field is resolved by name in the current mode, and null is returned when the
			// mode has no such field.
			DataField<?> field = MyApp.getInstance().mode.getField(fieldname);
			if (field == null) {
				return null;
			}
			ExtraSearchOption o = new ExtraSearchOption(field);

			DataFieldFormat format = MyApp.getInstance().mode
					.getFieldFormat(field);
			// The comparator is found from the description written by marshal, so getDescription
			// and getComparator must agree for a round trip.
			SearchCriteria cpt = format.getComparator(reader
					.getAttribute("comparator"));
			o.setDataComparator(cpt);

			// The value is decoded as the field's own value class rather than a class named in the
			// file.
			Object value = context.convertAnother(o, field.getValueClass());
			o.setValue(value);
			return o;
		}

		/**
		 * Older layout: a first child with the field name, a second with the comparator
		 * description, and an optional third holding the value, whose "class" attribute is
		 * resolved through the shared mapper and falls back to Object when it cannot be resolved.
		 */
		public Object unmarshalCompatibility(HierarchicalStreamReader reader,
				UnmarshallingContext context) {

			reader.moveDown();
			String fieldname = reader.getValue();
			reader.moveUp();
			DataField<?> field = MyApp.getInstance().mode.getField(fieldname);
			if (field == null) {
				return null;
			}
			ExtraSearchOption o = new ExtraSearchOption(field);

			DataFieldFormat format = MyApp.getInstance().mode
					.getFieldFormat(field);

			reader.moveDown();

			SearchCriteria cpt = format.getComparator(reader.getValue());
			reader.moveUp();
			o.setDataComparator(cpt);

			if (reader.hasMoreChildren()) {
				reader.moveDown();
				String className = reader.getAttribute("class");
				Class<?> valueClass = null;
				if (className != null) {
					try {
						valueClass = xstream.getMapper().realClass(className);
					} catch (XStreamException ex) {
						logger.error("While retrieving class for ExtraSearchOptions value",ex);
						valueClass = Object.class;
					}
				} else {
					logger.warn("Could not retrieve a class name for ExtraSearchOptions value");
				}
				Object value = context.convertAnother(o, valueClass);
				o.setValue(value);
				reader.moveUp();
			}
			return o;
		}

	}
}
