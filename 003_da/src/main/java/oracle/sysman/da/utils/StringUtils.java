/*
 * Stateless text helpers used across the program: padding and masking, line extraction, turning
 * command strings and argument arrays into ordered key/value maps, hex and base-32 byte
 * conversions, version comparison and small regex utilities. Almost every method is static and
 * self-contained; the only shared state is the three public empty constants, whose instances are
 * handed back by substringsBetween and tokensBetween. The line-extraction methods all end in
 * getLinesFromString(String, boolean), and getCommandLine and getCommandScript sit on top of
 * getCertainLinesFromString. split walks its input through findNext, and makeArgsHashmap(String)
 * splits on whitespace before handing the tokens to its array overload.
 */
package oracle.sysman.da.utils;

import HTTPClient.Codecs;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import oracle.sysman.da.utils.sun.Base64Utils;

/**
 * All members are static except uuencodeBase64 and prependString, which need an instance even
 * though they use no instance state.
 */
public class StringUtils
{
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	public static final Character[] EMPTY_CHARACTER_OBJECT_ARRAY = new Character[0];

	/**
	 * substringsBetween returns this same list object for an empty input string, so every such
	 * caller gets the one shared instance.
	 */
	public static final List<String> EMPTY_STRING_LIST = new ArrayList<String>();

	/**
	 * 
	 * @param inputField
	 * @param size
	 * @return string with a padded field
	 */
	public static String getPaddedField(String inputField, int size)
	{
		// The padding is cut from this fixed run of spaces, so size minus the input length must
		// not exceed the run's length or substring throws.
		String JUNK = "                                                         ";
		// Clamping at zero returns an over-long field unchanged instead of truncating it; for
		// example, "ab" with size 5 gives a pad length of 3 and the result "ab   ".
		int length = Math.max(0, size - inputField.length());
		return inputField + JUNK.substring(0, length);
	}

	public static String padWith(String oString, int fsize)
	{
		String careSpring = "                                                                                                                ";
		// With no clamp, a negative or zero difference skips the else-free path below and returns
		// the string as is; otherwise the pad is cut from the fixed space run above, which bounds
		// how large fsize may be.
		int length = fsize - oString.length();
		if (length > 0)
		{
			return oString + careSpring.substring(0, length);
		}
		else
		{
			return oString;
		}
	}

	/**
	 * Hide the middlestring of {someText} as "s******t" as.
	 * 
	 * @param maskString
	 * @return
	 */
	public static String maskString(String maskString)
	{
		// Null, blank and the literal text "null" come back untouched, because isEmptyOrNull
		// treats all three as empty.
		if (isEmptyOrNull(maskString))
		{
			return maskString;
		}

		StringBuffer str = new StringBuffer(maskString);
		if (str.length() < 3)
		{
			// For one or two characters only the last one is hidden, so "ab" becomes "a*" and "a"
			// becomes "*".
			maskString = maskString.substring(0, maskString.length() - 1) + "*";
			return maskString;

		}
		int start = 1;
		int end = str.length() - 1;
		// A new char array is zero-filled, so replacing NUL with '*' yields exactly end - 1 stars,
		// one for each character between the first and last; "secret" (length 6, end 5) becomes
		// "s****t".
		char[] nStr = new char[end - 1];
		String replace = new String(nStr);
		str.replace(start, end, replace.replace((char) 0, '*'));

		return str.toString();

	}

	public static int[] convertStringArraytoIntArray(String[] inputString)
	{
		int[] tempArr = null;
		if (inputString != null)
		{
			tempArr = new int[inputString.length];
			// A parse failure ends the loop silently, so earlier entries keep their parsed values
			// and the rest stay 0; null input returns null.
			try
			{
				for (int i = 0; i < inputString.length; i++)
				{
					tempArr[i] = Integer.parseInt(inputString[i]);
				}
			}
			catch (NumberFormatException nfe)
			{
			}

		}
		return tempArr;
	}

	public static String getFixedLengthStr(String input, int length)
	{
		String retval = input;
		StringBuilder sb = new StringBuilder();
		// Longer input is cut to length and shorter input is right-padded with '0', so "42" with
		// length 4 gives "4200".
		if (input.length() > length)
		{
			retval = (input).substring(0, length);
		}
		else if (input.length() < length)
		{
			sb = sb.append(input);
			while (sb.length() < length)
			{
				sb = sb.append("0");
			}
			retval = sb.toString();
		}
		return retval;
	}

	public static String getArgsMatch(String argsList, String strToRemove)
	{
		// The list is split on single whitespace characters and the first token that starts with
		// strToRemove is handed to the array overload.
		argsList = getArgsMatch(OsUtils.SplitData(argsList, "\\s"), strToRemove);
		return argsList;
	}

	public static String getArgsMatch(String[] argsListArray, String strToRemove)
	{
		String retStr = "";
		for (int i = 0; i < argsListArray.length; i++)
		{
			// startsWith compares strToRemove literally, but replaceAll treats it as a regex and
			// removes every match, so "-Dx=1" with "-D" gives "x=1"; the result is "" when no
			// token matches.
			if (argsListArray[i].startsWith(strToRemove))
			{
				retStr = argsListArray[i].replaceAll(strToRemove, "");
				break;
			}
		}
		return retStr;
	}

	public static byte[] copyOfRange(byte[] oArray, int from, int exclusive)
	{
		// A range that runs past the end of oArray is allowed: only the available bytes are copied
		// and the tail stays zero, so length 4, from 2, exclusive 6 gives 2 copied bytes and 2
		// zeros.
		int newLen = exclusive - from;
		if (newLen < 0)
		{
			throw new IllegalArgumentException(from + " > " + exclusive);
		}
		byte[] copy = new byte[newLen];
		System.arraycopy(oArray, from, copy, 0, Math.min(oArray.length - from, newLen));
		return copy;
	}

	public static String bytesToString(byte[] bytes)
	{
		// The leading byte 1 keeps the number positive and keeps leading zero bytes from being
		// lost; {0x00} becomes {1, 0}, which is 256 and prints as "80" in base 32.
		byte[] fakeBytes = new byte[bytes.length + 1];
		fakeBytes[0] = 1;
		System.arraycopy(bytes, 0, fakeBytes, 1, bytes.length);
		BigInteger bigInt = new BigInteger(fakeBytes);
		return bigInt.toString(32);
	}

	public static byte[] stringToBytes(String oString)
	{
		// Reverses bytesToString: "80" parses to 256, whose byte form {1, 0} starts with the
		// marker byte that is then dropped, leaving {0}.
		byte[] fullBytes = new BigInteger(oString, 32).toByteArray();
		byte[] rawBytes = Arrays.copyOfRange(fullBytes, 1, fullBytes.length);
		return rawBytes;
	}

