/*
 * Computes 64-bit FNV hashes over sets of tag ids. buildSingleHash hashes one sorted,
 * de-duplicated set, so input order and repeats do not change the result. buildCombinaisonHashes
 * produces one chained hash for every ascending subset of the tags, up to the limit from
 * EntryTagHashSupport.getMaxTagsInHash.
 */
package com.dalrivo.melmera.Compute;

import com.dalrivo.utils.ZExtra;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class clHash
{
	private clHash()
	{
	}

	public static final Logger loggerHash = Logger.getLogger(clHash.class);

	@Deprecated public static final int HASH_SEED = 89;
	@Deprecated public static final int HASH_MULTIPLIER = 7;

	public static long[] buildCombinaisonHashes(clTag... tags)
	{
		// Sorts the caller's array in place, with nulls first and then ascending id, so subsets
		// are always built in id order.
		Arrays.sort(tags, tagcomparator);

		int max = tags.length;
		final int max_length = Math.min(max, EntryTagHashSupport.getMaxTagsInHash());
		int size = 0;

		for (int i = 1; i <= max_length; i++)
		{
			size += ZExtra.comb(i, max);
		}

		long[] hash = new long[size];
		int[] pos_in_array = new int[] { -1 };

		// pos_in_array is a one-element array so every recursion level advances the same write
		// position.
		_buildCombinaisonHashes(tags, FNVHash.init64(), 0, hash, pos_in_array, 1);

		return hash;
	}

	private static void _buildCombinaisonHashes(clTag[] tags, long hash, int start, long[] allhash, int[] pos_in_array,
			int current_length)
	{
		int max = tags.length;

		// Filling is depth-first and pre-order, and each hash extends its prefix's hash. With tags
		// a, b, c and a limit of 2, the slots fill as a, ab, ac, b, bc, c.
		for (int i = start; i < max; i++)
		{
			int p = ++pos_in_array[0];
			// The id is narrowed to int before hashing, whereas buildSingleHash feeds all eight
			// bytes of the long id.
			int t = (int) tags[i].getId();

			long h = FNVHash.nextHash64(hash, t);

			try
			{
				allhash[p] = h;
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				loggerHash.error(ex);
				return;
			}

			if (current_length < EntryTagHashSupport.getMaxTagsInHash())
				_buildCombinaisonHashes(tags, h, i + 1, allhash, pos_in_array, current_length + 1);
		}
	}

	public static long buildSingleHash(clTag... tags)
	{
		return buildSingleHashFNV(tags);
	}

	private static long buildSingleHashFNV(clTag... tags)
	{
		clTag[] stags = new clTag[tags.length];
		System.arraycopy(tags, 0, stags, 0, tags.length);
		Arrays.sort(stags, tagcomparator);

		byte[] tagids = new byte[stags.length * Long.BYTES];

		int n = 0;
		// Sorting puts equal ids next to each other, so comparing with the previous id drops
		// repeats; nulls are skipped. Each id is written as eight bytes, lowest byte first.
		long previous = -1;
		for (final clTag t : stags)
		{
			if (t != null && previous != t.getId())
			{
				long x = t.getId();
				previous = x;
				for (int i = 0; i < Long.SIZE / Byte.SIZE; i++)
				{
					tagids[n++] = (byte) x;
					x >>= Byte.SIZE;
				}
			}
		}
		// With no non-null tags the method returns 0 instead of hashing an empty byte array.
		if (n == 0)
			return 0;
		tagids = Arrays.copyOf(tagids, n);

		return FNVHash.hash64(tagids);
	}

	/**
	 * Older scheme: starting from HASH_SEED, each distinct sorted id updates h to h *
	 * HASH_MULTIPLIER + id. For ids 2 and 5 this gives 89*7+2=625, then 625*7+5=4380. A result
	 * smaller than the previous value is logged as wrapping.
	 */
	@Deprecated private static long buildSingleHashClassic(clTag... tags)
	{
		clTag[] stags = new clTag[tags.length];
		System.arraycopy(tags, 0, stags, 0, tags.length);
		Arrays.sort(stags, tagcomparator);

		long[] tagids = new long[stags.length];

		int n = 0;

		for (int i = 0; i < stags.length; i++)
		{
			final clTag t = stags[i];
			if (t != null && (n == 0 || tagids[n - 1] != t.getId()))
			{
				tagids[n++] = t.getId();
			}
		}
		if (n == 0)
			return 0;
		if (n < stags.length)
			tagids = Arrays.copyOf(tagids, n);

		long h = HASH_SEED;

		for (final long id : tagids)
		{
			long hash = h;
			h = hash * HASH_MULTIPLIER + id;
			if (h < hash) // hash wrapping !
			{
				loggerHash.warn("Hash wrapping: was " + hash + ", added " + id + ", became " + h);
			}
		}
		return h;
	}

	private static class NaturalTagComparator implements Comparator<clTag>
	{
		/**
		 * Orders nulls before all tags, then by ascending id; equal ids compare as 0.
		 */
		@Override public int compare(clTag tag1, clTag tag2)
		{
			if (tag1 == null)
			{
				return tag2 == null ? 0 : -1;
			}
			if (tag2 == null)
			{
				return 1;
			}
			if (tag1.getId() < tag2.getId())
			{
				return -1;
			}
			else
				if (tag1.getId() == tag2.getId())
				{
					return 0;
				}
				else
				{
					return 1;
				}
		}
	}

	private static NaturalTagComparator tagcomparator = new NaturalTagComparator();

}
