package com.lorlerex.gogreece.classes;

/**
 * Sound class: a phrase of Speak Greek, in English and in Greek.
 */

public class Sound {
	private int id;
	private int category;
	private String textEn;
	private String textGr;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getTextEn() {
		return textEn;
	}

	public void setTextEn(String textEn) {
		this.textEn = textEn;
	}

	public String getTextGr() {
		return textGr;
	}

	public void setTextGr(String textGr) {
		this.textGr = textGr;
	}
}
