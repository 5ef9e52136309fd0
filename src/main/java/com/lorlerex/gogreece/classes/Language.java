package com.lorlerex.gogreece.classes;

/**
 * Language class. Ids pair with locales: 1 el_gr, 2 en, 3 de, 4 it.
 */

public class Language {
	private int id;
	private String name;
	private String locale;

	/**
	 * The language id of a push-notification language code ("el", "en", "de" or "it"), or 0 for
	 * any other code.
	 */
	public static int reversePushNotificationLocaleCode(String code) {
		if ("el".equals(code))
			return 1;
		if ("en".equals(code))
			return 2;
		if ("de".equals(code))
			return 3;
		if ("it".equals(code))
			return 4;
		return 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
}
