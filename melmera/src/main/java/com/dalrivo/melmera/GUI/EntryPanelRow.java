/*
 * Describes one panel row: a title, the labelled items on its left and right sides, layout
 * constraints for the row, and whether it is visible by default and can be removed. Values are
 * fixed by the constructor, and no setters exist.
 */
package com.dalrivo.melmera.GUI;

import java.util.Collections;
import java.util.List;

/**
 * Components for building simple panel rows
 *
 * @param <V>
 */
public class EntryPanelRow<V extends itMelmeraRenderer> {

    private final String title;
    private final List<LabelledItem<V>> left;       //on left side
    private final List<LabelledItem<V>> right;      //on right side
    private final String rowConstraints;

    /**
     * The constructor always overwrites this initial value.
     */
    private boolean defaultVisible = true;
    private final boolean deletable;


    public EntryPanelRow( String title,
            List<LabelledItem<V>> left,
            List<LabelledItem<V>> right,
            String rowConstraints,
            boolean defaultVisible,
            boolean deletable ) {
        this.title = title;
        // The lists are kept as given. Null is allowed and is read back as an empty list.
        this.left = left;
        this.right = right;
        this.rowConstraints = rowConstraints;
        this.defaultVisible = defaultVisible;
        this.deletable = deletable;
    }


    public String getTitle() {
        return title;
    }


    public String getRowConstraints() {
        return rowConstraints;
    }


    public List<LabelledItem<V>> getLeftElements() {
        // Null becomes an immutable empty list, so callers can iterate without a null check.
        return left != null ? left : Collections.emptyList();
    }


    public List<LabelledItem<V>> getRightElements() {
        return right != null ? right : Collections.emptyList();
    }


    public boolean isDefaultVisible() {
        return defaultVisible;
    }


    public boolean isDeletable() {
        return deletable;
    }

}
