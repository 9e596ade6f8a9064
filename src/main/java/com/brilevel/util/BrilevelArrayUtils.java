package com.brilevel.util;

import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Static helpers for searching, slicing, zeroing and filling arrays; the constructor does nothing.
 */
public class BrilevelArrayUtils
{

	public BrilevelArrayUtils()
	{
	}

	/**
	 * Try to find this string in ArrayList arrList
	 * 
	 * @param str
	 *            the string to look for
	 * @param arrList
	 *            the list of Strings to look in
	 * @return true if str is found in arrList, false otherwise.
	 */
	public static boolean isStringPresentInArrayList(String str, ArrayList arrList)
	{
		// str must be non-null because equals is called on it; null elements in arrList simply
		// never match.
		for (int j = 0; j < arrList.size(); j++) {
			if (str.equals(arrList.get(j)))
				return true;
		}

		return false;
	}

	/**
	 * Check to see if a byte array is all zeros.
	 * 
	 * @return true if arr is all zeros, false otherwise.
	 */
	public static boolean isByteArrayAllZeros(byte[] arr)
	{
		byte t = 0;
		for (int i = 0; i < arr.length; i++) {
			// OR-ing every byte leaves t zero only if each byte is zero; the loop always scans the
			// whole array, and an empty array counts as all zeros.
			t |= arr[i];
		}
		if (t == 0)
			return true;
		else
			return false;
	}

	/**
	 * Zeroizes the array.
	 */
	public static void zeroize(byte[] input)
	{
		// A null array is ignored rather than throwing.
		if (input == null)
			return;
		for (int i = 0; i < input.length; i++)
			input[i] = 0;
	}

	/**
	 * Get the sub array arr[start] to arr[end]
	 * 
	 * @param arr
	 *            : the big array
	 * @param start
	 *            : the from index;
	 * @param end
	 *            : the to index
	 * @return a byte array arr[start] to arr[end] exclusive.
	 */
	public static byte[] getByteArray(byte[] arr, int start, int end)
	{
		// The result has end - start bytes, e.g. start 2, end 5 copies arr[2], arr[3], arr[4]. If
		// end < start, NegativeArraySizeException is thrown.
		byte returnArray[] = new byte[end - start];
		System.arraycopy(arr, start, returnArray, 0, end - start);
		return returnArray;
	}

	public static boolean isPresentInArray(long isIt, long inThis[])
	{
		for (int i = 0; i < inThis.length; i++) {
			if (isIt == inThis[i])
				return true;
		}
		return false;
	}

	/**
	 * Add len random bytes at a given offset in array.
	 * 
	 * @param array
	 *            : where to add.
	 * @param offset
	 *            : the offset. must be within bounds
	 * @param len
	 *            : the len of the sub array
	 * @return true if successfull, false otherwise.
	 */

	public static boolean addRandomBytes(byte[] array, int offset, int len)
	{
		// If the range overruns the array, false is returned and the array is untouched, e.g.
		// length 10, offset 8, len 3.
		if (offset + len > array.length)
			return false;
		byte[] ranbytes = new byte[len];
		SecureRandom ran = new SecureRandom();
		ran.nextBytes(ranbytes);
		for (int i = 0; i < len; i++) {
			array[offset + i] = ranbytes[i];
		}
		return true;
	}

	/**
	 * Case-insensitive lookup of isIt in inThis.
	 */
	public static boolean isPresentInArray(String isIt, String inThis[])
	{
		// isIt must be non-null; null entries never match.
		for (int i = 0; i < inThis.length; i++) {
			if (isIt.equalsIgnoreCase(inThis[i]))
				return true;
		}
		return false;
	}

}
