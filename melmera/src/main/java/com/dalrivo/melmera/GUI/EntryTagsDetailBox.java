package com.dalrivo.melmera.GUI;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideSwingUtilities;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.SearchOptions;
import com.dalrivo.melmera.Compute.WeightedTagMap;
import com.dalrivo.melmera.Compute.clTag;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Display a list of tags for the entry, in 2 sections: (original) tags, and "similarity" tags, those which are similar to the original tags, though not necessarily mapped. (their "weight"
 * value indicates something). We can set the 'in query' flag if we're searching for them.
 */
public class EntryTagsDetailBox extends StandardDialog {
  private final NumberFormat percentFormat;
  private JList list;
  private SwingWorker<WeightedTagMap, WeightedTagMap> worker = null;
  private static final Logger logger = Logger.getLogger(EntryTagsDetailBox.class);
  JButton btnClose = null;

  private EntryTagsDetailBox(Component owner) {
    // The dialog is non-modal, and only a Frame owner is kept; any other owner becomes null.
    super(owner instanceof Frame ? (Frame) owner : null, false);
    percentFormat = NumberFormat.getPercentInstance();
    percentFormat.setMaximumFractionDigits(0);

    // The position is clamped to the screen; a 1920x1080 screen and a 600x400 size give (660,
    // 340).
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    if (frameSize.height > dim.height) {
      frameSize.height = dim.height;
    }
    if (frameSize.width > dim.width) {
      frameSize.width = dim.width;
    }
    setLocation((dim.width - frameSize.width) / 2, (dim.height - frameSize.height) / 2);
  }

  @Override
  public JComponent createBannerPanel() {
    return null; // we dont need a banner
  }

