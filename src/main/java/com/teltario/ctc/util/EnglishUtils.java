/*
 * Heuristic checks for whether English text holds an address. containsFullAddress is true when
 * preRecognizerEnglish finds a street-type word plus an all-digit token, or when postcodeUK finds
 * a UK-postcode-shaped pair of adjacent tokens. Both checks return false for any text containing a
 * CJK ideograph, through ChineseUtils.containsChinese. Matching works on whole tokens split at
 * single spaces, so punctuation and spacing decide the outcome.
 */
package com.teltario.ctc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EnglishUtils {

  public static boolean containsFullAddress(String inputLine) {
    if (preRecognizerEnglish(inputLine) || postcodeUK(inputLine)) {
      return true;
    }

    return false;
  }

  public static boolean preRecognizerEnglish(String inputLine) {
    boolean ifStreet = false;
    boolean ifInteger = false;
    boolean integerFlag = false;
    boolean flag = false;

    if (!ChineseUtils.containsChinese(inputLine)) {

      // Suffixes are compared case-insensitively against whole tokens, so "st" and "ST" count but
      // "Main-St" does not.
      String abbreviation = "Ln/Ct/Path/St/Ave/Road/Cir/Dr/Way/Street/Lane/Avenue/Drive/Court/Boulevard/Rd/Pl/Place/Trl/Trail/Blvd/Cir/Circle/Wy/Hwy/Highway/Pkwy/Parkway/Tpke/Turnpike/Loop/Cres/Crescent/Lp/Xing/Dora/Crsg";
      Pattern p = Pattern.compile("\\d+");
      // Commas, question marks, exclamation marks and periods are removed first, so "St." becomes
      // "St" and "12," becomes "12".
      String input = inputLine.replaceAll("\\,", "").replaceAll("\\?", "").replaceAll("\\!", "").replaceAll("\\.", "");
      String[] str = abbreviation.split("/");

      if (input.indexOf(" ") != -1) {

        String[] str2 = input.split(" ");
        // The outer loop walks the suffixes and the inner one the tokens. ifInteger is recomputed
        // for each token until one is all digits, after which integerFlag keeps it true. Example
        // "12 Main St.": "12" sets ifInteger on the first suffix pass, a later pass finds "St",
        // and the result is true; "12A Main St" has no all-digit token and gives false.
        for (String test1 : str) {
          for (String test2 : str2) {
            if (test2.equalsIgnoreCase(test1)) ifStreet = true;
            if (!integerFlag) {
              Matcher m = p.matcher(test2);
              ifInteger = m.matches();
            }
            if (ifInteger) integerFlag = true;

            // This leaves only the token loop; the suffix loop keeps running, but both flags stay
            // true, so the result no longer changes.
            if (ifStreet && ifInteger) break;

          }
        }

      } else {
        for (String test1 : str) {
          if (input.equalsIgnoreCase(test1)) ifStreet = true;
        }

        Matcher m = p.matcher(input);
        ifInteger = m.matches();
      }

      if (ifInteger && ifStreet) flag = true;


    }

    return flag;
  }

  /**
   * flag starts true and is cleared unless some pattern matched; input with an ideograph gives
   * false.
   */
  public static boolean postcodeUK(String inputLine) {
    boolean flag = true;

    if (!ChineseUtils.containsChinese(inputLine)) {

      boolean ifAN_NAA = false;
      boolean ifANN_NAA = false;
      boolean ifAAN_NAA = false;
      boolean ifANA_NAA = false;
      boolean ifAANN_NAA = false;
      boolean ifAANA_NAA = false;
      boolean ifGIR_0AA = false;

      boolean ifspecial1 = false;
      boolean ifspecial2 = false;
      boolean ifspecial3 = false;

      // Each pattern must match the whole tested string: an outward part, one whitespace, then a
      // digit and two letters, optionally wrapped in whitespace. Letters in these patterns are
      // accepted in either case.
      Pattern AN_NAA = Pattern.compile("(\\s?[a-zA-Z]\\d\\s\\d[a-zA-Z][a-zA-Z]\\s?)");
      Pattern ANN_NAA = Pattern.compile("(\\s?[a-zA-Z]\\d\\d\\s\\d[a-zA-Z][a-zA-Z]\\s?)");
      Pattern AAN_NAA = Pattern.compile("(\\s?[a-zA-Z][a-zA-Z]\\d\\s\\d[a-zA-Z][a-zA-Z]\\s?)");
      Pattern ANA_NAA = Pattern.compile("(\\s?[a-zA-Z]\\d[a-zA-Z]\\s\\d[a-zA-Z][a-zA-Z]\\s?)");
      Pattern AANN_NAA = Pattern.compile("(\\s?[a-zA-Z][a-zA-Z]\\d\\d\\s\\d[a-zA-Z][a-zA-Z]\\s?)");
      Pattern AANA_NAA = Pattern.compile("(\\s?[a-zA-Z][a-zA-Z]\\d[a-zA-Z]\\s\\d[a-zA-Z][a-zA-Z]\\s?)");
      Pattern GIR_0AA = Pattern.compile("(\\s?[gG][iI][rR]\\s0[a-zA-Z][a-zA-Z]\\s?)");

      Pattern special1 = Pattern.compile("AI\\s2640");
      Pattern special2 = Pattern.compile("[a-zA-Z][a-zA-Z][a-zA-Z][a-zA-Z]\\s1ZZ");
      Pattern special3 = Pattern.compile("[a-zA-Z][a-zA-Z]\\d\\d\\s1AA");


      // Adjacent tokens are joined in pairs: for "London SW1A 1AA" the tests are "London SW1A" and
      // then "SW1A 1AA", which matches AANA_NAA. The final token has no successor, so the count
      // check skips it.
      if (inputLine.indexOf(" ") != -1) {

        int count = 0;

        String[] str = inputLine.split(" ");

        for (String test : str) {

          count++;
          if (count < str.length) {

            test = str[count - 1] + " " + str[count];

            Matcher m1 = AN_NAA.matcher(test);
            Matcher m2 = ANN_NAA.matcher(test);
            Matcher m3 = AAN_NAA.matcher(test);
            Matcher m4 = AANN_NAA.matcher(test);
            Matcher m5 = ANA_NAA.matcher(test);
            Matcher m6 = AANA_NAA.matcher(test);
            Matcher m7 = GIR_0AA.matcher(test);
            Matcher ms1 = special1.matcher(test);
            Matcher ms2 = special2.matcher(test);
            Matcher ms3 = special3.matcher(test);

            ifAN_NAA = m1.matches();
            ifANN_NAA = m2.matches();
            ifAAN_NAA = m3.matches();
            ifAANN_NAA = m4.matches();
            ifANA_NAA = m5.matches();
            ifAANA_NAA = m6.matches();
            ifGIR_0AA = m7.matches();
            ifspecial1 = ms1.matches();
            ifspecial2 = ms2.matches();
            ifspecial3 = ms3.matches();

            if (ifAN_NAA || ifANN_NAA || ifANA_NAA || ifAAN_NAA || ifAANA_NAA || ifAANN_NAA || ifGIR_0AA || ifspecial1 || ifspecial2 || ifspecial3) {
              // The flags keep only the latest pair's results, so breaking on a match is what lets
              // the check below see it.
              break;
            }
          }
        }

      } else {

        // Without a space character the whole line is tested; every pattern needs \s, so only
        // other whitespace, such as a tab between the parts, can match here.
        Matcher m1 = AN_NAA.matcher(inputLine);
        Matcher m2 = ANN_NAA.matcher(inputLine);
        Matcher m3 = AAN_NAA.matcher(inputLine);
        Matcher m4 = AANN_NAA.matcher(inputLine);
        Matcher m5 = ANA_NAA.matcher(inputLine);
        Matcher m6 = AANA_NAA.matcher(inputLine);
        Matcher m7 = GIR_0AA.matcher(inputLine);
        Matcher ms1 = special1.matcher(inputLine);
        Matcher ms2 = special2.matcher(inputLine);
        Matcher ms3 = special3.matcher(inputLine);

        ifAN_NAA = m1.matches();
        ifANN_NAA = m2.matches();
        ifAAN_NAA = m3.matches();
        ifAANN_NAA = m4.matches();
        ifANA_NAA = m5.matches();
        ifAANA_NAA = m6.matches();
        ifGIR_0AA = m7.matches();
        ifspecial1 = ms1.matches();
        ifspecial2 = ms2.matches();
        ifspecial3 = ms3.matches();

      }


      if (!ifAN_NAA && !ifANN_NAA && !ifANA_NAA && !ifAAN_NAA && !ifAANA_NAA && !ifAANN_NAA && !ifGIR_0AA && !ifspecial1 && !ifspecial2 && !ifspecial3)
        flag = false;


    } else {
      flag = false;
    }

    return flag;
  }

}
