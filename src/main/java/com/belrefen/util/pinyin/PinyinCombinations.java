/*
 * Builds every combination of per-character initials for a string. Each Chinese character
 * contributes the first letter of each of its dictionary readings, ASCII letters, digits and '*'
 * contribute themselves, and any other character contributes a fixed placeholder. combineOptions
 * expands these choices into a cartesian product, and the set collapses duplicates.
 */
package com.belrefen.util.pinyin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 求各个汉字的拼音首字母并组合
 */
public class PinyinCombinations {

	public static <T> Set<T> toHashSet(T[] a) {
		return new HashSet<>(Arrays.asList(a));
	}

  /**
   * Position j cycles every m/n entries, where n multiplies the option counts up to j: for
   * [[a,b],[c],[d,e]], m=4 gives acd, ace, bcd, bce. An empty options array yields one empty
   * string, and any empty row makes m=0 and no results.
   */
  private String[] combineOptions(String[][] options) {
    int m = 1;
    for (int i = 0; i < options.length; i++) {
      m *= options[i].length;
    }
    String[] strs = new String[m];
    for (int i = 0; i < m; i++) {
      int n = 1;
      String str = "";
      for (int j = 0; j < options.length; j++) {
        n *= options[j].length;
        str += options[j][(i / (m / n)) % options[j].length];
      }
      strs[i] = str;
    }
    return strs;
  }

	public Set<String> getPinyinCombinations(String str) {
		char[] chars = str.toCharArray();
		String[][] temp = new String[str.length()][];
		for (int i = 0; i < chars.length; i++) {
			String[] pinyins;
			char aChar = chars[i];
			if (String.valueOf(aChar).matches("[\\u4E00-\\u9FA5]+")) { // 只处理中文字符
				pinyins = PinyinDictionary.getPinyin(aChar);
				temp[i] = new String[pinyins.length];
				for (int j = 0; j < pinyins.length; j++) {
					// Readings that share a first letter give duplicate entries here, and the set
					// removes the repeated combinations.
					temp[i][j] = pinyins[j].substring(0, 1);
				}
			} else if ((aChar >= 'A' && aChar <= 'Z') ||
					(aChar >= 'a' && aChar <= 'z') ||
					(aChar >= '0' && aChar <= '9') ||
					(aChar == '*')
					) {
				temp[i] = new String[]{String.valueOf(chars[i])};
			} else {
				temp[i] = new String[]{"null!"};
			}
		}
		return toHashSet(combineOptions(temp));
	}
	
}
