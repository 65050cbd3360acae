/*
 * Text checks for Chinese input. containsChinese looks for CJK unified ideographs and gates
 * containsFullAddress, which needs a digit plus at least two address marker characters.
 * Address-part regexes are compiled once at class load and also collected into addressPatterns.
 */
package com.teltario.ctc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseUtils {

	private static final Character.UnicodeBlock IDEOGRAPH_BLOCK = Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;

	private static final Character.UnicodeBlock LATIN_SUPPLEMENT = Character.UnicodeBlock.LATIN_1_SUPPLEMENT;
	/**
	 * Matches runs of characters that are none of: an ASCII letter, a Latin-1 Supplement
	 * character, a CJK ideograph, or a hyphen.
	 */
	private static Pattern legalContact = Pattern.compile("[^\\p{Alpha}\\p{In"
			+ LATIN_SUPPLEMENT + "}\\p{In" + IDEOGRAPH_BLOCK + "}-]+");

	/**
	 * Tests each UTF-16 char and stops at the first ideograph; an empty string returns false.
	 */
	public static boolean containsChinese( String question )  {
		boolean ifHasChinese = false;
		for( int i=0 ; i<question.length() ; i++ )  {
			if( Character.UnicodeBlock.of(question.charAt(i)) == 
			    Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS )  {
				
			    ifHasChinese = true;    	
				break;
		    }
		}
		
		return ifHasChinese;
	}
	
	/* Address utilities */

	private static List<Pattern> addressPatterns = new ArrayList<Pattern>();

	private static Pattern addPattern(String regex) {
		Pattern ret = Pattern.compile(regex);
		addressPatterns.add(ret);
		return ret;
	}

	/**
	 * Example: a two-ideograph name followed by 市 or 縣, as in 台北市, matches.
	 */
	public static final Pattern cityPattern = addPattern("\\p{InCJK Unified Ideographs}{2}[縣市县]");
	public static final Pattern districtPattern = addPattern("\\p{InCJK Unified Ideographs}{2,3}[鄉鎮市區乡镇区]");
	public static final Pattern roadPattern = addPattern("\\p{InCJK Unified Ideographs}{2,5}(路|街|大道)");
	public static final Pattern lanePattern = addPattern("\\d{1,4}巷");
	public static final Pattern alleyPattern = addPattern("\\d{1,4}弄");
	public static final Pattern numberPattern = addPattern("\\d{1,4}[號号]");

  public static boolean containsFullAddress(String inputLine){
    boolean flag = false;

    // Input without any ideograph returns false without further checks.
    if(containsChinese(inputLine)) {

      String chinesestreet = "路/街/道/巷/坊/徑/廣場/弄/衖/鎮/鄉/村/號/径/广场/镇/乡/号";
      Pattern p = Pattern.compile(".*\\d.*");
      // Strips ASCII and full-width commas, question marks, exclamation marks, full stops and the
      // enumeration comma before counting.
      String input = inputLine.replaceAll("\\,","").replaceAll("\\?","").replaceAll("\\，","").replaceAll("\\？","")
              .replaceAll("\\!","").replaceAll("\\.","").replaceAll("\\！","").replaceAll("\\。","")
              .replaceAll("\\、","");

      Matcher m = p.matcher(input);
      int countStreet = 0;
      // True when the cleaned text has any ASCII digit anywhere.
      boolean ifInteger = m.matches();

      String[] street = chinesestreet.split("/");

      // Counts distinct markers present, each once however often it occurs. Example: 中山路5號 holds 路
      // and 號, giving 2, and with the digit 5 the result is true.
      for (String test : street) {

        if (input.contains(test)) {

          countStreet += 1;

        }
      }

      if (ifInteger && countStreet>=2) flag = true;

    }
    return flag;

  }

}
