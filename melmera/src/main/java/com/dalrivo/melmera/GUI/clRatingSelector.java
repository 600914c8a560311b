package com.dalrivo.melmera.GUI;

import com.dalrivo.swing.ZIconButton;
import com.dalrivo.melmera.Compute.ColumnField;
import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.Compute.clArchiveEntry;
import com.dalrivo.melmera.Compute.enRating;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A 5 stars rating selector that can edit a rating data field
 */
public class clRatingSelector extends JPanel implements itMelmeraEditor<enRating>, itMelmeraRenderer<enRating> {
    /**
     * The dark star to show when a rating is OK
     */
    public static final ImageIcon icoOk = MyApp.getInstance().getIcon("ratingok.png");
    /**
     * The white star to show when a rating is not OK
     */
    public static final ImageIcon icoNOk = MyApp.getInstance().getIcon("ratingnok.png");
    /**
     * The grey star to show when the rating is unknown
     */
    public static final ImageIcon icoUnk = MyApp.getInstance().getIcon("ratingunk.png");
    /**
     * The dimension given to the buttons used for showing the rating stars
     */
    public static final Dimension btndimension = new Dimension(icoOk.getIconWidth(), icoOk.getIconHeight());
    /**
     * The current value of the rating
     */
    private enRating rating = enRating.UR;
    /**
     * The 1st star
     */
    private JButton lab1;
    /**
     * The 2nd star
     */
    private JButton lab2;
    /**
     * The 3rd star
     */
    private JButton lab3;
    /**
     * The 4th star
     */
    private JButton lab4;
    /**
     * The 5th star
     */
    private JButton lab5;
    /**
     * A cross to allow setting to unknown
     */
    private JButton labUR;
    /**
     * The data field to which this editor/renderer applies
     */
    private DataField dataField = ColumnField.RATING;
    /**
     * The value builder used to compute the value from the samples
     */
    private final ValueBuilder<enRating> valueBuilder = new AllSameValueBuilder<enRating>();

    /**
     * Builds a rating selector object
     */
    public clRatingSelector() {
        this(false);
    }

    /**
     * Builds a rating selector object
     *
     * @param withURcommand true if a cross button allowing to reset the rating to unknown must also be added
     */
    public clRatingSelector(boolean withURcommand) {
        super();
        BoxLayout layout = new BoxLayout(this, BoxLayout.LINE_AXIS);
        setLayout(layout);
        setAlignmentY(Component.CENTER_ALIGNMENT);
        lab1 = new RatingButton(enRating.R1.name());
        lab2 = new RatingButton(enRating.R2.name());
        lab3 = new RatingButton(enRating.R3.name());
        lab4 = new RatingButton(enRating.R4.name());
        lab5 = new RatingButton(enRating.R5.name());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        if (withURcommand) {
            // The cross has no text, only an icon. Its clicks go through the same actionPerformed
            // as the stars.
            labUR = new ZIconButton(new AbstractAction("", MyApp.getInstance().getIcon("delete.png")) {
                public void actionPerformed(ActionEvent e) {
                    clRatingSelector.this.actionPerformed(e);
                }
            });
            // The UR command makes a click on the cross reset the rating to unknown.
            labUR.setActionCommand(enRating.UR.name());
        }
        setOpaque(false);
        // The order of these calls sets the layout: stars 1 to 5 from left to right, then the
        // optional cross.
        add(lab1);
        add(lab2);
        add(lab3);
        add(lab4);
        add(lab5);
        if (withURcommand)
            add(labUR);
    }

    /**
     * @param rating the value to set
     * @see itMelmeraEditor#setValue(Object)
     */
    public void setValue(enRating rating) {
        _setValue(rating);
    }

    /**
     * Set all the values. Used by {@link #setValue(enRating)}
     *
     * @param rating the value of the fields.
     */
    private void _setValue(enRating rating) {
        // A null rating is stored as UR, so getValue never returns null.
        this.rating = rating != null ? rating : enRating.UR;
        refresh();
    }

    /**
     * @return the currently edited value
     */
    public enRating getValue() {
        return rating;
    }

    /**
     * Called when one of the buttons is pressed. sets the rating value to the one of the pressed button, refreshes the stars,
     * and fires events for listeners
     *
     * @param e the action event of the pressed button
     */
    public void actionPerformed(ActionEvent e) {
        enRating oldrating = rating;
        // The action command must be the name of an enRating constant. Each star carries R1..R5
        // and the cross carries UR; any other name makes valueOf throw.
        rating = enRating.valueOf(e.getActionCommand());
        refresh();
        // JComponent sends no property change when the old and new ratings are equal, for example
        // when the same star is clicked twice.
        firePropertyChange("value", oldrating, rating);
        // Action listeners are called even when the rating did not change.
        fireActionPerformed(e);
    }

