/*
 * Star ratings from one to five, with UR carrying -1.
 */
package com.dalrivo.melmera.Compute;

public enum enRating implements Comparable<enRating>{
	UR(-1)
	, R1(1)
	, R2(2)
	, R3(3)
	, R4(4)
	, R5(5)
	;

	private final int stars;
	private enRating(int stars) {
		this.stars = stars;
	}

	/**
	 * Orders by star count, so UR comes before R1.
	 */
	public int Compare(enRating o) {
        int o1 = getStars();
        int o2 = o.getStars();
        return o1 < o2 ? -1 : (o1 == o2 ? 0 : 1);
	}

	public int getStars() {
		return this.stars;
	}
}
