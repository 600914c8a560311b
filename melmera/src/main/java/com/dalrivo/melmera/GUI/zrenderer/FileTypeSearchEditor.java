package com.dalrivo.melmera.GUI.zrenderer;

import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.analyzers.FileAnalyserProvider;
import com.dalrivo.melmera.Compute.analyzers.itFileAnalyser;

import java.awt.Component;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class FileTypeSearchEditor extends AbstractComboBoxZEditor<String>{

	/**
	 * Shared by every editor and by FileTypeFormat, these maps are built once on first use. Their
	 * insertion order is the order of the combo box.
	 */
	private static Map<String, String> criterias;
	private static Map<String, String> longlabels;
	public FileTypeSearchEditor() {
		super (new String[0]);
		if (criterias==null) {
			initTypesList();
		}
		setEditable(false);
		setRenderer(new BasicComboBoxRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel c = (JLabel) super
						.getListCellRendererComponent(list, value, index, isSelected,
								cellHasFocus);

				// The list shows long labels, while FileTypeFormat uses the short ones.
				c.setText(longlabels.getOrDefault(value, String.valueOf(value)));
				return c;
			}
		});
		setModel(new DefaultComboBoxModel<>(criterias.keySet().toArray(new String[0])));
	}

	@Override
	public void setValue(String value) {
		setSelectedItem(value);
	}

	private static void initTypesList() {
		// The order is: null for "any", all supported extensions, one entry per analyser, "" for
		// group only, then each single extension.
		criterias = new LinkedHashMap<>();
		longlabels = new LinkedHashMap<>();
		criterias.put(null, "--"); //item "any"
		longlabels.put(null, "--"); //item "any"
		
		String[] types = FileAnalyserProvider.getInstance().getExtensions();
		
		if (types!=null && types.length>0) {
			// Keys are extensions joined by ";", for example {"mp3","flac"} gives "mp3;flac".
			criterias.put(Stream.of(types).collect(Collectors.joining(";")), MyApp.getInstance().getLabel("labAddOptionAudioAllSupportedFiles"));
			longlabels.put(Stream.of(types).collect(Collectors.joining(";")), MyApp.getInstance().getLabel("labAddOptionAudioAllSupportedFiles"));
			itFileAnalyser[] analysers = FileAnalyserProvider.getInstance().getAnalysers();
			// With a single analyser its entry would repeat the "all supported" entry, so
			// per-analyser entries are added only when there are several.
			if (analysers.length>1) { //if there is more than one analyser to choose from:
				Stream.of(analysers).forEach(a ->{
					String[] exts = a.getExtentions();
					String es = Stream.of(exts).map(e -> "*." + e).collect(Collectors.joining(", "));
					String label = MyApp.getInstance().getFormattedLabel("labAddOptionAudioAllTypeFilesShort", a.getFileTypeName()!=null ? a.getFileTypeName() : es);
					String longlabel = MyApp.getInstance().getFormattedLabel("labAddOptionAudioAllTypeFiles", a.getFileTypeName()!=null ? a.getFileTypeName() : es, es);
					criterias.put(Stream.of(exts).collect(Collectors.joining(";")), label);
					longlabels.put(Stream.of(exts).collect(Collectors.joining(";")), longlabel);
				});
				
			}
			criterias.put("", MyApp.getInstance().getLabel("labSearchGroupOnly"));
			longlabels.put("", MyApp.getInstance().getLabel("labSearchGroupOnly"));
			for (String type : types) {
				String label = MyApp.getInstance().getFormattedLabel("labAddOptionAudioAllTypeFilesShort", type);
				String longlabel = MyApp.getInstance().getFormattedLabel("labAddOptionAudioAllTypeFiles", type, "*." + type);
				// An analyser with one extension has the same key as that extension. Putting it
				// again replaces the label but keeps the earlier position.
				criterias.put(type, label);
				longlabels.put(type, longlabel);
			}
		}	
	}
	
	public static class FileTypeFormat extends Format {
		private static FileTypeFormat instance = null;
		public static final FileTypeFormat getInstance() {
			if (instance==null) {
				instance = new FileTypeFormat();
			}
			return instance;
		}
		private FileTypeFormat () {
		}

		@Override
		public StringBuffer format(Object value, StringBuffer toAppendTo,
				FieldPosition pos) {
			if (criterias==null) {
				initTypesList();
			}
			return toAppendTo.append(criterias.getOrDefault(value, String.valueOf(value)));
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			if (criterias==null) {
				initTypesList();
			}
			if (source != null)
				pos.setIndex(source.length());
			// A matching short label gives its key. Any other text is returned unchanged as the
			// key.
			return criterias.entrySet().stream().filter(e -> Objects.equals(e.getValue(), source)).map((Map.Entry<String, String> e) -> e.getKey()).findAny().orElse(source);
		}
		
	};
}
