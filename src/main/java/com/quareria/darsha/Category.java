/*
 * Holds one main category: its id, its display name and its list of subcategories. The list stays
 * null until setSubCategories is called, and the id is write-only here.
 */
package com.quareria.darsha;

import java.util.ArrayList;

public class Category {

	// Category id
	private long id;

	// Category name
	private String name;

	// List of subcategories
	private ArrayList<SubCategory> subCategories;

	public String getName() {
		return name;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSubCategories(ArrayList<SubCategory> subCategories) {
		this.subCategories = subCategories;
	}

	public ArrayList<SubCategory> getSubCategories() {
		return subCategories;
	}

}
