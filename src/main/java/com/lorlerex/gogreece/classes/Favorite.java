package com.lorlerex.gogreece.classes;

/**
 * Favorite class: a saved item of one type (the screen that opens it) with its id and the name
 * shown in the list.
 */

public class Favorite {
	private int id;
	private int type;
	private int itemId;
	private String name;

	public Favorite() {
	}

	public Favorite(int type, int itemId, String name) {
		this.type = type;
		this.itemId = itemId;
		this.name = name;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getItemID() {
		return itemId;
	}

	public void setItemID(int itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
