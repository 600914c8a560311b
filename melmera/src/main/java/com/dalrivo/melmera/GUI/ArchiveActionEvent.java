package com.dalrivo.melmera.GUI;

import java.awt.event.ActionEvent;

/**
 * Panel event carrying whether the user's choice should become the default.
 */
public class ArchiveActionEvent extends PanelActionEvent  {

    /**
     * Both constructors tag the event ARCHIVE with Behaviour.DO_NOTHING and pass makeDefault
     * through unchanged.
     */
    public ArchiveActionEvent(ActionEvent pSourceevent, boolean makeDefault) {
        super(PanelActionEvent.PanelEventType.ARCHIVE, pSourceevent, Behaviour.DO_NOTHING, makeDefault);
    }

    public ArchiveActionEvent(Object pSource, boolean makeDefault)  {
        super(PanelActionEvent.PanelEventType.ARCHIVE, pSource, 0, null, Behaviour.DO_NOTHING, makeDefault);
    }
}