	public static byte[] toByteArray(String raspString)
	{
		// parseHexBinary accepts either case but requires an even number of hex digits.
		return DatatypeConverter.parseHexBinary(raspString);
	}

	public static String toHexString(byte[] encString)
	{
		// printHexBinary emits two uppercase digits per byte, unlike byteArrayToAsciiString, which
		// emits lowercase.
		return DatatypeConverter.printHexBinary(encString);
	}

	public static String toHex(String arg) throws UnsupportedEncodingException
	{
		String result = "";
		try
		{
			// The bytes are read as a positive magnitude and %040x pads with leading zeros to at
			// least 40 hex digits, so "A" (0x41) gives 38 zeros then "41"; a longer input simply
			// gives more digits. If the charset lookup fails, the exception is printed and "" is
			// returned.
			result = String.format("%040x", new BigInteger(1, arg.getBytes("UTF-8")));
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	public static boolean regexMatch(String text, String regularExpr)
	{
		boolean b = false;
		// Blank text or a blank pattern gives false before compiling, and matches() requires the
		// whole text to match.
		if (isEmpty(text) || isEmpty(regularExpr))
		{
			return false;
		}
		Pattern p = Pattern.compile(regularExpr);

		Matcher m = p.matcher(text);
		b = m.matches();
		return b;
	}

	public static boolean matchRegex(String strRegex, StringBuilder string)
	{
		boolean retval = false;
		// find() accepts a match anywhere; MULTILINE lets ^ and $ match at each line break and
		// DOTALL lets . cross line breaks.
		Pattern pattern = Pattern.compile(strRegex, Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(string);
		retval = matcher.find();
		return retval;
	}

	/**
	 * 
	 * @param strV
	 * @param string
	 * @return index of matched regex inside the Vector, else -1.
	 */
	public static int matchRegexV(Vector strV, StringBuilder string)
	{
		// The patterns are tried in Vector order and the first hit wins; every element must be a
		// String or the cast throws.
		int indexOfMatchedOne = -1;
		for (int i = 0; i < strV.size(); i += 1)
		{
			String regex = (String) strV.elementAt(i);
			if (matchRegex(regex, string))
			{
				indexOfMatchedOne = i;
				break;
			}
		}
		return indexOfMatchedOne;
	}

	public static int safeLongToInt(long l)
	{
		// Rejects values outside the int range instead of letting the cast wrap them.
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException(l + " cannot be cast to int without changing its value.");
		}
		return (int) l;
	}

	/**
	 * 
	 * @param prmVal
	 * @param allowedPattern
	 * @param minlength
	 * @param maxlength
	 * @return true if prVal is valid.
	 * @throws Exception
	 */
	public static boolean validateString(String prmVal, String allowedPattern, int minlength, int maxlength) throws Exception
	{
		// allowedPattern is applied as a regex of characters to strip: the value is valid only if
		// stripping changes nothing, its length is within minlength..maxlength inclusive, and it
		// is not "null" in any letter case. With pattern "[^a-z]", "abc" passes while "ab1" fails
		// because stripping turns it into "ab".
		boolean validFlag = false;
		String matchPattern = allowedPattern;
		try
		{
			String simVal = prmVal.replaceAll(matchPattern, "");
			if (simVal.equals(prmVal) && prmVal.length() <= maxlength && prmVal.length() >= minlength)
			{
				validFlag = true;
			}
			if (("null").equals(simVal.toLowerCase()))
			{
				validFlag = false;
			}
		}
		catch (Exception e)
		{
			// Any failure, such as an invalid pattern or a null prmVal, is rethrown as a generic
			// Exception naming the value.
			throw new Exception(prmVal + " Contains Invalid Character input.");
		}
		return validFlag;
	}

	/**
	 * if delimiter is empty - treated as -/%$
	 * 
	 * @param cmdStr
	 * @param deli
	 * @param argNum
	 * @param replStr
	 * @return
	 */
	public static String replaceArgNumber(String cmdStr, String deli, int argNum, String replStr)
	{
		// The delimiter is a regex; the default class splits on '-', '/', '%', '$' and space.
		// Every kept part is preceded by one space, so "a-b-c" with argNum 1 and replStr "X" gives
		// " a X c", with a leading space and every delimiter turned into a space.
		String retStr = "";
		String delimiter = "";
		if (deli.equals(""))
		{
			delimiter = "[-/%$ ]";
		}
		else
		{
			delimiter = deli;
		}
		String strParts[] = cmdStr.split(delimiter);
		for (int i = 0; i < strParts.length; i++)
		{
			if (i == argNum)
			{
				retStr = retStr + " " + replStr;
			}
			else
			{
				retStr = retStr + " " + strParts[i];
			}
		}
		return retStr;
	}

	public static String StrUUencoderJDK15(String js_str, String encVal) throws Exception
	{
		String str = "";
		try
		{
			byte[] bytes;
			// An empty encVal uses the platform default charset; any other value is a charset
			// name, and an unknown one surfaces as a wrapped UnsupportedEncodingException.
			if ("".equals(encVal))
			{
				bytes = js_str.getBytes();
			}
			else
			{
				bytes = js_str.getBytes(encVal);
			}
			str = new String(Codecs.uuencode(bytes));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new Exception("UnsupportedEncodingException During UUEncoding String:" + e);
		}
		catch (IOException e)
		{
			throw new Exception("IOException During UUEncoding String:" + e);
		}
		// Trimming drops the leading and trailing whitespace and line breaks around the uuencoded
		// text.
		return str.trim();
	}

	public static byte[] stringToBytesASCII(String str)
	{
		// Each char is narrowed to its low 8 bits, so this is exact only for characters up to
		// 0xFF.
		byte[] b = new byte[str.length()];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) str.charAt(i);
		}
		return b;
	}

	public static char[] ChrUUencoder(String js_str, String encVal) throws Exception
	{
		try
		{
			byte[] bytes;
			if ("".equals(encVal))
			{
				bytes = js_str.getBytes();
			}
			else
			{
				bytes = js_str.getBytes(encVal);
			}
			// Same encoding as StrUUencoderJDK15, but the chars are returned without trimming.
			return Codecs.uuencode(bytes);

		}
		catch (UnsupportedEncodingException e)
		{
			throw new Exception("UnsupportedEncodingException During UUEncoding String:" + e);
		}
		catch (IOException e)
		{
			throw new Exception("IOException During UUEncoding String:" + e);
		}
	}

