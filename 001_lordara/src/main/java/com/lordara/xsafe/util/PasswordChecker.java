/*
 * Holds one password as a char array and answers separate policy questions about it: length
 * bounds, which of letters, digits and symbols it uses, runs of identical characters, and
 * ascending runs of letters or digits. Constructors either clone a plain array or get the plain
 * characters from KeyPadCipher.getDecryptedString with a cipher mode. Every check reads the shared
 * password field, so all checks must run before clearPassword, which zeroes and drops it. Each
 * boolean check returns true when its rule is met, and checkSpecialCharType also throws on
 * disallowed characters.
 */
package com.lordara.xsafe.util;

import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.util.Arrays;

public class PasswordChecker {
  /**
   * Inclusive bounds read by checkMinLength and checkMaxLength; they are public, so they can be
   * set directly as well as through the setters.
   */
  public int minLength = 8;
  public int maxLength = 30;
  public char[] password;
  
  public static final int CONTINOUSE_LETTER_ALPHA = 1;
  public static final int CONTINOUSE_LETTER_NUMBER = 2;
  
  public static final int CONTINOUSE_DIRECTION_FORWARD = 1;
  public static final int CONTINOUSE_DIRECTION_REVERSE = 2;
  
  public PasswordChecker(char[] password) {
    // Cloning keeps the caller's array separate, so clearPassword wipes only this copy.
    this.password = password.clone();
  }
  
  @Deprecated
  public PasswordChecker(String password) {
    this(password.toCharArray());
  }
  
  @Deprecated
  public PasswordChecker(String password, boolean isNFilterCipher) throws Exception {
    // true selects cipher mode 1 and false selects mode 0 for KeyPadCipher.getDecryptedString.
    int cipherMode = 0;
    if (isNFilterCipher) {
      cipherMode = 1;
    }
    this.password = KeyPadCipher.getDecryptedString(password.toCharArray(), cipherMode);
  }
  
  public PasswordChecker(char[] password, int cipherMode) throws Exception {
    this.password = KeyPadCipher.getDecryptedString(password, cipherMode);
  }
  
  @Deprecated
  public PasswordChecker(String password, int cipherMode) throws Exception {
    this(password.toCharArray(), cipherMode);
  }
  
  /**
   * Overwrites every character with zero before dropping the reference. Afterwards every check,
   * and a second call here, throws NullPointerException because each one dereferences the field.
   */
  public void clearPassword() {
    Arrays.fill(this.password, '\000');
    this.password = null;
  }
  
  public boolean checkMinLength() {
    return this.password.length >= this.minLength;
  }
  
  public void setMinLength(int length) {
    this.minLength = length;
  }
  
  public boolean checkMaxLength() {
    return this.password.length <= this.maxLength;
  }
  
  public void setMaxLength(int length) {
    this.maxLength = length;
  }
  
