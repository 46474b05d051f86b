/*
 * Gives read-only access to a SQLite file shipped in the app's assets. prepareDatabase must run
 * first: if the file cannot be opened at the app's database path, it is copied there from assets,
 * and otherwise the first query's open throws an Error. Each query method opens one shared
 * read-only handle on first use and keeps it until close. The queries build Category, SubCategory
 * and ContentRecord objects from the MainCats, SubCats and MainData tables. Lookups that find no
 * row return -1, null or a fixed placeholder.
 */
package com.quareria.darsha;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {

	// Database handle
	private SQLiteDatabase database;

	// Database path
	private String dbPath = "";

	// Application context
	private final Context context;

	public DbHelper(Context context) {
		// The file name must match the asset name in copyDatabase, because the asset is copied to
		// exactly the path derived here.
		super(context, "hashtomriazi_96.dat", null, 1);
		this.context = context;
		dbPath = context.getDatabasePath("hashtomriazi_96.dat").getPath();
	}

	// Return subcategories that match search string
	private ArrayList<SubCategory> searchSubCategories(String searchString) {

		// Start
		SubCategory subCategory;
		ArrayList<SubCategory> subCategories = new ArrayList<SubCategory>();
		if (database == null)
			openDatabase();

		// Query DB
		String query = "SELECT ID _id, SCDesc FROM SubCats ORDER BY SCDesc;";
		// Every row is read and then filtered in Java with String.contains, which is
		// case-sensitive and matches anywhere in the name. Searching "ab" keeps "cab", and an
		// empty search keeps every row, still in SCDesc order.
		Cursor cursor = database.rawQuery(query, null);

		// Process records
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				String subCategoryName = cursor.getString(1);
				if (subCategoryName.contains(searchString)) {
					subCategory = new SubCategory();
					subCategory.setId(cursor.getLong(0));
					subCategory.setName(cursor.getString(1));
					subCategories.add(subCategory);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();

		return subCategories;
	}

	// Return subcategories belonging to the supplied id
	private ArrayList<SubCategory> getSubCategories(long categoryId) {

		// Start
		SubCategory subCategory;
		// Results keep SubCats ID order, and a category with no subcategories yields an empty list
		// rather than null.
		ArrayList<SubCategory> subCategories = new ArrayList<SubCategory>();
		if (database == null)
			openDatabase();

		// Query DB
		String query = "SELECT ID _id, SCDesc FROM SubCats WHERE MainCatID = "
				+ categoryId + " ORDER BY ID;";
		Cursor cursor = database.rawQuery(query, null);

		// Process records
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				subCategory = new SubCategory();
				subCategory.setId(cursor.getLong(0));
				subCategory.setName(cursor.getString(1));
				cursor.moveToNext();
				subCategories.add(subCategory);
			}
		}
		cursor.close();
		return subCategories;
	}

	private void copyDatabase() throws IOException {
		// Open the database packaged with the application
		InputStream input = context.getAssets().open("hashtomriazi_96.dat");

		// The destination database
		OutputStream output = new FileOutputStream(dbPath);

		// Copy the database over
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at the end of the asset, which ends the loop. Each pass writes only the
		// bytes actually read, so a final partial 1024-byte buffer is copied without stale bytes.
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		// Close streams
		output.flush();
		output.close();
		input.close();
	}

	public long getFirstMainDataId(long subCategoryId) {
		if (database == null)
			openDatabase();
		// Returns the smallest ID in the whole MainData table, or -1 when the table is empty.
		String query = "SELECT ID _id FROM MainData ORDER BY ID;";
		Cursor cursor = database.rawQuery(query, null);
		long id = -1;
		if (cursor.moveToFirst())
			id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	// Given main data id return the name of its sub-category
	public String getMainDataName(Long mainDataId) {

		// Start
		String name = null;
		if (database == null)
			openDatabase();

		// Query DB
		String query = "SELECT SCDesc FROM MainData JOIN SubCats ON MainData.SubCatID = SubCats.ID WHERE MainData.ID = "
				+ mainDataId + ";";

		// Retrieve result
		Cursor cursor = database.rawQuery(query, null);
		// A null mainDataId is concatenated as the text null, and "ID = null" matches no row in
		// SQL. The method then returns null, just as it does for an unknown id.
		if (cursor.moveToFirst())
			name = cursor.getString(0);
		cursor.close();

		return name;
	}

	// Return a single search result category holding the matching subcategories
	public ArrayList<Category> searchCategories(String searchString) {
		// Start
		Category category;
		ArrayList<Category> categories = new ArrayList<Category>();
		if (database == null)
			openDatabase();

		// Build result category
		category = new Category();
		// The single result group always exists, with id -1 and a fixed label, even when nothing
		// matched and its list is empty.
		category.setId(-1);
		category.setName("\u0646\u062a\u06cc\u062c\u0647 \u062c\u0633\u062a\u062c\u0648");
		category.setSubCategories(searchSubCategories(searchString));
		categories.add(category);

		// Done
		return categories;
	}

	public void prepareDatabase() throws IOException {
		// The copy runs only when databaseExists fails to open the file, so an existing copy is
		// not overwritten. Before copying, getReadableDatabase lets SQLiteOpenHelper create the
		// database directory and a file at dbPath, which copyDatabase then replaces.
		if (!databaseExists()) {
			// Get a readable database before copying over it
			this.getReadableDatabase();
			try {
				copyDatabase();
			} catch (IOException ioe) {
				Log.w("DBHelper", "Error copying database!");
				// Because the failure is wrapped as an Error, handlers for IOException or
				// Exception do not catch it.
				throw new Error("Error copying database!");
			}
		}
	}

	public long getLastMainDataId(long subCategoryId) {
		if (database == null)
			openDatabase();
		String query = "SELECT ID _id FROM MainData ORDER BY ID;";
		Cursor cursor = database.rawQuery(query, null);
		long id = -1;
		// moveToLast on the ID-ordered cursor gives the largest ID, or -1 for an empty table.
		if (cursor.moveToLast())
			id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	/**
	 * onCreate and onUpgrade do nothing: the tables come from the copied asset, so the file made
	 * by getReadableDatabase gets no schema of its own.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	// Open connection to database
	public void openDatabase() {
		try {
			// Opened read-only and without localized collators, so no locale setup runs on the
			// file. A failure becomes an Error, so any lazy open in the query methods can end in
			// an Error instead of returning.
			database = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException ex) {
			// Couldn't open DB
			Log.w("DBHelper", "Error opening DB.");
			throw new Error("Error opening DB.");
		}
	}

	// Return the first main data id associated with the sub category whose id
	// is provided, return -1 if no match is found
	public long findMainDataBySubCat(long subCategoryId) {
		if (database == null)
			openDatabase();
		String query = "SELECT ID _id FROM MainData WHERE SubCatID = "
				+ subCategoryId + ";";
		Cursor cursor = database.rawQuery(query, null);
		long id = -1;
		if (cursor.moveToFirst())
			id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	public boolean databaseExists() {
		SQLiteDatabase db = null;
		try {
			// The file counts as present only if it opens as a read-only SQLite database, so a
			// missing or unreadable file counts as absent. A successful probe handle is closed at
			// once so it does not stay open beside the shared one.
			db = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READONLY
							| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException ex) {
			// Couldn't open DB
		}
		if (db != null)
			db.close();
		return db != null;
	}

	@Override
	public synchronized void close() {
		// Closes the lazily opened query handle first, then whatever SQLiteOpenHelper itself
		// opened.
		if (database != null)
			database.close();
		super.close();
	}

	public ContentRecord getContent(long dataId) {
		ContentRecord content = new ContentRecord();
		if (database == null)
			openDatabase();
		// The column order in this SELECT fixes the indexes 0 to 4 read below.
		String query = "SELECT ID _id, SubCatID, aText, aPicture, aSound FROM MainData WHERE ID = "
				+ dataId + ";";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
			content.setId(cursor.getLong(0));
			content.setSubCatId(cursor.getLong(1));
			// The text and both blobs go through PayloadRestorer before they are stored, so the
			// record holds what those methods return, not the raw column values.
			content.setText(PayloadRestorer.unshiftChars(cursor.getString(2)));
			content.setPicture(PayloadRestorer.prependJpegHeader(cursor
					.getBlob(3)));
			content.setSound(PayloadRestorer.prependId3Header(cursor.getBlob(4)));
		} else {
			// With no matching row, the record gets -1 ids, a fixed message as its text, and no
			// picture or sound.
			content.setId(-1);
			content.setSubCatId(-1);
			content.setText("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0645\u0648\u062c\u0648\u062f \u0646\u06cc\u0633\u062a.");
			content.setPicture(null);
			content.setSound(null);
		}
		cursor.close();
		return content;
	}

	// Return a list of categories and their subcategories
	public ArrayList<Category> getCategories() {
		// Start
		Category category;
		ArrayList<Category> categories = new ArrayList<Category>();
		if (database == null)
			openDatabase();

		// Query categories
		String query = "SELECT ID _id, MCDesc FROM MainCats ORDER BY ID;";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				category = new Category();
				category.setId(cursor.getLong(0));
				category.setName(cursor.getString(1));
				// Each category runs its own SubCats query while the outer cursor stays open, so N
				// categories cost N+1 queries; every subcategory list is non-null.
				category.setSubCategories(getSubCategories(cursor.getLong(0)));
				cursor.moveToNext();
				categories.add(category);
			}
		}
		cursor.close();
		return categories;
	}
}