	public static String getLineFromString(String oString, int line_idx)
	{
		String zstrings[] = new String[] { oString };
		boolean lineByNewlineChar = false;
		String strline = "";
		// Lines split on \n when one is present, otherwise on \r; each single character is a
		// separator, so with CRLF text the \r stays at the end of each line. line_idx is
		// zero-based, and an index past the end gives "".
		if (oString.indexOf("\n") >= 0)
		{
			lineByNewlineChar = true;
			zstrings = oString.split("[\n]");
		}
		if (!lineByNewlineChar)
		{
			if (oString.indexOf("\r") >= 0)
			{
				lineByNewlineChar = true;
				zstrings = oString.split("[\r]");
			}
		}
		for (int i = 0; i < zstrings.length; i++)
		{
			if (i == line_idx)
			{
				strline = zstrings[i];
				break;
			}
		}
		return strline;
	}

	public static String[] getCertainLinesFromString(String oString, int lineIdx)
	{
		// lineIdx is used as the 1-based starting line, and the zeros select the defaults, so
		// every line from there to the end is returned.
		return getCertainLinesFromString(oString, lineIdx, 0, 0);
	}

	public static String[] getCertainLinesFromString(String oString, int startFrom, int endAt, int lineNo)
	{
		String strlines[] = new String[0];
		int idx = 0;
		if (startFrom == 0)
		{
			startFrom = 1;
		}
		if (endAt == 0)
		{
			endAt = 100000;
		}
		if (lineNo == 0)
		{
			lineNo = 100000;
		}
		String strs_array[] = new String[0];
		// Lines come from the non-CRLF split, so blank lines are already gone and line numbers
		// count only non-empty lines.
		strs_array = getLinesFromString(oString);
		// The first pass only counts the lines the second pass will copy, so the array can be
		// sized exactly.
		for (int i = startFrom - 1; i < strs_array.length && i <= endAt; i++)
		{
			if (idx < lineNo)
			{
				idx += 1;
			}
		}
		strlines = new String[idx];
		idx = 0;
		for (int i = startFrom - 1; i < strs_array.length && i <= endAt; i++)
		{
			if (idx < lineNo)
			{
				strlines[idx] = strs_array[i];
				idx += 1;
			}
		}
		return strlines;
	}

	public static String getLinesFromString(String oString, int lineIdx)
	{
		return getLinesFromString(oString, lineIdx, 0, 0);
	}

	/**
	 * Selects lines with the same rules as getCertainLinesFromString but joins them into one
	 * string, each line followed by "\n", so a non-empty result always ends with a newline.
	 */
	public static String getLinesFromString(String oString, int startFrom, int endAt, int lineNo)
	{
		String strline = "";
		StringBuilder strlines = new StringBuilder();
		int idx = 0;
		if (startFrom == 0)
		{
			startFrom = 1;
		}
		if (endAt == 0)
		{
			endAt = 100000;
		}
		if (lineNo == 0)
		{
			lineNo = 100000;
		}
		String strs_array[] = new String[0];
		strs_array = getLinesFromString(oString);
		int idx2 = 0;
		for (int i = startFrom - 1; i < strs_array.length && i <= endAt; i++)
		{
			if (idx2 < lineNo)
			{
				strlines.append(strs_array[i] + "\n");
				idx2 += 1;
			}
		}
		return strlines.toString();
	}

	public static String[] getLinesFromString(String oString)
	{
		String strlines[] = new String[0];
		strlines = getLinesFromString(oString, false);
		return strlines;
	}

	public static String[] getLinesFromString(String oString, boolean crlfOnly)
	{
		String strlines[] = new String[0];
		if (crlfOnly)
		{
			// This mode splits on \n or \r\n one break at a time, so blank lines survive as ""
			// except at the end; "a\n\nb" gives [a, "", b], whereas the other mode collapses each
			// run of \r and \n and gives [a, b].
			strlines = oString.split("\\r?\\n");
		}
		else
		{
			strlines = oString.split("[\r\n]+");
		}
		return strlines;
	}

	public static ArrayList getMatchLinesFromString(String oString, String regExp)
	{
		ArrayList oStrList = new ArrayList();
		String strlines[] = new String[0];
		// String.matches requires the whole line to match regExp; the returned list is raw and
		// holds only Strings.
		strlines = getLinesFromString(oString, false);
		for (int i = 0; i < strlines.length; i++)
		{
			if (strlines[i].matches(regExp))
			{
				oStrList.add(strlines[i]);
			}
		}
		return oStrList;
	}

	/**
	 * Lines that are empty are already gone from the split, so this only removes lines made
	 * entirely of whitespace.
	 */
	@Deprecated
	public static String[] getNonEmptyLinesFromString(String oString)
	{
		String strlines[] = new String[0];
		int numo_lines = 0;
		strlines = getLinesFromString(oString);
		List listlines = new ArrayList();
		for (int i = 0; i < strlines.length; i++)
		{
			if (notEmpty(strlines[i]))
			{
				numo_lines++;
				listlines.add(strlines[i]);
			}
		}
		String nstrlines[] = new String[numo_lines];
		for (int i = 0; i < listlines.size(); i++)
		{
			nstrlines[i] = (String) listlines.get(i);
		}
		return nstrlines;
	}

	/**
	 * Helper function
	 * 
	 * Testing whether string is empty or not
	 * 
	 * @param str
	 * @return true if the string is not null and trim(str) > 0
	 * 
	 */

	public static boolean notEmpty(String str)
	{
		// Whitespace-only strings count as empty, because of the trim.
		return (str != null && str.trim().length() > 0) ? true : false;
	}

	public static boolean isEmpty(String str)
	{
		return ((str == null || str.trim().length() == 0)) ? true : false;
	}

	public static boolean isEmptyOrNull(String str)
	{
		// Besides null and blank, the literal text "null" with any surrounding whitespace also
		// counts as empty.
		return ((str == null || str.trim().length() == 0 || ("null").equals(str.trim()))) ? true : false;
	}

	/**
	 * Returns obj.toString(), or an empty string if obj is null or toString fails.
	 * 
	 * @param obj
	 * @return
	 */
	public static String nullDereference(Object obj)
	{
		String val = "";
		try
		{
			if (obj != null)
			{
				val = obj.toString();
			}
		}
		catch (ArrayIndexOutOfBoundsException aioob)
		{
			// do nothing - value is blank...
		}
		catch (Exception e)
		{
			// do nothing - value is blank...
		}
		return val;
	}

