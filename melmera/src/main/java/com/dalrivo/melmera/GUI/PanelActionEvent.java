package com.dalrivo.melmera.GUI;

import java.awt.event.ActionEvent;

/**
 * An action a panel asks the application to do: its type, how to do it and what with.
 */
public class PanelActionEvent extends ActionEvent {

	/**
	 * What the panel asks for.
	 */
	public enum PanelEventType {
		SEARCH, CANCEL, ADD, ARCHIVE
	}

	private final PanelEventType type;
	private final Behaviour behaviour;
	/**
	 * Untyped; listeners cast it according to the type.
	 */
	private final Object instructions;

	/**
	 * Builds an event with the source, id and command of the given event.
	 */
	public PanelActionEvent(PanelEventType type, ActionEvent source, Behaviour behaviour, Object instructions) {
		// Keeps the original component as source, so listeners can tell which panel asked.
		this(type, source.getSource(), source.getID(), source.getActionCommand(), behaviour, instructions);
	}

	public PanelActionEvent(PanelEventType type, Object source, int id, String command, Behaviour behaviour,
			Object instructions) {
		super(source, id, command);
		this.type = type;
		this.behaviour = behaviour;
		this.instructions = instructions;
	}

	public PanelEventType getType() {
		return type;
	}

	public Behaviour getBehaviour() {
		return behaviour;
	}

	/**
	 * @return what the action applies to (search options, default values, a flag...)
	 */
	public Object getInstructions() {
		return instructions;
	}
}
