/*
 * Holds one subcategory's id and name; toString returns the bare name, which is null until setName
 * is called.
 */
package com.quareria.darsha;

public class SubCategory {

	// SubCategory (sub-category) id
	private long id;

	// SubCategory (sub-category) name
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
