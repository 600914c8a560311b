/*
 * Immutable record of a summary, a percentage and an optional hash. Ordering, equality and hashing
 * use only the percentage and summary, never the hash.
 */
package com.dalrivo.melmera.Compute;

/** A tag summary with its percentage; sorted by descending percentage, then by summary.
 */
public class clTagsSummary implements Comparable<clTagsSummary> {
	private final float percent;
	private final String summary;
	/**
	 * Set to 0 by the two-argument constructor.
	 */
	private final long hash;

	
	public clTagsSummary(float percent, String summary) {
		this(percent, summary, 0);
	}
	
	public clTagsSummary (float percent, String summary, long hash) {
		assert summary != null;
		this.percent = percent;
		this.summary = summary;
		this.hash = hash;
	}

	public float getPercent() {
		return percent;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public Long getHash() {
		return hash;
	}
	
	/**
	 * For example 40.0 sorts before 25.5, and two entries at 25.5 fall back to String order of
	 * their summaries; a NaN percent is neither greater nor less, so it also falls back to the
	 * summary.
	 */
	public int compareTo(clTagsSummary o) {
        if (this.percent > o.percent) {
            return -1;
        }
        else if (this.percent < o.percent) {
            return 1;
        }
        else {
            return this.summary.compareTo(o.summary);
        }
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof clTagsSummary) && (this.percent == ((clTagsSummary) o).percent) && this.summary.equals(((clTagsSummary) o).summary);
	}

	@Override
	public int hashCode() {
		// Uses only the summary, which keeps it consistent with equals because equal objects share
		// a summary.
		return summary.hashCode();
	}
	
    /**
     * Convert to string
     */
    @Override
    public String toString() {
       // Percent comes first with two decimals, as in [12.50: rock]; the hash is not printed.
       return String.format("[%2$.2f: %1$s]", summary, percent, hash);
    }
}
