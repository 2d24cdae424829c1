/*
 * Holds one promoted app entry: a logo resource id kept as given and three texts looked up from
 * string resources once, then served through plain getters.
 */
package com.galmera.ad;

import android.content.Context;

/**
 * One of the maker's apps shown in About: its logo, and its name, description and package name
 * read from string resources.
 */
public class Product {
	private final int _logoResId;
	private final String _name;
	private final String _description;
	private final String _packageName;

	/**
	 * Each id is resolved here with the context's current resources, so a later change of language
	 * is not reflected in this object.
	 */
	public Product(Context ctx, int logoResId, int titleResId, int detailResId, int packageResId) {
		_logoResId = logoResId;
		_name = ctx.getString(titleResId);
		_description = ctx.getString(detailResId);
		_packageName = ctx.getString(packageResId);
	}

	public int getLogoResId() {
		return _logoResId;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public String getPackageName() {
		return _packageName;
	}
}
