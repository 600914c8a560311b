package com.dalrivo.melmera.Compute.ExtraData;

import java.util.Comparator;

/**
 * Sorts key/values on their type name, then on their value.
 */
public class KVJsonSorter implements Comparator<DataKV> {

	@Override
	public int compare(DataKV kv1, DataKV kv2) {
		// String comparison is lexical, so "10" sorts before "9".
		int res = kv1.typename.compareTo(kv2.typename);
		return res != 0 ? res : kv1.valuestring.compareTo(kv2.valuestring);
	}
}
