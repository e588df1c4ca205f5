/*
 * Argument checks that throw IllegalArgumentException on bad input and return normally otherwise;
 * callers catch that exception and turn it into an error response.
 */
package unnamed;

/**
 * This class has methods to validate arguments.
 */
public final class ArgValidator {

	public static void validateNotNullStringArray(String[] stringArr) {
		if (stringArr == null) {
			throw new IllegalArgumentException("string array validate error, String[] is null");
		}
	}

	public static void validateString(String str) {
		if (str == null || str.length() == 0) {
			throw new IllegalArgumentException("string validate error");
		}
	}

	/**
	 * Rejects a null or zero-length array, then runs every element through validateString, so
	 * {"a", ""} fails on its second element.
	 */
	public static void validateStringArray(String[] stringArr) {
		if (stringArr == null || stringArr.length == 0) {
			throw new IllegalArgumentException("string array validate error");
		}
		for (int i = 0; i < stringArr.length; i++) {
			validateString(stringArr[i]);
		}
	}

	/**
	 * Only the array itself is checked; element values such as 0 or negative numbers pass.
	 */
	public static void validateIntArray(int[] intArr) {
		if (intArr == null || intArr.length == 0) {
			throw new IllegalArgumentException("int array validate error");
		}
	}

	public static void validateLongArray(long[] longArr) {
		if (longArr == null || longArr.length == 0) {
			throw new IllegalArgumentException("long array validate error");
		}
	}

	public static void validateObjectArray(Object[] objArr) {
		if (objArr == null || objArr.length == 0) {
			throw new IllegalArgumentException("object array validate error");
		}
	}

}
