/*
 * Replacement written for the Melmera project: the maker's library com.dalrivo.utils is
 * not served anywhere. Only the members the program calls, written from its callers.
 */
package com.dalrivo.utils;

/**
 * Small helpers.
 */
public class ZExtra
{
	/**
	 * @return an identity string of the object (class name and identity hash), for traces
	 */
	public static String ObjectToString(Object o)
	{
		if (o == null)
			return "null";
		return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}

	/**
	 * @return the binomial coefficient: the number of combinations of k elements among n
	 */
	public static int comb(int k, int n)
	{
		long r = 1;
		for (int i = 1; i <= k; i++)
			r = r * (n - k + i) / i;
		return (int) r;
	}
}
