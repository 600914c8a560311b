/*
 * Loads, saves and builds the sample list table's column layout as XML through a lazily created
 * XStream instance. readTableLayout prefers the file at the layout path and falls back to a
 * resource supplied by the application, then writes that fallback to disk so later reads find the
 * file. buildLayout captures the current columns of a model, and writeTableLayout serializes them.
 * A custom converter stores each column definition as its field name plus, for tag fields, a tag
 * id, and rebuilds the definition on read.
 */
package com.dalrivo.melmera.GUI.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.dalrivo.utils.xstream.ZXMLSerializer;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.clListTable.ColumnDefinition;
import com.dalrivo.melmera.GUI.clListTable.ColumnInfo;
import com.dalrivo.melmera.GUI.clListTable.SampleListModel;
import com.dalrivo.melmera.GUI.clListTable.SampleListTableColumn;
import com.dalrivo.melmera.GUI.clListTable.TagDataField;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import org.apache.log4j.Logger;

public class SampleListTableHelper {
	public static final String DEFAULT="default";

	public static final String LAYOUT_FILE_EXTENSION=".layout";

	private static final Logger logger = Logger.getLogger(SampleListTableHelper.class);

	private SampleListTableHelper() {}

	public static class ColumnLayout {
		public final ColumnDefinition definition;
		public final ColumnInfo info;
		public ColumnLayout(ColumnDefinition definition, ColumnInfo info) {
			this.definition=definition;
			this.info=info;
		}
	};
	public static class TableLayout extends HashSet<ColumnLayout> {}

	/**
	 * Returns null when no stream can be opened or the decoder reports the file missing; XStream
	 * parse errors are rethrown wrapped in an IOException.
	 */
	public static TableLayout readTableLayout() throws IOException {
		if(xstream==null) initXStream();
		Path path = getLayoutPath(DEFAULT);

		InputStream stream;
		if(Files.exists(path))  {
			stream = Files.newInputStream(path);
			if(stream==null) { 
				logger.warn("Could not build a a valid stream on "+path.toString());
				return null;
			}
		} else {
			stream = MyApp.getInstance().getApplicationRessource(DEFAULT+LAYOUT_FILE_EXTENSION);
			if(stream==null) {
				logger.warn("Could not find a valid columns' layout within the jar");
				return null;
			}
		}

		TableLayout layout;
		try {
			layout = (TableLayout) ZXMLSerializer.decodeFromXMLFile(xstream, stream);
		} catch (FileNotFoundException e) {
			return null;
		} catch (XStreamException e) {
			throw (new IOException(e));
		}
		// Entries whose converter returned null, from a missing or unresolvable field name, are
		// dropped here so callers can use definition without a null check.
		layout.removeIf(c->c.definition==null);

		// Only a layout read from the application resource is copied to disk; a failed write is
		// logged and the layout is still returned.
		if(!Files.exists(path))
			try {writeTableLayout(layout);} catch(IOException ex) { logger.error("Could not save to disk the Columns' layout read from the jar",ex); };

		return layout;
	}

	/**
	 * For the label "default" this resolves "default.layout" through the application path.
	 */
	public static Path getLayoutPath(String label) throws IllegalArgumentException {
		return MyApp.getInstance().getApplicationPath(new String[]{label+LAYOUT_FILE_EXTENSION});
	}

	public static void writeTableLayout(SampleListModel model) throws IOException {
		if(xstream==null) initXStream();
		writeTableLayout(buildLayout(model));		
	}

	public static void writeTableLayout(TableLayout layout) throws IOException {
		if(xstream==null) initXStream();
		Path path = getLayoutPath(DEFAULT);
		ZXMLSerializer.encodeToXMLFile(xstream, layout, path);
	}
	public static TableLayout buildLayout(SampleListModel model) {
		TableLayout layout = new TableLayout();
		// Columns whose definition has no table column are left out; being a HashSet, the layout
		// keeps no insertion order.
		for(int i=0;i<model.getColumnCount();i++) {
			ColumnDefinition definition = model.getColumnDefinition(i);
			SampleListTableColumn col = definition.getTableColumn();
			if(col!=null) layout.add(new ColumnLayout(definition, col.getColumnInfo()));
		}

		return layout;
	}

	/**
	 * Each public entry point builds this on first use, so the converters below are registered
	 * before any read or write.
	 */
	private static XStream xstream=null;
	private static void initXStream() {
		xstream = new XStream();
		// Default security plus a wildcard allowance limits deserialization to types under the
		// com.dalrivo package tree.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypesByWildcard(new String[] { "com.dalrivo.**" });
		// Binding the collection converter to TableLayout writes the set as plain child elements
		// and reads them back into a TableLayout rather than another set type.
		xstream.registerConverter(new CollectionConverter(xstream.getMapper(), TableLayout.class));
		xstream.alias("layout", TableLayout.class);
		xstream.alias("column", ColumnLayout.class);		
		xstream.registerConverter(new ColumnDescriptionConverter());
	}

	public static class ColumnDescriptionConverter implements Converter {
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			return ColumnDefinition.class.isAssignableFrom(type);
		}
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			ColumnDefinition entry = (ColumnDefinition) source;

			writer.startNode("field");
			// The tag id is written only for tag fields, so such a column can be rebuilt even when
			// the mode does not know its field name.
			writer.setValue(entry.getDataField().getName());
			writer.endNode();
			if(entry.getDataField() instanceof TagDataField) {
				TagDataField tdf = (TagDataField) entry.getDataField();
				writer.startNode("tagId");
				writer.setValue(Long.toString(tdf.getTagId()));
				writer.endNode();	
			}
		}

		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			String fieldname = null;
			Long tagId = null;
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				// "identifier" is read as an alternative name for the field element; other child
				// elements are skipped.
				if("field".equals(reader.getNodeName())||"identifier".equals(reader.getNodeName()))
					fieldname=reader.getValue();
				else if("tagId".equals(reader.getNodeName())) {
					String value = reader.getValue();
					try {
						tagId = Long.parseLong(value);
					} catch(NumberFormatException ex) {
						// An unparsable tag id is logged and left null, which matters only if the
						// field name is unknown.
						logger.warn("Invalid tag column id \""+value+"\"");
					}
				}
				reader.moveUp();
			}
			if(fieldname==null) {
				logger.warn("Invalid colum layout: no fieldname provided");
				return null;
			}
			// Example: an unknown name "Color" with tag id 12 becomes a TagDataField(12, "Color");
			// without a tag id the method returns null.
			DataField dataField = MyApp.getInstance().mode.getField(fieldname);
			if(dataField==null) {
				if(tagId==null) {
					logger.warn("Invalid colum layout: unknown fieldname \""+fieldname+"\" and non tagId provided");
					return null;
				}
				dataField = new TagDataField(tagId,fieldname);
			}
			return new ColumnDefinition(dataField);
		}
	}
}
