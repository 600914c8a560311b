package com.dalrivo.melmera.GUI;

import java.awt.event.ActionEvent;

/**
 * A callback event for cancelling that preconfigures the generic behaviour of {@link PanelActionEvent}.
 */
public class CancelActionEvent extends PanelActionEvent {

	public CancelActionEvent(ActionEvent pSourceevent) {
		super(PanelActionEvent.PanelEventType.CANCEL, pSourceevent, Behaviour.DO_NOTHING, null);
	}

	/**
	 * Use this when no ActionEvent is available; the numeric argument is fixed at 0.
	 */
	public CancelActionEvent(Object pSource) {
		super(PanelActionEvent.PanelEventType.CANCEL, pSource, 0, null, Behaviour.DO_NOTHING, null);
	}

}