	public static int compareVersion(String v1, String v2)
	{
		// If either side is blank the result is -1, even when both are blank.
		int result = -1;
		if (isEmpty(v1) || isEmpty(v2))
		{
			return result;
		}

		/**
		 * THIS HANDLES VERSIONS E.g.,
		 * 
		 * 1.3.6.18
		 * 
		 * 1.3.4e
		 * 
		 * 318-2014-01-01 07:24:51
		 */
		String str2Rel[] = v1.replaceAll("\\s", "").replaceAll("[a-zA-Z]", "").split("[-|\\.|:]");
		String currRel[] = v2.replaceAll("\\s", "").replaceAll("[a-zA-Z]", "").split("[-|\\.|:]");

		// compare first levels
		if (str2Rel.length > 0 && currRel.length > 0)
		{
			int str2RelLvl = Math.min(str2Rel.length, currRel.length);
			// Segments are compared numerically over the shorter length, and the first difference
			// decides: "1.10" is greater than "1.9".
			for (int i = 0; i < str2RelLvl; i++)
			{
				int str2RelLvl_num = Integer.valueOf(str2Rel[i]);
				int currRel_num = Integer.valueOf(currRel[i]);

				if (str2RelLvl_num > currRel_num)
				{
					result = 1;
					return result;
				}
				else if (str2RelLvl_num < currRel_num)
				{
					result = -1;
					return result;
				}
			}
		}

		int sStr2Rel = 0;
		for (int i = 0; i < str2Rel.length; i++)
		{
			sStr2Rel = sStr2Rel + Integer.valueOf(str2Rel[i]);
		}
		int sCurrRel = 0;
		for (int i = 0; i < currRel.length; i++)
		{
			sCurrRel = sCurrRel + Integer.valueOf(currRel[i]);
		}

		if (sStr2Rel == sCurrRel)
		{
			result = 0;
			return result;
		}
		else
		{
			/**
			 * THIS HANDLES VERSIONS WITH SHORT-HANDS E.g.,
			 * 
			 * 3.5.6
			 * 
			 * 3.5.6.18
			 * 
			 * 3.2.3e
			 * 
			 * 3.2.300
			 */

			if (str2Rel.length > currRel.length)
			{
				result = 1;
			}
			else
			{
				result = -1;
			}

			return result;
		}

	}

	/**
	 * 
	 * @param emailStr
	 * @return
	 */
	public static boolean validateEmail(String emailStr)
	{
		if (isEmpty(emailStr))
		{
			return false;
		}

		boolean validFlag = false;
		final String Email_PATTERN = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
		// The pattern checks local part, '@' and dotted domain labels with CASE_INSENSITIVE, and
		// matches() requires the whole string.
		Pattern pattern = Pattern.compile(Email_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailStr);
		validFlag = matcher.matches();

		// tld becomes the text after the last dot; it stays null only when there is no token at
		// all, and the regex has already failed then, so the && below stops before tld.length().
		StringTokenizer tkz = new StringTokenizer(emailStr, ".");
		String tld = null;
		while (tkz.hasMoreTokens())
		{
			tld = tkz.nextToken();
		}

		// The last label must be at least two characters, and it must not be exactly one character
		// shorter than the whole address.
		if (validFlag && tld.length() >= 2 && (emailStr.length() - 1) != tld.length())
		{
			validFlag = true;
		}
		else
		{
			validFlag = false;
		}

		return validFlag;
	}

	/**
	 * cut long strings appropriately...
	 * 
	 * @param input
	 * @param length
	 * @param trailer
	 * @return
	 */
	public static String truncate(String input, int length, String trailer)
	{
		String output = input;

		// length must be at least the trailer length or the negative end index makes substring
		// throw. When it is, the result is exactly length characters: "abcdefghij" with length 6
		// and no trailer becomes "abc...".
		if (input != null && input.length() > length)
		{
			if (trailer == null || trailer.length() < 1)
			{
				trailer = "...";
			}

			int usableLength = length - trailer.length();
			String temp = input.substring(0, Math.min(input.length(), usableLength));
			output = temp + trailer;
		}

		return output;
	}

	/**
	 * cut long strings appropriately...
	 * 
	 * @param input
	 * @param length
	 * @return
	 */
	public static String truncateOnWord(String input, int length)
	{
		if (input != null && input.length() > length)
		{
			// The lookbehind requires at least length characters before the cut, and the cut is
			// made at the first word boundary from there on. "hello world again" with length 7
			// becomes "hello world...". Input with no later boundary is left unchanged.
			input = input.replaceAll("(?<=.{" + length + "})\\b.*", "...");
		}
		return input;
	}

	/**
	 * Right Trim function
	 * 
	 * @param sStr
	 * @return
	 */
	public static String rtrim(String sStr)
	{
		// The class also holds a literal '|', so trailing pipes are stripped along with
		// whitespace: "ab| \n" becomes "ab".
		return sStr.replaceFirst("[\\n\\r|\\s]*$", "");
	}

	/**
	 * left trim function
	 * 
	 * @param str
	 * @return
	 */
	public static String ltrim(String str)
	{
		final int len = str.length();
		int st = 0;

		// Every char up to ' ' is stripped, which already covers \n, \r and other control
		// characters.
		while ((st < len) && (str.charAt(st) <= ' ' || str.charAt(st) == '\n' || str.charAt(st) == '\r'))
		{
			st++;
		}

		return (st != 0) ? str.substring(st) : str;
	}

	public static String getLastPartOfPath(String path)
	{
		String strDir = "";

		if (notEmpty(path))
		{
			File fhndl = new File(path);
			// Only a readable path yields its last name element; a missing or unreadable path
			// gives "".
			if (fhndl.canRead())
			{
				strDir = fhndl.getName();
			}
		}

		return strDir;
	}

	public static String getLastDirFromPath(String dirIn)
	{
		String strDir = "";
		final String replChar0 = "/";
		final String replChar1 = "\\\\";

		boolean platformRead = false;
		boolean isCygwin = false;
		String str2Read = "";
		String sLrepChar = replChar0;
		// Windows paths are split on a backslash (escaped here for the regex) unless the PLATFORM
		// variable contains "cygwin" after its first character; everywhere else '/' is used.
		String strOSName = System.getProperty("os.name").toLowerCase();
		if (strOSName.indexOf("windows") >= 0)
		{
			platformRead = true;
		}
		if (platformRead)
		{
			str2Read = System.getenv("PLATFORM");
			if (notEmpty(str2Read) && str2Read.indexOf("cygwin") > 0)
			{
				isCygwin = true;
			}

			if (!isCygwin)
			{
				sLrepChar = replChar1;
			}
		}

		File fhndl = new File(dirIn);
		// Only a readable directory gives a result, which is the last element of its absolute
		// path; anything else gives "".
		if (fhndl.canRead() && fhndl.isDirectory())
		{
			String strParts[] = fhndl.getAbsolutePath().split(sLrepChar);
			strDir = strParts[strParts.length - 1].trim();
		}
		return strDir;
	}

	public String uuencodeBase64(String input, boolean newLine)
	{
		String retval = "";
		// The string is encoded with the platform default charset before the bytes go to
		// Base64Utils; newLine is passed through unchanged.
		retval = Base64Utils.encodeToString(input.getBytes(), newLine);
		return retval;
	}

