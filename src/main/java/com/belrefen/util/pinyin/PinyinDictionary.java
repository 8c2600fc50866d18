/*
 * Looks up a character's pinyin readings in a properties resource that is loaded once by a lazily
 * created shared instance. Keys are the upper-case hex code of the character, and each value holds
 * a comma-separated list of readings inside parentheses.
 */
package com.belrefen.util.pinyin;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PinyinDictionary {

	private static PinyinDictionary instance;
	private Properties properties = null;

	private PinyinDictionary() {
		loadProperties();
	}

	/**
	 * The first call creates the instance and loads the whole resource, so later lookups only read
	 * the loaded properties.
	 */
	public static PinyinDictionary getInstance() {
		if (instance == null) {
			instance = new PinyinDictionary();
		}
		return instance;
	}

	private BufferedInputStream openResource(String resourceUrl) {
		InputStream inputStream = PinyinDictionary.class
				.getResourceAsStream(resourceUrl);
		return new BufferedInputStream(inputStream);
	}

	public static String[] getPinyin(char aChar) {
		return getInstance().parsePinyins(aChar);
	}

	/**
	 * A read failure is only printed. Because properties is created before load, later lookups
	 * find fewer or no keys instead of a null table.
	 */
	private void loadProperties() {
		try (BufferedInputStream in = openResource("/assets/unicode_to_hanyu_pinyin.txt")) {
			properties = new Properties();
			properties
					.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the text between the first "(" and the last ")" and splits it on commas, so
	 * "(ab1,cd2)" gives ["ab1","cd2"]. A character with no entry returns null.
	 */
	private String[] parsePinyins(char aChar) {
		String[] pinyins = null;
		String value = getPropertyForChar(aChar);
		if (value != null) {
			int indexOf = value.indexOf("(");
			int lastIndexOf = value.lastIndexOf(")");
			pinyins = value.substring(indexOf + "(".length(), lastIndexOf)
					.split(",");
		}
		return pinyins;
	}

	private String getPropertyForChar(char c) {
		// For example, 'a' is 97, which becomes the key "61". Letters in the hex string are
		// upper-cased to match the keys.
		String hexString = Integer.toHexString(c).toUpperCase();
		return properties.getProperty(hexString);
	}

}
