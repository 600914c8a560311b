/*
 * A single shared registry of string tunings, each KnownTuning identified by its array of note
 * values. The constructor seeds it with ten bass and guitar presets, and add and remove change
 * that same set for every caller of getInstance. getTuning maps a raw note array back to a
 * registered tuning by comparing whole arrays.
 */
package com.dalrivo.melmera.Compute.Guitar;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * available guitar tunings 
 */
public class KnownTunings {

	/**
	 * Built when the class loads, so the preset tunings are present before any caller can reach
	 * getInstance.
	 */
	private static final KnownTunings instance = new KnownTunings();
	
	/**
	 * A HashSet, so iteration order is unspecified and adding an equal tuning a second time leaves
	 * the set unchanged.
	 */
	private final Set<KnownTuning> tunings = new HashSet<>();

	private KnownTunings() {
		Stream.of(KnownTuning.BASS_4_STANDARD,
				KnownTuning.BASS_4_DROP_C,
				KnownTuning.BASS_4_DROP_D,
				KnownTuning.BASS_5_STANDARD,
				KnownTuning.BASS_5_C,
				KnownTuning.BASS_5_HIGH_C,
				KnownTuning.GUITAR_6_STANDARD,
				KnownTuning.GUITAR_6_DROP_D,
				KnownTuning.GUITAR_7_STANDARD,
				KnownTuning.GUITAR_8_STANDARD)
		.forEach(tunings::add);
	}

	/**
	 * Linear scan that compares element by element with Arrays.equals, so both order and length
	 * must match. If two registered tunings share the same notes, which one is returned depends on
	 * hash order.
	 */
	public KnownTuning getTuning(int[] tuning) {
		if (tuning==null || tuning.length == 0) return null;
		for (KnownTuning kt : tunings) {
			if (Arrays.equals(kt.getNotes(), tuning)) return kt;
		}
		return null;
	}

	public boolean add(KnownTuning tuning) {
		return tunings.add(tuning);
	}

	public boolean remove(KnownTuning tuning) {
		return tunings.remove(tuning);
	}

	/**
	 * @return a read-only view of all known tunings
	 */
	public Set<KnownTuning> getAll() {
		// The view is live: later add or remove calls show through it, but callers cannot modify
		// the set through it.
		return Collections.unmodifiableSet(tunings);
	}

	/**
	 * @return the instance
	 */
	public static KnownTunings getInstance() {
		return instance;
	}
}
