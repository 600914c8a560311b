package com.dalrivo.melmera.GUI;

import com.dalrivo.melmera.Compute.MyApp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * Separator whose label is a button that shows or hides every component registered through add.
 */
public final class clCollapsibleSeparator extends clDefaultTextBarSepartor {

    /**
     * Insertion-ordered set, so adding the same component twice is ignored and add returns false.
     */
    protected final Set<JComponent> panel = new LinkedHashSet<>();
    protected JButton btnShow;
    protected boolean collapsed;

    /**
     * Add a collapsible panel. An expand/reduce button is shown on the
     * labelled separator (provided by ZTextBarSeparator)
     *
     * @param text Label show on the separator
     * @param panel Collapsible thing
     * @param defaultcollapsed initial collapsed state
     */
    public clCollapsibleSeparator(String text, JComponent panel, boolean defaultcollapsed) {
        this(text, defaultcollapsed);
        if (panel == null) {
            throw new NullPointerException("panel cannot be null");
        }
        add(panel);
    }

    /**
     * Build a collapsible setup without any panel attached
     *
     * @param text Label show on the separator
     * @param defaultcollapsed initial collapsed state
     */
    public clCollapsibleSeparator(String text, boolean defaultcollapsed) {
        super(new JButton(text));

        // The label field holds the JButton handed to super, which makes this cast hold.
        this.btnShow = (JButton) label;
        btnShow.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setCollapsed(!collapsed);
            }
        });

        this.btnShow.setBorderPainted(false);
        this.btnShow.setContentAreaFilled(false);
        // Sets the first icon. Components added later pick up this state in add.
        setCollapsed(defaultcollapsed);
    }

    /**
     * Trigger for expanded/collapsed state
     */
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;

        if (collapsed) {
            btnShow.setIcon(MyApp.getInstance().getIcon("expand.png"));
        } else {
            btnShow.setIcon(MyApp.getInstance().getIcon("reduce.png"));
        }

        // Every registered component follows the state. Components outside the set are left alone.
        panel.stream().forEach(c -> c.setVisible(!collapsed));
    }

    public boolean add(JComponent e) {
        // A newly added component takes the current state at once, so it matches the others.
        e.setVisible(!collapsed);
        return panel.add(e);
    }

    /**
     * A removed component keeps whatever visibility it had at removal.
     */
    public boolean remove(JComponent o) {
        return panel.remove(o);
    }

}