  /**
   * Sorts each character into symbol, digit or letter by ASCII ranges and passes when at least two
   * of the three kinds appear. Symbols here are space through '/', ':' through '@' and '[' through
   * '`'; anything else, such as '{' or a non-ASCII character, counts toward no kind. Example:
   * "abc12345" has letters and digits, so count is 2 and the result is true; "abcdefgh" gives
   * count 1 and false.
   */
  public boolean checkTypeOfCharacter() {
    boolean alphabet = false;
    boolean number = false;
    boolean spChar = false;
    char[] arrayOfChar;
    int j = (arrayOfChar = this.password).length;
    for (int i = 0; i < j; i++) {
      char ch = arrayOfChar[i];
      if (((ch >= ' ') && (ch <= '/')) || ((ch >= ':') && (ch <= '@')) || ((ch >= '[') && (ch <= '`')))
      {
        spChar = true;
      } else if ((ch >= '0') && (ch <= '9')) {
        number = true;
      } else if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))) {
        alphabet = true;
      }
    }
    int count = 0;
    if (alphabet) {
      count++;
    }
    if (number) {
      count++;
    }
    if (spChar) {
      count++;
    }
    return count >= 2;
  }
  
  public boolean checkRepeatedLetter() {
    return checkRepeatedLetter(3);
  }
  
  public boolean checkContinousLetter() {
    return checkContinousLetter(3);
  }
  
  /**
   * Returns false once repeatCnt identical characters occur in a row, and true otherwise. cnt
   * counts equal neighbouring pairs and resets on any change, so a run of n equal characters gives
   * n-1 pairs. Example with repeatCnt 3 on "xaaa": x/a resets cnt to 0, the first a/a gives 1, the
   * second gives 2, which reaches 3-1, so the result is false.
   */
  public boolean checkRepeatedLetter(int repeatCnt) {
    IniSafeLog.debug("[checkRepeatedLetter repeatCnt : " + repeatCnt + "]");
    boolean isValid = true;
    // A limit of 1 would forbid every single character, so it fails at once without reading the
    // password.
    if (repeatCnt == 1) {
      isValid = false;
    } else {
      // Only zero or negative limits reach this test, because 1 was handled above; they fall back
      // to 3.
      if (repeatCnt <= 1) {
        IniSafeLog.debug("- default repeatCnt : 3");
        repeatCnt = 3;
      }
      int cnt = 0;
      
      int i = 0;
      // Passwords shorter than two characters skip the loop and stay valid.
      while (i < this.password.length - 1) {
        if (this.password[i] == this.password[(i + 1)]) {
          cnt++;
          if (cnt >= repeatCnt - 1) {
            isValid = false;
            break;
          }
        } else {
          cnt = 0;
        }
        i++;
      }
    }
    return isValid;
  }
  
  /**
   * The letter type passed is 1+2=3, which matches neither single-type constant, so letters and
   * digits are both checked, in forward order only.
   */
  public boolean checkContinousLetter(int continuousCnt) {
    return checkContinousLetter(continuousCnt, CONTINOUSE_LETTER_ALPHA + CONTINOUSE_LETTER_NUMBER, CONTINOUSE_DIRECTION_FORWARD);
  }
  
  /**
   * Returns false once continuousCnt characters in a row each exceed the previous one by exactly
   * one and all belong to the chosen class, such as "abc" or "456" with the default of 3.
   * letterType 1 limits the class to ASCII letters, 2 to digits, and any other value allows both.
   * With the reverse direction the characters are scanned from the end, so descending runs such as
   * "cba" are caught instead.
   */
  public boolean checkContinousLetter(int continuousCnt, int letterType, int direction)
  {
    IniSafeLog.debug("[checkContinousLetter continuousCnt : " + continuousCnt + "]");
    
    boolean isValid = true;
    if (continuousCnt == 1) {
      isValid = false;
    } else {
      // Zero or negative counts fall back to 3; a count of 1 fails outright above, because a
      // single character already forms a run.
      if (continuousCnt <= 0) {
        IniSafeLog.debug("- default continuousCnt : 3");
        continuousCnt = 3;
      }
      String continuousPattern = "[a-zA-Z0-9]";
      if (letterType == CONTINOUSE_LETTER_ALPHA) {
        continuousPattern = "[a-zA-Z]";
      } else if (letterType == CONTINOUSE_LETTER_NUMBER) {
        continuousPattern = "[0-9]";
      }
      // Forward and reverse each set one pass; any other direction value keeps 2 and leaves
      // reverseStrArray null, so the stored password is scanned twice in forward order.
      int continuousDirectionCount = 2;
      
      char[] reverseStrArray = null;
      if (direction == CONTINOUSE_DIRECTION_FORWARD) {
        continuousDirectionCount = 1;
      } else if (direction == CONTINOUSE_DIRECTION_REVERSE) {
        continuousDirectionCount = 1;
        reverseStrArray = new char[this.password.length];
        int len = reverseStrArray.length - 1;
        for (int i = 0; i <= len; i++) {
          reverseStrArray[i] = this.password[(len - i)];
        }
      }
      char[] sourceArray = null;
      // The loop also stops after a failing pass, because isValid is part of its condition.
      for (int idx = 0; (isValid) && (idx < continuousDirectionCount); idx++)
      {
        if (reverseStrArray != null) {
          sourceArray = reverseStrArray;
        } else {
          sourceArray = this.password;
        }
        int cnt = 0;
        // As in checkRepeatedLetter, cnt counts qualifying neighbour pairs, so a run of
        // continuousCnt characters needs continuousCnt-1 pairs. Example with 3 on "x123": x/1
        // resets, 1/2 gives 1, 2/3 gives 2, which fails.
        for (int i = 0; i < sourceArray.length - 1; i++) {
          if (isContinuousPair(sourceArray[i], sourceArray[(i + 1)], continuousPattern)) {
            cnt++;
            if (cnt >= continuousCnt - 1) {
              isValid = false;
              break;
            }
          } else {
            cnt = 0;
          }
        }
        // only the reversed copy is wiped, never the stored password
        if (reverseStrArray != null) {
          Arrays.fill(sourceArray, '\000');
        }
        sourceArray = null;
      }
    }
    return isValid;
  }
  
  /**
   * Compares character codes, so 'a' then 'b' qualifies but 'b' then 'a' does not. The two
   * characters are joined and every one matching the class pattern is removed; an empty remainder
   * means both belong to the class. Example: '9' and ':' differ by one, but ':' is outside [0-9],
   * so the pair is rejected; 'Z' and '[' fail the same way.
   */
  public final boolean isContinuousPair(char former, char latter, String pattern) {
    boolean isContinuousPair = false;
    if (former + '\001' == latter) {
      String test = former + "" + latter;
      if (test.replaceAll(pattern, "").length() == 0) {
        isContinuousPair = true;
      }
    }
    return isContinuousPair;
  }
  
  /**
   * Counts how many of letters, digits and symbols appear and passes when that count reaches
   * typeCount, so a typeCount of zero or less passes whenever the symbol check does not throw. An
   * INIXSAFEException from checkSpecialCharType propagates, so a disallowed symbol aborts the
   * whole check.
   */
  public boolean checkUsedCharTypeCount(int typeCount, String specialCharList)
    throws INIXSAFEException
  {
    IniSafeLog.debug("[checkUsedCharTypeCount typeCount : " + typeCount + ", specialCharList : " + specialCharList + "]");
    int matchCount = 0;
    if (checkAlphabetType()) {
      matchCount++;
    }
    if (checkNumberType()) {
      matchCount++;
    }
    if (checkSpecialCharType(specialCharList)) {
      matchCount++;
    }
    IniSafeLog.debug("- typeCount : " + typeCount + " , matchCount " + matchCount);
    if (matchCount >= typeCount)
    {
      IniSafeLog.debug("[checkUsedCharTypeCount >> ture]");
      return true;
    }
    IniSafeLog.debug("[checkUsedCharTypeCount >> false]");
    return false;
  }
  
  /**
   * Stops at the first ASCII letter; non-ASCII letters are not counted.
   */
  public boolean checkAlphabetType()
  {
    boolean isAlphabet = false;
    char[] arrayOfChar;
    int j = (arrayOfChar = this.password).length;
    for (int i = 0; i < j; i++)
    {
      char ch = arrayOfChar[i];
      if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z')))
      {
        isAlphabet = true;
        break;
      }
    }
    IniSafeLog.debug("[checkAlphabetType >> ]" + isAlphabet);
    return isAlphabet;
  }
  
  public boolean checkNumberType()
  {
    boolean isNumber = false;
    char[] arrayOfChar;
    int j = (arrayOfChar = this.password).length;
    for (int i = 0; i < j; i++)
    {
      char ch = arrayOfChar[i];
      if ((ch >= '0') && (ch <= '9'))
      {
        isNumber = true;
        break;
      }
    }
    IniSafeLog.debug("[checkNumberType >> ]" + isNumber);
    return isNumber;
  }
  
  /**
   * Returns true when the password holds at least one character that is not an ASCII letter or
   * digit and every such character is in the allowed set; otherwise it returns false, or throws
   * INIXSAFEException with code 5000 for a character outside the set. The four characters ' " | \
   * are rejected first, even if specialCharList lists them.
   */
  public boolean checkSpecialCharType(String specialCharList)
    throws INIXSAFEException
  {
    String allowedChars = "` ~!@#$%^&*()-=_+[]{};:,./<>?";
    
    boolean isSpecialChar = false;
    char[] arrayOfChar1;
    int j = (arrayOfChar1 = this.password).length;
    for (int i = 0; i < j; i++)
    {
      char ch = arrayOfChar1[i];
      if ((ch == '\'') || (ch == '"') || (ch == '|') || (ch == '\\'))
      {
        IniSafeLog.debug("[checkSpecialCharType >> SPECIAL_CHARACTER_INVALID_ARGUMENT_ERROR : ' \" | \\ ]");
        throw new INIXSAFEException("SPECIAL CHARACTER INVALID ARGUMENT ERROR(' \" | \\)", "5000");
      }
    }
    // A null or empty list keeps the default set; any other list replaces it entirely.
    if ((specialCharList != null) && (specialCharList.length() > 0)) {
      allowedChars = specialCharList;
    }
    // Each listed regex metacharacter gets a backslash in front of it. The set is then used as
    // plain characters, so the added backslashes only add a member that the first loop already
    // rejects.
    allowedChars = allowedChars.replaceAll("\\[", "\\\\[").replaceAll("\\]", "\\\\]").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}").replaceAll("\\^", "\\\\^").replaceAll("\\\"", "\\\\\"");
    
    char[] specialCharArray = allowedChars.toCharArray();
    char[] arrayOfChar2;
    int k = (arrayOfChar2 = this.password).length;
    for (int m = 0; m < k; m++)
    {
      char ch = arrayOfChar2[m];
      // Space and every non-ASCII character also land here, so they must appear in the allowed
      // set; the default set includes a space.
      if (((ch < '0') || (ch > '9')) && ((ch < 'A') || (ch > 'Z')) && ((ch < 'a') || (ch > 'z')))
      {
        isSpecialChar = true;
        
        boolean isInvalid = true;
        char[] arrayOfChar3;
        int n = (arrayOfChar3 = specialCharArray).length;
        for (int i1 = 0; i1 < n; i1++)
        {
          char specialChar = arrayOfChar3[i1];
          if (ch == specialChar)
          {
            isInvalid = false;
            break;
          }
        }
        if (isInvalid)
        {
          IniSafeLog.debug("[checkSpecialCharType >> SPECIAL_CHARACTER_INVALID_ARGUMENT_ERROR : " + specialCharList + "]");
          throw new INIXSAFEException("SPECIAL CHARACTER INVALID ARGUMENT ERROR(" + specialCharList + ")", "5000");
        }
      }
    }
    if (isSpecialChar)
    {
      IniSafeLog.debug("[checkSpecialCharType >> true]");
      return true;
    }
    IniSafeLog.debug("[checkSpecialCharType >> false]");
    return false;
  }
}
