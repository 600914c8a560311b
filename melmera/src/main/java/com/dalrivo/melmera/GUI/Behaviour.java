package com.dalrivo.melmera.GUI;

/**
 * Specify how GUI actions should be done.
 */
public enum Behaviour {
	/**
	 * If the displays was not empty, it should be cleaned before the action was done. 
	 * Otherwise, if the displayed element is already the one requested, nothing has to happen.   
	 */
	REPLACE, 
	/**
	 * If the diplays was not empty, the new diplpay should be added to previous. 
	 * Otherwise if the displayed element is already the one requested, it should be diplayed 
	 * a second time.   
	 */
	APPEND, 
	/**
	 * Open a new tab with additional element. What to do if another tab is already displaying
	 * the element requested is left to the handler.
	 */
	TONEWTAB,
	/**
	 * Don't do any action.
	 */
	DO_NOTHING;

}