	public static String getCommandLine(String cmdStr)
	{
		String retStr = "";
		// Asks for exactly the first non-blank-split line. When no line comes back, as for input
		// made only of line breaks, the whole input is returned instead.
		String strA[] = getCertainLinesFromString(cmdStr, 1, 1, 1);
		if (strA != null && strA.length > 0)
		{
			retStr = strA[0];
		}
		else
		{
			if (cmdStr.length() > 0)
			{
				retStr = cmdStr;
			}
		}
		return retStr;
	}

	/**
	 * returns the script, i.e. all lines after the first one
	 * 
	 * @param cmdStr
	 * @return string
	 */
	public static String getCommandScript(String cmdStr)
	{
		String retStr = "";
		String strA[] = getCertainLinesFromString(cmdStr, 2);
		for (int i = 0; i < strA.length; i++)
		{
			retStr += strA[i] + "\n";
		}
		return retStr.trim();
	}

	/**
	 * 
	 * @param str
	 * @param prepend
	 * @return
	 */
	public String prependString(String str, String prepend)
	{
		// A null str always gives null, and a null prepend leaves str unchanged.
		if (str == null)
		{
			return null;
		}

		if (prepend == null)
		{
			return str;
		}

		StringBuilder sb = new StringBuilder();

		sb.append(str);
		sb.insert(0, prepend);

		return sb.toString();
	}

	/**
	 * Java function to parse a comma separated string and return a HashMap of key
	 * value pairs
	 * 
	 * @param rawInput
	 * @return
	 */
	public static Map<String, String> csvStringToHashMap(String rawInput)
	{

		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(); // Creates an empty LinkedHashMap.
		String input = "foo,bar,equal=\"blurb2,blurb\",d;junk=\"xyz,zxy\"";
		String other_than_quote = " [^\"] ";
		String quoted_string = String.format(" \" %s* \" ", other_than_quote);
		// In the (?x) comments mode the spaces in this pattern are ignored. It matches a comma
		// only when the rest of the input holds zero or more complete quoted strings, so commas
		// inside double quotes do not split. For example, a,b="x,y",c gives the tokens a, b="x,y"
		// and c.
		String regex = String.format("(?x) ,                         (?=                         (                           %s*                       %s                      )*                        %s*                       $                       )                         ", other_than_quote, quoted_string, other_than_quote);
		for (String token : rawInput.split(regex))
		{
			// Splitting on every '=' keeps only the text before the second one; one pair of quotes
			// around the value is removed. The earlier example gives {a=null, b=x,y, c=null},
			// where null is the literal text "null". A repeated key keeps its first position but
			// takes the last value.
			String pairs[] = token.split("=");
			String key = pairs[0];
			if (pairs.length > 1)
			{
				String value = pairs[1];
				if (value.startsWith("\"") && value.endsWith("\""))
				{
					value = value.substring(1, value.length() - 1);
				}
				map.put(key, value); // The value get appended to the end of the LinkedHashMap.
			}
			else
			{
				map.put(key, "null"); // The value get appended to the end of the LinkedHashMap.
			}
		}
		return map;
	}

	/**
	 * Java function to parse a comma separated string and return a List of
	 * key=value pairs
	 * 
	 * @param rawInput
	 * @return
	 */
	public static ArrayList<String> parseCsvString(String rawInput)
	{
		ArrayList<String> map = new ArrayList<String>();
		final String other_than_quote = " [^\"] ";
		final String quoted_string = String.format(" \" %s* \" ", other_than_quote);
		// Tokens are split with the same quote-aware comma pattern as csvStringToHashMap.
		final String regex = String.format("(?x) ,                         (?=                         (                           %s*                       %s                      )*                        %s*                       $                       )                         ", other_than_quote, quoted_string, other_than_quote);
		int idx = 0;
		String key = "", value = "";
		for (String token : rawInput.split(regex))
		{
			idx++;
			key = "";
			value = "";
			// Only the first '=' separates key and value, so values may contain '='.
			String pairs[] = token.split("=", 2);
			key = pairs[0].trim();
			String str = "";
			if (pairs.length > 1)
			{
				value = pairs[1];
				if (notEmpty(value))
				{
					value = value.trim();
				}
				if (key.startsWith("\"") && key.endsWith("\""))
				{
					key = key.substring(1, key.length() - 1);
				}

				// This handles one pair of quotes wrapped around a whole pair: "k=v" in quotes
				// first splits into a key starting with a quote and a value ending with one, and
				// both quotes are removed to give k=v.
				if (key.startsWith("\"") && value.endsWith("\""))
				{
					key = key.substring(1);
					value = value.substring(0, value.length() - 1);
				}
				str = key + "=" + value;
			}
			else
			{
				if (key.startsWith("\"") && key.endsWith("\""))
				{
					key = key.substring(1, key.length() - 1);
				}
				str = key;
			}
			// Blank tokens, such as those between consecutive commas, are dropped from the list.
			if (notEmpty(str))
			{
				map.add(str);
			}
		}
		return map;
	}

	public static String convertHashMapToString(Map<String, String> oHMap, String delimit)
	{
		// Entries come out in the map's iteration order, so a LinkedHashMap keeps insertion order;
		// null keys or values are written as "" and delimit goes only between pairs.
		StringBuilder retStr = new StringBuilder("");
		for (String key : oHMap.keySet())
		{
			if (retStr.length() > 0)
			{
				retStr.append(delimit);
			}
			String value = oHMap.get(key);
			retStr.append((key != null ? key : ""));
			retStr.append("=");
			retStr.append((value != null ? value : ""));
		}
		return retStr.toString();
	}

	public static List makeArgsList(String inputCmd)
	{
		List<String> matchList = new ArrayList<String>();
		// A token is an unquoted run without whitespace or quotes, a double-quoted span or a
		// single-quoted span, with the quotes removed. The input cp "my file" 'x y' z gives [cp,
		// my file, x y, z].
		Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
		Matcher regexMatcher = regex.matcher(inputCmd);
		while (regexMatcher.find())
		{
			if (regexMatcher.group(1) != null)
			{
				matchList.add(regexMatcher.group(1));
			}
			else if (regexMatcher.group(2) != null)
			{
				matchList.add(regexMatcher.group(2));
			}
			else
			{
				matchList.add(regexMatcher.group());
			}
		}
		return matchList;
	}

