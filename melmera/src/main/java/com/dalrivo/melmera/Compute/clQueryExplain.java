/*
 * Holds the explanation of a tag query: a map from each tag to its expanded tag summaries, and the
 * list of tag combinations searched. The getters return empty immutable collections while a value
 * is unset, so callers never receive null. The setters keep the given references as they are.
 */
package com.dalrivo.melmera.Compute;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class clQueryExplain
{
	private Map<clTag, List<clTagsSummary>> expandedtags;
	private List<clTagsSummary> searchCombinaisons;

	public Map<clTag, List<clTagsSummary>> getExpandedtags()
	{
		if (expandedtags != null)
			return expandedtags;
		return Collections.emptyMap();
	}

	public List<clTagsSummary> getSearchCombinaisons()
	{
		if (searchCombinaisons != null)
			return searchCombinaisons;
		return Collections.emptyList();
	}

	public void setExpandedtags(Map<clTag, List<clTagsSummary>> expandedtags)
	{
		this.expandedtags = expandedtags;
	}

	public void setSearchCombinaisons(List<clTagsSummary> searchCombinaisons)
	{
		this.searchCombinaisons = searchCombinaisons;
	}
}
