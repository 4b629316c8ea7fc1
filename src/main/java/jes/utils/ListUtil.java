/*
 * Copies the varargs into a new ArrayList, so unlike Arrays.asList the result can grow and shrink.
 */
package jes.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtil {

	@SafeVarargs
	public static <T> List<T> makeList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
