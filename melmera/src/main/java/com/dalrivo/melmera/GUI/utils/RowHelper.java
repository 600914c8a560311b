package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.swing.ZIconButton;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.EntryPanelRow;
import com.dalrivo.melmera.GUI.LabelledItem;
import com.dalrivo.melmera.GUI.clDefaultTextBarSepartor;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lays out entry rows on a panel with MigLayout constraint strings, one line per row, and can
 * remove deletable rows again.
 */
public class RowHelper {

	/**
	 * The components added for one row, kept with the row so its delete button removes exactly
	 * those.
	 */
	private static class RowElements<V extends itMelmeraRenderer> extends HashSet<JComponent> {
		public final EntryPanelRow<V> row;
		public RowElements(EntryPanelRow<V> pRow) {
			row = pRow;
		}
	
	}

	public static <V extends itMelmeraRenderer> void layoutRows(JPanel panel, 
			List<EntryPanelRow<V>> rows, StringBuilder rowConstraints, List<LabelledItem<V>> renderers) {
		layoutRows(panel,rows,rowConstraints,renderers,null);
	}

	/**
	 * Adds each row's components to the panel and its items to renderers, in row order. A null
	 * rowConstraints writes no row constraints; a null onDelete is skipped.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <V extends itMelmeraRenderer> void layoutRows(JPanel panel, 
			List<EntryPanelRow<V>> rows, StringBuilder rowConstraints, 
			List<LabelledItem<V>> renderers, Consumer<EntryPanelRow<V>> onDelete) {
		
		assert panel!=null;
		assert rows!=null;
		assert renderers!=null;
		

		for (EntryPanelRow<V> iRow : rows) {
			RowElements rowElements = new RowElements(iRow);
			List<? extends LabelledItem> left = iRow.getLeftElements();
			List<? extends LabelledItem> right = iRow.getRightElements();
			if(!left.isEmpty() || !right.isEmpty()) {
				if (iRow.getTitle() != null) {
					if (rowConstraints != null) {
						// A titled row gets a gap of 10 above and below its separator line, which
						// spans both columns.
						rowConstraints.append("10 [] 10");			
					}
					clDefaultTextBarSepartor lastHeader = new clDefaultTextBarSepartor(MyApp.getInstance().getLabel(iRow.getTitle()));
					final String mig_lay = "newline, span 2, shrink 0, growy 0, growx 100, gapleft 0";			
					panel.add(lastHeader, mig_lay);
					rowElements.add(lastHeader);
				}

				// Only rows with items get constraints. Each has a minimum and preferred height of
				// 30, followed by the row's own constraints.
				if (rowConstraints != null) {
					final StringJoiner rc = new StringJoiner(",");
					rc.add("30:30");
					if (iRow.getRowConstraints() != null)
						rc.add(iRow.getRowConstraints());

					rowConstraints.append("[").append(rc.toString()).append("]");			
				}
			}

			// the first left element's label is the row title, it is placed apart
			int[] count = {1};
			// An array so the lambdas below can add to it. Example: left A, then B labelled, C
			// unlabelled; right D labelled: 1 + 2 + 1 + 2 = 6, so A gets "split 6" and shares its
			// cell with the five cells after it.
			if(left.isEmpty()) count[0]=0;
			left.stream().skip(1).filter(Objects::nonNull).forEach(x->{
					if(x.getLabel()!=null) count[0]++; //needed grid column for label
					count[0]++; //needed grid column for labelled component
			});
			right.stream().filter(Objects::nonNull).forEach(x->{
				if(x.getLabel()!=null) count[0]++; //needed grid column for label
				count[0]++; //needed grid column for labelled component
			});

			if(!left.isEmpty()) {
				JLabel title = left.get(0).getLabel();
				if(title==null) title=new JLabel("");

				// The title, or an empty label, takes its own cell at the start of a new line.
				panel.add(title,"newline");
				rowElements.add(title);

				for(int el=0;el<left.size();el++) {
					StringJoiner c;
					c = new StringJoiner(",");
					LabelledItem<V> info = left.get(el);
					if (info==null) continue;

					if(el>0) {
						if(info.getLabel()!=null) {
							JLabel lab = info.getLabel();
							panel.add(lab,"gapleft 10px, growx 0");
							rowElements.add(lab);
						}
					}

					if(el==0) c.add("split "+count[0]);

					if (info.getLayoutConstraints() != null)
						c.add(info.getLayoutConstraints());
					// Items without their own growx keep their preferred width. The last one
					// pushes everything after it to the right.
					if (info.getLayoutConstraints() == null || !info.getLayoutConstraints().contains("growx")) {
						c.add("growx 0");
						if(el==left.size()-1) c.add("gapright push");
					}
					JComponent cmp = info.asJComponent();
					panel.add(cmp, c.toString());
					rowElements.add(cmp);
					renderers.add(info);
				}
			}

			for(int el=0;el<right.size();el++) {
				StringJoiner c = new StringJoiner(",");

				LabelledItem<V> info = right.get(el);
				if (info==null) continue;

				if(el==0) {
					// With no left items, a label starts the new line. The first right item's cell
					// is then split count ways and pushed right.
					if(left.isEmpty()) {
						JLabel lab =  new JLabel("xx");
						panel.add(lab,"newline");
						rowElements.add(lab);
						
						c.add("split "+count[0]);
						c.add("gap push");
					}
					if(info.getLabel()!=null) {
						JLabel lab =  info.getLabel();
						panel.add(lab,c.toString());
						rowElements.add(lab);
						// Once the label has taken the split, the component itself gets fresh
						// constraints.
						c= new StringJoiner(",");
					}

				}
				if(el>0) {
					if(info.getLabel()!=null) {
						JLabel lab =  info.getLabel();
						panel.add(lab,"gapleft 10px, growx 0");
						rowElements.add(lab);
					}

				}
				if (info.getLayoutConstraints() != null)
					c.add(info.getLayoutConstraints());
				if (info.getLayoutConstraints() == null || !info.getLayoutConstraints().contains("grow"))
					c.add("growx 0");
				JComponent cmp = info.asJComponent();
				panel.add(cmp,c.toString());
				rowElements.add(cmp);
				
				renderers.add(info);
			}

			if (iRow.isDeletable()) {
				// The button joins rowElements after this action is built. The set is read only on
				// click, so the button removes itself too.
				JButton btnDeleteRow = new ZIconButton(new AbstractAction("", MyApp.getInstance().getIcon("delrow.png")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						removeRows(panel, rowElements, renderers);
						if(onDelete!=null) onDelete.accept(iRow);
					}
				}, MyApp.getInstance().getLabel("btnSearchDeleteRow"));
				panel.add(btnDeleteRow);
				rowElements.add(btnDeleteRow);
			}
		}
	}
	
	/**
	 * Removes the row's components and takes its items out of renderers by equality. Then the
	 * panel is laid out again.
	 */
	private static <V extends itMelmeraRenderer> void removeRows(JPanel panel, @SuppressWarnings("rawtypes") RowElements rowElements, List<LabelledItem<V>> renderers) {
		assert panel!=null;
		if(rowElements==null) return;

		@SuppressWarnings("unchecked")
		EntryPanelRow<V> row = rowElements.row;
		rowElements.stream().forEach(cmp->panel.remove((JComponent)cmp));
		if(renderers!=null) 
			Stream.concat(row.getLeftElements().stream(), row.getRightElements().stream()).forEach(element->
				renderers.remove(element));
		
		panel.revalidate();
		panel.validate();

	}

	public static <V extends itMelmeraRenderer> List<EntryPanelRow<V>> readLayout() {
		return null;
	}

	public static <V extends itMelmeraRenderer> void saveLayout(List<EntryPanelRow<V>> rows) {
	}

}
