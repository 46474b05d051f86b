/*
 * Holds one MainData row: the owning subcategory id, its own id, its text, and its picture and
 * sound bytes. Ids start at -1 and the contents at null; the protected constructor limits creation
 * to this package and subclasses.
 */
package com.quareria.darsha;

public class ContentRecord {
	private long subCatId;
	private long id = -1;
	private String text = null;
	private byte[] picture = null;
	private byte[] sound = null;

	protected ContentRecord() {
	}

	public long getSubCatId() {
		return subCatId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPicture(byte[] picture) {
		this.picture = picture;
	}

	public String getText() {
		return text;
	}

	public void setSubCatId(long subCatId) {
		this.subCatId = subCatId;
	}

	public void setSound(byte[] sound) {
		this.sound = sound;
	}

	public byte[] getPicture() {
		return picture;
	}

	public byte[] getSound() {
		return sound;
	}
}
