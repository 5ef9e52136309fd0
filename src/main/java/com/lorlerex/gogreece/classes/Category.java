package com.lorlerex.gogreece.classes;

/**
 * Category class
 */

public class Category implements Comparable<Category> {
	private int id;
	private String name;

	public Category() {
	}

	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Orders by name.
	 */
	@Override
	public int compareTo(Category another) {
		return name.compareTo(another.name);
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
