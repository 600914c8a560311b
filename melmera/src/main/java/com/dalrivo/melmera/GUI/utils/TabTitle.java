/*
 * Builds the HTML text of a tab label and its tooltip from an ordered list of elements, each
 * holding a brief and a full text. toTabString shows the query name when set, otherwise the first
 * non-empty brief, followed by "..." when more follow; toTooltipString joins every non-empty full
 * text under a leading label. Both add a status label from the obsoletes and querybased flags
 * through addObsolete, add "*" when a query-based title is modified, and finish through
 * HtmlLabel.finalize.
 */
package com.dalrivo.melmera.GUI.utils;

import com.dalrivo.swing.utilities.HtmlLabel;
import com.dalrivo.melmera.Compute.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TabTitle {

	private final List<Element> elements = new ArrayList<>(10);
	private boolean modified = false;
	/**
	 * Three states: null means no obsolete filter, true means obsolete only, false means
	 * non-obsolete only.
	 */
	private Boolean obsoletes = null;
	private boolean querybased = true;
	private String queryname = null;

	public final static String BR = "<br/>";

	public boolean add(CharSequence brief) {
		// The full text gets its own builder so appendToAll, which appends to StringBuilder values
		// in place, does not append twice to one shared builder.
		return add(brief, new StringBuilder(brief));
	}

	public boolean add(CharSequence brief, CharSequence full) {
		return elements.add(new Element(brief, full));
	}

	public void add(int index, CharSequence brief) {
		add(index, brief, new StringBuilder(brief));
	}

	public void add(int index, CharSequence brief, CharSequence full) {
		elements.add(index, new Element(brief, full));
	}

	public int size() {
		return elements.size();
	}

	/**
	 * Text is added to both texts of the last element; with no elements it starts a new one.
	 */
	public void append(CharSequence e) {
		if (elements.size() == 0) {
			add(e);
			return;
		}
		Element element = elements.get(elements.size()-1);
		element.appendToAll(e);
	}

	/**
	 * @return the modified
	 */
	public boolean isModified() {
		return modified;
	}

	/**
	 * @param modified
	 *            the modified to set
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * @return the obsoletes
	 */
	public Boolean isObsoletes() {
		return obsoletes;
	}

	/**
	 * @param obsoletes
	 *            the obsoletes to set
	 */
	public void setObsoletes(Boolean obsoletes) {
		this.obsoletes = obsoletes;
	}

	/**
	 * @return the querybased
	 */
	public boolean isQueryBased() {
		return querybased;
	}

	/**
	 * @param querybased
	 *            the querybased to set
	 */
	public void setQueryBased(boolean querybased) {
		this.querybased = querybased;
	}

	/**
	 * @return the queryname
	 */
	public String getQueryname() {
		return queryname;
	}

	/**
	 * @param queryname
	 *            the queryname to set
	 */
	public void setQueryname(String queryname) {
		this.queryname = queryname;
	}

	public String toTabString() {
		StringBuilder title = (queryname != null) ? new StringBuilder(queryname) : asBriefDescription();
		return buildTitle(title);
	}

	public String toTooltipString() {
		StringBuilder title = asLongDescription();
		return buildTitle(title);
	}

	private String buildTitle(StringBuilder title) {
		// The "*" is added only when the title is query-based and modified.
		if (querybased && modified) {
			title.append("*");
		}
		return HtmlLabel.finalize(title);
	}

	private StringBuilder asBriefDescription() {
		List<Element> all = elements.stream()
				.filter(element -> element != null && element.getBrief() != null && element.getBrief().length() > 0)
				.collect(Collectors.toList());

		List<CharSequence> forTitle = new ArrayList<>();
		// Only the first brief is kept; when a second exists, "..." is added to a copy and the
		// loop stops, e.g. briefs "A", "B", "C" give "A...".
		for (Element e : all) {
			if (!forTitle.isEmpty()) {
				CharSequence c = forTitle.get(0);
				c = new StringBuilder(c).append("...");
				forTitle.set(0, c);
				break;
			}
			forTitle.add(e.getBrief());
		}

		// With brief set to true, a status label is added only when no brief text exists.
		addObsolete(forTitle, true);
		return mergeElements(forTitle);
	}

	private StringBuilder asLongDescription() {
		List<CharSequence> forTitle = elements.stream()
				.filter(e -> e != null && e.getFull() != null && e.getFull().length() > 0).map(e -> e.getFull())
				.collect(Collectors.toList());

		addObsolete(forTitle,false);

		// The header goes in front after the status label, e.g. fulls "X", "Y" with obsoletes null
		// give header, X, Y, then the including-obsolete label.
		forTitle.add(0, MyApp.getInstance().getLabel("labTabTooltip"));

		return mergeElements(forTitle);
	}

	private StringBuilder mergeElements(List<CharSequence> elements) {
		StringBuilder title = new StringBuilder(100);
		for (int i = 0; i < elements.size(); i++) {
			CharSequence e = elements.get(i);
			if (i > 0) {
				title.append(BR);
			}
			title.append(e);
		}
		return title;
	}

	private void addObsolete(List<CharSequence> elements,final boolean brief) {
		// With no text, the title falls back to the obsolete or non-obsolete label when
		// query-based with a filter, and otherwise to the "all" label.
		if (elements.size() == 0) {
			if (obsoletes != null && querybased) {
				if (obsoletes) {
					elements.add(MyApp.getInstance().getLabel("labTabObsolete"));
				} else {
					elements.add(MyApp.getInstance().getLabel("labTabNonObsolete"));
				}
			} else {
				elements.add(MyApp.getInstance().getLabel("labTabAll"));
			}
		} else if (querybased && !brief) {
			if (obsoletes == null) {
				elements.add(MyApp.getInstance().getLabel("labTabIncludingObsolete"));
			} else if (obsoletes) {
				elements.add(MyApp.getInstance().getLabel("labTabObsolete"));
			}
		}

	}

	private class Element {
		private CharSequence brief;
		private CharSequence full;

		public Element(CharSequence brief, CharSequence full) {
			this.brief = brief;
			this.full = full;
		}

		public CharSequence getBrief() {
			return brief;
		}

		public void setBrief(CharSequence brief) {
			this.brief = brief;
		}

		public CharSequence getFull() {
			return full;
		}

		public void setFull(CharSequence full) {
			this.full = full;
		}

		public void appendToAll(CharSequence e) {
			setBrief(_append(getBrief(), e));
			setFull(_append(getFull(), e));
		}

		public void appendToFull(CharSequence e) {
			setFull(_append(getFull(), e));
		}

		/**
		 * A StringBuilder is extended in place, so a builder passed to add is changed by later
		 * appends; any other CharSequence is copied into a new builder.
		 */
		private StringBuilder _append(CharSequence dest, CharSequence what) {
			if (dest instanceof StringBuilder) {
				((StringBuilder) dest).append(what);
				return (StringBuilder) dest;
			}
			return new StringBuilder(dest).append(what);
		}
	}
}
