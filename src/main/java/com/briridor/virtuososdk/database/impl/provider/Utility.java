package com.briridor.virtuososdk.database.impl.provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for values kept in the provider.
 */
public final class Utility {

	private Utility() {
	}

	/**
	 * Splits a comma separated value into its entries, trimmed; empty entries stay as "".
	 */
	public static List<String> csvToList(String csv) {
		List<String> list = new ArrayList<String>();
		if (csv == null || csv.length() == 0) {
			return list;
		}
		for (String item : csv.split(",", -1)) {
			list.add(item.trim());
		}
		return list;
	}
}
