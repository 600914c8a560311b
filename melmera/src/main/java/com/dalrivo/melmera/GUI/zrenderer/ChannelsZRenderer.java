package com.dalrivo.melmera.GUI.zrenderer;

/**
* Renderer / editor for Channels (int).
* 
*/

public class ChannelsZRenderer extends BasicZRenderer {
	/**
	 * Display and editing both share the single ChannelsFormat instance.
	 */
	public ChannelsZRenderer() {
		super(ChannelsFormat.getInstance());
	}

}