	public static LinkedHashMap<String, String> makeArgsMap(String inputCmd)
	{
		LinkedHashMap<String, String> matchMap = new LinkedHashMap<String, String>();
		// "action" holds the whole input, and a later bare token "action" replaces this entry.
		matchMap.put("action", inputCmd);
		Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"|'([^']*)'");
		Matcher regexMatcher = regex.matcher(inputCmd);
		while (regexMatcher.find())
		{
			if (regexMatcher.group(1) != null)
			{
				String temp = regexMatcher.group(1);
				// A double-quoted token is kept only when it holds '=' after its first character
				// and a non-blank value; the key is trimmed and the value kept as is.
				if (temp.indexOf("=") > 0)
				{
					String str1 = temp.substring(0, temp.indexOf("="));
					String str2 = temp.substring(temp.indexOf("=") + 1);
					if (notEmpty(str2))
					{
						matchMap.put(str1.trim(), str2);
					}
				}
			}
			else if (regexMatcher.group(2) != null)
			{
				String temp = regexMatcher.group(2);
				if (temp.indexOf("=") > 0)
				{
					String str1 = temp.substring(0, temp.indexOf("="));
					String str2 = temp.substring(temp.indexOf("=") + 1);
					if (notEmpty(str2))
					{
						matchMap.put(str1.trim(), str2);
					}
				}
			}
			else
			{
				String temp = regexMatcher.group();
				// Unquoted tokens are never split on '=', so k=v becomes the key "k=v" with value
				// "true"; every hyphen is removed, so "-a-b" becomes the key "ab". A single-quoted
				// token takes the middle branch, since its text is in group 2.
				if (temp.indexOf("-") >= 0)
				{ // -destinationdir
					String str1 = temp.replaceAll("\\-", "");
					if (notEmpty(str1))
					{
						matchMap.put(str1.trim(), "true");
					}
				}
				else
				{
					if (notEmpty(temp))
					{
						matchMap.put(temp.trim(), "true");
					}
				}
			}
		}
		return matchMap;
	}

	/**
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> parseParams(String[] args) throws Exception
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String s : args)
		{
			// Both checks run on every argument, so "-x=1" stores "-x" mapped to "1" and also
			// "x=1" mapped to "true". The hyphen may be anywhere, but the first character is
			// always dropped from the key.
			int idx = s.indexOf('=');
			if (idx > -1)
			{
				params.put(s.substring(0, idx), s.substring(idx + 1));
			}
			idx = s.indexOf('-');
			if (idx > -1)
			{
				params.put(s.substring(1, s.length()), "true");
			}
		}
		return params;
	}

	public static HashMap makeArgsHashmap(String inputCmd)
	{
		// Leading whitespace makes the first element "", which the array overload never stores as
		// a key but which adds a leading space to "action".
		String s[] = inputCmd.split("\\s+");
		return makeArgsHashmap(s);
	}

	public static HashMap<String, String> makeArgsHashmap(String[] inputCmd)
	{
		LinkedHashMap<String, String> matchMap = new LinkedHashMap<String, String>();
		// The returned object is a LinkedHashMap, so entries keep token order, and "action" holds
		// all tokens joined by single spaces.
		matchMap.put("action", makeString(inputCmd));
		for (int i = 0; i < inputCmd.length; i++)
		{
			String temp = inputCmd[i];
			String str1 = "";
			String str2 = "";
			if (temp.indexOf("=") > 0)
			{
				str1 = temp.substring(0, temp.indexOf("="));
				str2 = temp.substring(temp.indexOf("=") + 1);

				// A key with an empty value is stored as "" even when the key itself is blank.
				if (isEmpty(str2))
				{
					matchMap.put(str1, "");
				}
				else
				{
					String strVal = "";
					if (str2.startsWith("\"") && str2.endsWith("\""))
					{
						strVal = str2.substring(1, str2.length() - 1);
					}
					else if (str2.startsWith("\""))
					{
						// A value opened by a quote but not closed in the same token absorbs the
						// following tokens, joined by spaces, up to the first one that contains a
						// quote. i advances past those tokens so they are not read again.
						// ["name=\"a", "b\"", "x"] gives name mapped to "a b" and x mapped to
						// "true".
						int count = 0;
						while (i < inputCmd.length - 1)
						{
							count = count + 1;
							i = i + 1;
							str2 = str2 + " " + inputCmd[i];
							if (inputCmd[i].indexOf("\"") >= 0)
							{
								break;
							}
						}
						// The closing quote must appear in the absorbed tokens; otherwise indexOf
						// returns -1 and substring throws StringIndexOutOfBoundsException.
						strVal = str2.substring(str2.indexOf("\"") + 1, (str2.indexOf("\"", 1)));
					}
					else
					{
						strVal = str2.replaceAll("\"", "");
					}
					if (notEmpty(str1))
					{
						matchMap.put(str1, strVal);
					}
				}
			}
			else
			{
				// Tokens without '=' after the first character, including one that starts with
				// '=', have every hyphen removed and map to "true".
				if (temp.indexOf("-") >= 0)
				{ // -destinationdir
					str1 = temp.replaceAll("\\-", "");
					if (notEmpty(str1))
					{
						matchMap.put(str1, "true");
					}
				}
				else
				{
					if (notEmpty(temp))
					{
						matchMap.put(temp, "true");
					}
				}
			}

		}
		return matchMap;
	}

	public static String makeString(String[] inputCmd)
	{
		// Joins with single spaces and no trailing separator; an empty array gives "".
		String retStr = "";
		int count = 0;
		for (String s : inputCmd)
		{
			count++;
			if (count == 1)
			{
				retStr = s;
			}
			else
			{
				retStr = retStr + " " + s;
			}
		}
		return retStr;
	}

	public static String makeArrayToString(String[] inputCmd, String delim)
	{
		// delim is appended after each element and the last one is cut off before trimming, so
		// ["a", "b"] with "," gives "a,b". The array must not be empty, because on "" lastIndexOf
		// returns -1 for a non-empty delim and substring throws.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < inputCmd.length; i++)
		{
			sb.append(inputCmd[i]);
			sb.append(delim);
		}
		String str = sb.toString();
		str = str.substring(0, str.lastIndexOf(delim));
		return str.trim();
	}

	public static List<String> makeStringToList(String inputCmd)
	{
		// Separators are runs of whitespace, commas and semicolons; a leading separator gives a
		// leading "" element, and the copy into a new ArrayList lets callers modify the list.
		Pattern p = Pattern.compile("[\\s,;]+");
		String[] strArr = p.split(inputCmd);
		List<String> commandList = new ArrayList<String>(Arrays.asList(strArr));
		return commandList;
	}

	public static List<String> getLines(String strLines, boolean crlfOnly)
	{
		// Same two splitting modes as getLinesFromString(String, boolean), returned as a
		// modifiable list.
		List<String> retList = null;
		String strs[] = new String[0];
		if (crlfOnly)
		{
			strs = strLines.split("\\r?\\n");
			retList = new ArrayList<String>(Arrays.asList(strs));
		}
		else
		{
			strs = strLines.split("[\r\n]+");
			retList = new ArrayList<String>(Arrays.asList(strs));
		}
		return retList;
	}

	public static String[] makeStringToArray(String inputCmd)
	{
		Pattern p = Pattern.compile("[\\s,;]+");
		String[] strArr = p.split(inputCmd);
		return strArr;
	}

	private static char lowNibbleToHexDigit(byte b)
	{
		// Character.forDigit produces lowercase letters for the digits 10 to 15.
		return Character.forDigit((b & 0xF), 16);
	}

	private static char highNibbleToHexDigit(byte b)
	{
		// The byte is sign-extended when shifted, but masking with 0xF keeps only the high nibble.
		return Character.forDigit(((b >>> 4) & 0xF), 16);
	}

	private static byte hexDigitsToByte(char highHexDigit, char lowHexDigit)
	{
		// Both chars must be valid hex digits; the high one is shifted into the upper nibble and
		// the low one is masked into the lower.
		return (byte) ((byte) (Character.digit(highHexDigit, 16) << 4) | ((byte) Character.digit(lowHexDigit, 16) & 0xF));
	}

	public static byte[] asciiStringToByteArray(String s)
	{
		if (s.length() % 2 != 0)
		{
			// An odd-length string gets a leading '0', so "abc" is read as "0abc" and gives {0x0a,
			// 0xbc}.
			s = "0" + s;
		}
		int len = s.length();
		byte[] data = new byte[len / 2];
		char[] c = new char[len];
		s.getChars(0, len, c, 0);
		for (int i = 0; i < data.length; i++)
		{
			data[i] = hexDigitsToByte(c[(2 * i)], c[(2 * i + 1)]);
		}
		return data;
	}

	public static String byteArrayToAsciiString(byte[] ba)
	{
		// Each byte becomes two lowercase hex digits, high nibble first, so {0x0a, 0xbc} gives
		// "0abc", the inverse of asciiStringToByteArray.
		StringBuilder sb = new StringBuilder(ba.length * 2);
		for (int i = 0; i < ba.length; i++)
		{
			sb.append(highNibbleToHexDigit(ba[i]));
			sb.append(lowNibbleToHexDigit(ba[i]));
		}
		return (sb.toString());
	}

	/**
	 * Replaces all instances of oldString with newString in line.
	 * 
	 * @param line
	 *            the String to search to perform replacements on
	 * @param oldString
	 *            the String that should be replaced by newString
	 * @param newString
	 *            the String that will replace all instances of oldString
	 * 
	 * @return a String will all instances of oldString replaced by newString
	 */
	public static String replace(String line, String oldString, String newString)
	{
		int i = 0;
		StringBuilder buf = new StringBuilder();
		int found;
		// oldString is matched literally, not as a regex, and matches do not overlap. It must be
		// non-empty: an empty one is found at i every time and i never advances.
		while ((found = line.indexOf(oldString, i)) >= 0)
		{
			buf.append(line.substring(i, found));
			buf.append(newString);
			i = found + oldString.length();
		}
		buf.append(line.substring(i));
		return buf.toString();
	}

	/**
	 * <p>
	 * Helper method to quote strings for literal use in regex patterns.
	 * </p>
	 * 
	 * @param s
	 *            The string to quote
	 * @return The quoted string
	 */
	public static String quote(String s)
	{
		// Text between \Q and \E is literal in a regex. An embedded \E is written as close-quote,
		// an escaped backslash with E, then reopen, so a\Eb becomes \Qa\E\\E\Qb\E.
		if (s.indexOf("\\E") == -1)
			return "\\Q" + s + "\\E";
		else
		{
			StringBuilder sb = new StringBuilder(s.length() * 2);
			sb.append("\\Q");
			int slashEIndex = 0;
			int current = 0;
			while ((slashEIndex = s.indexOf("\\E", current)) != -1)
			{
				sb.append(s.substring(current, slashEIndex));
				current = slashEIndex + 2;
				sb.append("\\E\\\\E\\Q");
			}
			sb.append(s.substring(current, s.length()));
			sb.append("\\E");
			return sb.toString();
		}
	}

	/**
	 * Parses key=value pairs and -flags from the input and returns the value
	 * for the given key, or an empty string.
	 * 
	 * @param inputXml
	 * @param dataToGet
	 * @return
	 */
	public static String getCommandValue(String inputXml, String dataToGet)
	{
		String retStr = "";
		inputXml = inputXml.replaceFirst(Pattern.quote(inputXml), Matcher.quoteReplacement(inputXml));
		// A value is one or more word runs, each with any whitespace after it, so "name=foo bar
		// -v" gives "foo bar " with its trailing space; a later hyphen flag with the same key
		// overwrites it with "true".
		Pattern regex = Pattern.compile("(\\w+)=((\\w+\\s*)+)");
		Matcher regexMatcher = regex.matcher(inputXml);
		Map<String, String> matchMap = new HashMap<String, String>();
		while (regexMatcher.find())
		{
			matchMap.put(regexMatcher.group(1), regexMatcher.group(2));
		}
		regex = Pattern.compile("\\-((\\w+))");
		regexMatcher = regex.matcher(inputXml);
		while (regexMatcher.find())
		{
			matchMap.put(regexMatcher.group(1), "true");
		}

		// The collected map is printed to standard output on every call; a missing or blank value
		// gives "".
		System.out.println("LMAP" + matchMap);
		if (notEmpty(matchMap.get(dataToGet)))
		{
			retStr = matchMap.get(dataToGet);
		}

		return retStr;
	}

	/**
	 * - if deli empty effective delimiter => -/%$
	 * 
	 * @param cmdStr
	 * @param deli
	 * @return
	 */
	public static String[] SplitData(String cmdStr, String deli)
	{
		String delimiter = "";
		String[] strParts = null;
		// deli is a regex; an empty one uses the same default class as replaceArgNumber: '-', '/',
		// '%', '$' and space.
		if (deli.equals(""))
		{
			delimiter = "[-/%$ ]";
		}
		else
		{
			delimiter = deli;
		}
		strParts = cmdStr.split(delimiter);
		return strParts;
	}

	/**
	 * Splits a <code>String</code> into a string array separated by a char
	 * delimiter. A delimiter directly following the quote char is not split on.
	 * Trailing empty items are removed.
	 * 
	 * <pre>
	 * StringUtils.split(null, *, *)            = null
	 * StringUtils.split("", *, *)              = []
	 * StringUtils.split("ab, cd", '\"', ',')   = [ab,  cd]
	 * StringUtils.split("a,,b", '\"', ',')     = [a, , b]
	 * </pre>
	 * 
	 * @param str
	 *            the <code>String</code> to parse, may be <code>null</code>
	 * @param quote
	 *            the quote character
	 * @param delimiter
	 *            the character used for the separation of items in the line
	 * @return an array of parsed <code>Strings</code>
	 */
	public static String[] split(String str, char quote, char delimiter)
	{
		if (str == null)
			return null;
		List strings = new ArrayList();
		StringBuilder token = new StringBuilder();
		int from = 0;
		// Each call to findNext fills token up to the next unquoted delimiter, and from++ steps
		// past that delimiter. The text after the last delimiter is added after the loop, and
		// trailing empty tokens are then removed. split("a\",b,c", '"', ',') gives [a",b, c],
		// because the comma right after the quote is kept.
		while ((from = findNext(str, delimiter, quote, from, token)) >= 0)
		{
			from++; // that char is the delimiter
			strings.add(token.toString());
			token.setLength(0);
		}
		strings.add(token.toString());

		// remove tail of type <empty>, delimiter, <empty>
		for (int str_i = strings.size(); --str_i >= 0;)
		{
			Object s = strings.get(str_i);
			if ("".equals(s))
				strings.remove(str_i);
			else
				break; // we reached a non empty string
		}

		return (String[]) strings.toArray(new String[strings.size()]);
	}

	/**
	 * <p>
	 * Gets the String that is nested in between two Strings. Only the first match is
	 * returned.
	 * </p>
	 * 
	 * <p>
	 * A <code>null</code> input String returns <code>null</code>. A
	 * <code>null</code> open/close returns <code>null</code> (no match). An empty
	 * ("") open and close returns an empty string.
	 * </p>
	 * 
	 * <pre>
	 * StringUtils.substringBetween("wx[b]yz", "[", "]") = "b"
	 * StringUtils.substringBetween(null, *, *)          = null
	 * StringUtils.substringBetween(*, null, *)          = null
	 * StringUtils.substringBetween(*, *, null)          = null
	 * StringUtils.substringBetween("", "", "")          = ""
	 * StringUtils.substringBetween("", "", "]")         = null
	 * StringUtils.substringBetween("", "[", "]")        = null
	 * StringUtils.substringBetween("yabcz", "", "")     = ""
	 * StringUtils.substringBetween("yabcz", "y", "z")   = "abc"
	 * StringUtils.substringBetween("yabczyabcz", "y", "z")   = "abc"
	 * </pre>
	 * 
	 * @param str
	 *            the String containing the substring, may be null
	 * @param open
	 *            the String before the substring, may be null
	 * @param close
	 *            the String after the substring, may be null
	 * @return the substring, <code>null</code> if no match
	 */
	public static String substringBetween(String str, String open, String close)
	{
		if (str == null || open == null || close == null)
		{
			return null;
		}
		int start = str.indexOf(open);
		if (start != -1)
		{
			// close is searched only after the end of open, so the two never overlap: with both
			// "#", "#a#" gives "a".
			int end = str.indexOf(close, start + open.length());
			if (end != -1)
			{
				return str.substring(start + open.length(), end);
			}
		}
		return null;
	}

	public static List<String> substringsBetween(String str, String open, String close)
	{
		List<String> result = new ArrayList<String>();
		// A null string or a blank open or close gives null, an empty string gives the shared
		// empty list, and a string with no complete open/close pair also gives null.
		if (str == null || isEmpty(open) || isEmpty(close))
		{
			return null;
		}
		int strLen = str.length();
		if (strLen == 0)
		{
			return EMPTY_STRING_LIST;
		}
		int closeLen = close.length();
		int openLen = open.length();
		int start = 0;
		// "[a][b]" with "[" and "]" gives "a" (start then 3) and "b" (start then 6, which ends the
		// loop), so [a, b]; each search resumes after the previous close.
		while (start < strLen - closeLen)
		{
			int beginIndex = str.indexOf(open, start);
			if (beginIndex < 0)
			{
				// whole String processed
				break;
			}
			beginIndex = beginIndex + openLen;
			int endIndex = str.indexOf(close, beginIndex);
			if (endIndex < 0)
			{
				// no more terminators
				break;
			}
			result.add(str.substring(beginIndex, endIndex));
			start = endIndex + closeLen;
		}
		if (result.isEmpty())
		{
			return null;
		}
		return result;
	}

	public static String[] tokensBetween(String str, String open, String close)
	{
		List<String> result = new ArrayList<String>();
		// A null from substringsBetween, meaning bad arguments or no pairs, becomes the shared
		// empty array.
		List<String> list = substringsBetween(str, open, close);
		if (list == null)
		{
			return EMPTY_STRING_ARRAY;
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * used by split
	 */
	public static int findNext(String str, char delimiter, char quote, int from, StringBuilder dst)
	{
		// Characters are appended to dst up to the next unquoted delimiter, whose index is
		// returned; the delimiter itself is not appended. -1 means the end was reached and dst
		// holds the final token.
		boolean quoted = false;
		for (int i = from; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (!quoted && c == delimiter)
				return i;
			dst.append(c);
			// the quoted state only holds for the character right after a quote
			if (c == quote)
				quoted = !quoted;
			else
				quoted = false;
		}
		return -1;
	}

	public static boolean isInteger(String str)
	{
		// Only strictly positive values that parse as int count; "0", "-3", non-numbers and null
		// all give false.
		try
		{
			if (Integer.parseInt(str) <= 0)
				return false;
		}
		catch (Exception exception)
		{
			return false;
		}
		return true;
	}

	public static String makeRegexSearch(String searchOid)
	{
		/**
		 * The following replaces the regular * in a global search with regular
		 * expresssion .*
		 * 
		 * RE Check for ALL OR %
		 */
		String regexSearch = null;
		// A '*' becomes ".*" unless it follows a '.', so "sys*" becomes "sys.*" while "1.3.*"
		// stays as is; other characters are not escaped, so '.' still matches any character.
		if (searchOid.indexOf("*") > -1)
		{
			boolean prev_is_dot = false;
			StringBuilder sb = new StringBuilder();
			String c = "";
			for (int idx = 0; idx < searchOid.length(); idx += 1)
			{
				c = searchOid.substring(idx, idx + 1);
				if ("*".equals(c) && prev_is_dot == false)
				{
					sb.append(".*");
				}
				else
				{
					sb.append(c);
				}

				if (".".equals(c))
				{
					prev_is_dot = true;
				}
				else
				{
					prev_is_dot = false;
				}
			}
			regexSearch = sb.toString();
		}
		else if (searchOid.toUpperCase().equals("ALL") || searchOid.toUpperCase().equals("%"))
		{
			// "ALL" in any letter case, or "%", matches everything; any other text is wrapped in
			// ".*" so that it matches when contained anywhere.
			regexSearch = ".*";
		}
		else
		{
			regexSearch = ".*" + searchOid + ".*";
		}
		return regexSearch;
	}

	public static int countSubstring(String subStr, String str)
	{
		// Counts non-overlapping occurrences from the length lost by removing them: "aa" in "aaa"
		// leaves "a", and (3 - 1) / 2 = 1. subStr must be non-empty, or the division by zero
		// throws ArithmeticException.
		return (str.length() - str.replace(subStr, "").length()) / subStr.length();
	}

}