    /**
     * Refresh the stars so that they show the current rating value
     */
    private void refresh() {
        // Unknown greys out all five stars. Rated values darken stars 1..n and whiten the rest;
        // R3, for example, gives three dark stars and two white ones.
        if (rating == enRating.UR) {
            lab1.setIcon(icoUnk);
            lab2.setIcon(icoUnk);
            lab3.setIcon(icoUnk);
            lab4.setIcon(icoUnk);
            lab5.setIcon(icoUnk);
        }
        else {
            // Any known rating is at least R1, so the first star is always dark here.
            lab1.setIcon(icoOk);
            if (rating == enRating.R5)
                lab5.setIcon(icoOk);
            else lab5.setIcon(icoNOk);
            // These tests depend on enRating declaring R2, R3, R4 and R5 in ascending order,
            // because compareTo uses declaration order.
            if (rating.compareTo(enRating.R4) >= 0)
                lab4.setIcon(icoOk);
            else lab4.setIcon(icoNOk);
            if (rating.compareTo(enRating.R3) >= 0)
                lab3.setIcon(icoOk);
            else lab3.setIcon(icoNOk);
            if (rating.compareTo(enRating.R2) >= 0)
                lab2.setIcon(icoOk);
            else lab2.setIcon(icoNOk);
        }
    }

    /**
     * Enables or disables all the star buttons and the cross button
     *
     * @param enabled true to enable the buttons
     * @see javax.swing.JComponent#setEnabled
     */
    public void setEnabled(boolean enabled) {
        // Only the buttons are switched; the panel's own enabled flag is left unchanged.
        lab1.setEnabled(enabled);
        lab2.setEnabled(enabled);
        lab3.setEnabled(enabled);
        lab4.setEnabled(enabled);
        lab5.setEnabled(enabled);
        if (labUR != null)
            labUR.setEnabled(enabled);
    }

    /**
     * Adds a new ActionListener
     *
     * @param l the new ActionListener
     */
    public void addActionListener(ActionListener l) {
        // This uses JComponent's shared listenerList, keyed by listener class.
        listenerList.add(ActionListener.class, l);
    }

    /**
     * Removes an ActionListener
     *
     * @param l the ActionListener to remove
     */
    public void removeActionListener(ActionListener l) {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Gets all the registered ActionListeners
     *
     * @return all the registered ActionListeners
     */
    public ActionListener[] getActionListeners() {
        return listenerList.getListeners(ActionListener.class);
    }

    /**
     * Fires an ActionEvent to all the registered ActionListeners
     *
     * @param event the event to fire
     */
    protected void fireActionPerformed(ActionEvent event) {
        Object[] listeners = listenerList.getListenerList();
        ActionEvent e = null;

        // The listener array holds (class, listener) pairs, so it is walked two at a time from the
        // end. The last-added listener is called first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                // One event is built lazily and shared by every ActionListener. Its source is this
                // selector, not the button that was clicked.
                if (e == null) {
                    String actionCommand = event.getActionCommand();
                    // A missing command falls back to the name of the rating just set.
                    if (actionCommand == null)
                        actionCommand = rating.name();
                    e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand, event.getWhen(), event.
                            getModifiers());
                }
                ((ActionListener) listeners[i + 1]).actionPerformed(e);
            }
        }
    }

    /**
     * Builds a button used for rating purposes, with the appropriate action listener and command
     */
    private class RatingButton extends JButton {
        public RatingButton(String actionId) {
            // Every star starts grey until the first refresh.
            super(icoUnk);
            if (actionId == null)
                throw new NullPointerException();
            setActionCommand(actionId);
            setFocusable(false);        //XXX can't associate keyboard keys to buttons
            setFocusPainted(false);
            setBorderPainted(false);
            setContentAreaFilled(false);
            addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    clRatingSelector.this.actionPerformed(e);
                }
            });
        }

        /**
         * The size is fixed to the icon size so that BoxLayout neither stretches nor squeezes the
         * stars.
         */
        @Override
        public Dimension getMinimumSize() {
            return btndimension;
        }

        @Override
        public Dimension getPreferredSize() {
            return btndimension;
        }

        @Override
        public Dimension getMaximumSize() {
            return btndimension;
        }
    }

    @Override
    public void setDataField(DataField field) {
        // The assertion only runs when assertions are enabled; otherwise a null field is accepted.
        assert field != null;
        dataField = field;
    }

    @Override
    public DataField getDataField() {
        return dataField;
    }

    @Override
    public void setSamples(List<clArchiveEntry> samples) {
        setValues(valueBuilder.buildValue(dataField, samples));
        setEnabled(((samples == null) || (samples.isEmpty())));
    }

    /**
     * Builds a 5-stars selector that has a cross for setting the rating to unknown
     */
    public static class clNullableRatingSelector extends clRatingSelector {
        /**
         * This is the same selector with the cross button added for resetting the rating to
         * unknown.
         */
        public clNullableRatingSelector() {
            super(true);
        }
    }

}
