/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.swing is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.swing;

import java.awt.Desktop;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * A hyperlink button opening its URL in the browser.
 */
public class ZUrlButton extends ZLinkButton {
	private static final Logger logger = Logger.getLogger(ZUrlButton.class);

	/**
	 * @param text the text shown
	 * @param url the URL to open
	 * @throws MalformedURLException if url is not a valid URL (or is null)
	 */
	public ZUrlButton(String text, String url) throws MalformedURLException {
		super(text);
		URL target = new URL(url);
		setToolTipText(target.toString());
		addActionListener(e -> {
			try {
				Desktop.getDesktop().browse(target.toURI());
			} catch (Exception ex) {
				logger.error("While opening " + target, ex);
			}
		});
	}
}