  @SuppressWarnings("unchecked")
  @Override
  public JComponent createContentPanel() {
    list = new JList(new DefaultListModel());
    list.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Detail detail = (Detail) value;
        final StringBuilder formatted = new StringBuilder();
        if (detail != null) {
          formatted.append("<html>");
          // Derived tags (level above 1) show in italics and tags in the search show purple with
          // an arrow. Only level 0 shows no percentage; 0.874 prints as "87%" since no fraction
          // digits are kept.
          if (detail.tagdetail.level > 1) formatted.append("<i>");
          if (detail.inquery) formatted.append("<font color=purple>&#10140;&nbsp;");
          formatted.append(detail.tagdetail.tag.getLabel());
          if (detail.inquery) formatted.append("</font>");
          if (detail.tagdetail.level > 1) formatted.append("</i>");
          if (detail.tagdetail.level >= 1) formatted.append("&nbsp;<font size=\"-2\">(").append(percentFormat.format(detail.tagdetail.weight)).append(")</font>");
          formatted.append("</html>");
        }
        // The renderer receives the StringBuilder and displays its toString(), the html built
        // above.
        return super.getListCellRendererComponent(list, formatted, index, isSelected, cellHasFocus);
      }
    });
    JScrollPane scroll = new JScrollPane(list);
    scroll.setBorder(BorderFactory.createEmptyBorder(10, 5, 15, 5));
    return scroll;
  }

  @Override
  public ButtonPanel createButtonPanel() {
    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 6, 10));
    AbstractAction cancelAction = new AbstractAction(JideSwingUtilities.getCancelString(getLocale())) {
      private static final long serialVersionUID = 7131352846873132805L;

      @Override
      public void actionPerformed(ActionEvent e) {
        // cancel(true) interrupts the worker, doInBackground returns null on InterruptedException,
        // and done() ignores the cancelled worker.
        if (worker != null) worker.cancel(true);
        setDialogResult(RESULT_CANCELLED);
        setVisible(false);
      }
    };
    btnClose = new JButton(cancelAction);
    btnClose.setName("CANCEL");
    buttonPanel.addButton(btnClose, ButtonPanel.CANCEL_BUTTON);
    setDefaultCancelAction(cancelAction);
    // The same action serves as both default and cancel, so Enter and Escape both close the box.
    setDefaultAction(cancelAction);
    getRootPane().setDefaultButton(btnClose);
    return buttonPanel;
  }

  /**
   * Do Long(er) operation to get derivative tags in background, refreshing GUI in process
   *
   * @param entryTags
   * @param searchOptions
   */
  @SuppressWarnings("unchecked")
  protected void populate(final List<clTag> entryTags, final SearchOptions searchOptions) {
    worker = new SwingWorker<WeightedTagMap, WeightedTagMap>() {
      // The search tags are read once, when the worker is created.
      final List<clTag> searchTags = searchOptions != null ? asList(searchOptions.getTags()) : Collections.emptyList();
      final List<clTag> searchTagsExt = searchOptions != null ? asList(searchOptions.getExtendedSearchTags()) : Collections.emptyList();

      @Override
      protected WeightedTagMap doInBackground() {
        // The parent weight comes from a preference whose default is "0.9f", which Float.valueOf
        // accepts with its trailing f. A non-numeric value fails the worker, and done() logs that
        // failure.
        final float pw = Float.valueOf(MyApp.getInstance().getPreference("tags.parentweight", "0.9f"));
        // go into background
        final WeightedTagMap tags = new WeightedTagMap();
        // put our actual tags, first
        entryTags.stream().forEach(t -> tags.put(t, 1.0f, 0));
        // get parents of our entry-tags
        entryTags.stream().forEach(t -> tags.addAllParents(t, pw, 0));
        // The same mutable map is published every time, so each chunk shows the latest state.
        publish(tags); // update GUI
        // get children of our entry-tags
        entryTags.stream().forEach(t -> tags.addAllChildren(t, pw, 0));
        publish(tags); // update GUI
        // get similars of all our clEntryTags
        for(clTag t : entryTags){
          try {
            // A database error skips that tag's similars and moves on to the next tag.
            tags.addAllSimilars(t, 1.0f, 0.0f, 0);
            publish(tags);
          } catch (SQLException ex) {
            ex.printStackTrace();
          }catch(InterruptedException e){
            return null;
          }
        }
        return tags;
      }

      @Override
      protected void process(List<WeightedTagMap> chunks) {
        // Messages received from the doInBackground() (when invoking the publish() method)
        final WeightedTagMap tags = chunks.get(chunks.size() - 1);
        // Chunks are coalesced; showing only the last one is enough since all refer to the same
        // map.
        displayTags(tags);
      }

      @Override
      protected void done() {
        if (isCancelled()) return; // the box is closed: nothing to show
        try {
          final WeightedTagMap tags = get();
          displayTags(tags);
        } catch (Exception e) {
          logger.error("While listing the tags of the entry", e);
        }
      }

      protected void displayTags(WeightedTagMap tags) {
        DefaultListModel model = (DefaultListModel) list.getModel();
        // The list is rebuilt from scratch on each update, so entries are never duplicated.
        model.clear();
        tags.streamDetails()
                .map(d -> new Detail(d))
                .map(detail -> {
                  // Mark tags which are included in the search
                  if (detail.tagdetail.level == 0 && searchTags.contains(detail.tagdetail.tag)) detail.inquery = true;
                  // Extended search tags are marked at any level, plain search tags only at level
                  // 0.
                  if (searchTagsExt.contains(detail.tagdetail.tag)) detail.inquery = true;
                  return detail;
                })
                .filter(d -> d.tagdetail.level <= 1 || d.tagdetail.weight >= 0.5f || d.inquery) // drop weak tags beyond level 1
                .sorted()
                .forEach(d -> model.addElement(d));
      }
    };
    worker.addPropertyChangeListener(this::workerPropertyChange);
    worker.execute();
  }

  /**
   * When background work is done, evt being then inner-worker's state
   *
   * @param event
   */
  public void workerPropertyChange(final PropertyChangeEvent event) {
    // When the worker finishes, the close button's text changes from Cancel to OK.
    if ("state".equals(event.getPropertyName()) && SwingWorker.StateValue.DONE == event.getNewValue()) btnClose.setText(JideSwingUtilities.getOKString(getLocale()));
  }

  /**
   * Show the window.
   *
   * @param entryTags list of tags for an entry, required, not null
   */
  public static void show(final Component parent, final List<clTag> entryTags, final SearchOptions searchOptions) {
    assert entryTags != null;
    // A parent without a window gives null, which takes the Dialog branch and leads to a null
    // owner.
    Window window = SwingUtilities.windowForComponent(parent);
    final EntryTagsDetailBox dialog;
    if (window instanceof Frame) {
      dialog = new EntryTagsDetailBox((Frame) window);
    } else {
      dialog = new EntryTagsDetailBox((Dialog) window);
    }
    // Because the box is non-modal, setVisible returns at once; the list then fills in while the
    // worker runs.
    dialog.pack();
    dialog.validate();
    dialog.setVisible(true);
    dialog.populate(entryTags, searchOptions);
  }

  private static List<clTag> asList(clTag[] tags) {
    if (tags == null || tags.length == 0) {
      return Collections.emptyList();
    }
    return Arrays.asList(tags);
  }

  /**
   * Wrapper class used so we can have a .toString() function put inside a JList when Jlist is rendered called using defaultListCellRenderer.
   */
  private static class Detail implements Comparable<Detail> {
    /**
     * The Comparable order defines the display order after filtering.
     */
    public final WeightedTagMap.TagDetail tagdetail;
    public boolean inquery = false;

    public Detail(WeightedTagMap.TagDetail tag) {
      assert tag != null;
      this.tagdetail = tag;
    }

    // Sort-order is:<br/>
    // * level=0
    // * level=1
    // * higher levels
    // * then by weight (descending)
    // * within same weight, sort by label (case-insensitive)
    @Override
    public int compareTo(Detail o) {
      // tags beyond level 1 sort last
      if (tagdetail.level <= 1 && o.tagdetail.level > 1) return -1;
      if (tagdetail.level > 1 && o.tagdetail.level <= 1) return 1;
      // if both are level 0 or 1, sort by level
      if (tagdetail.level <= 1 && o.tagdetail.level <= 1) {
        // Levels 0 and 1 come first, level 0 before level 1; deeper levels are ordered by weight
        // alone.
        int cmp = Integer.compare(tagdetail.level, o.tagdetail.level);
        if (cmp != 0) return cmp;
      }
      // then by weight
      int cmp = Float.compare(tagdetail.weight, o.tagdetail.weight);
      // Weight is descending, so 0.9 is listed before 0.5.
      if (cmp != 0) return cmp * -1;
      // if same level AND same weight, sort by label
      cmp = tagdetail.tag.getLabel().compareToIgnoreCase(o.tagdetail.tag.getLabel());
      if (cmp != 0) return cmp;
      // finally, sort by ID
      cmp = Long.compare(tagdetail.tag.getId(), o.tagdetail.tag.getId());
      // The id is the final tie-break, so tags that share label and weight still get a stable
      // order.
      return cmp;
    }

    @Override
    public String toString() {
      if (!inquery) {
        // For example "Calm [1] 0.9000", with " -- x" appended when the tag is in the search.
        return String.format("%1$s [%2$d] %3$.4f", tagdetail.tag.getLabel(), tagdetail.level, tagdetail.weight);
      } else {
        return String.format("%1$s [%2$d] %3$.4f -- x", tagdetail.tag.getLabel(), tagdetail.level, tagdetail.weight);
      }
    }
  }
}
