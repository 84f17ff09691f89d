package com.bridelin.webdav.dasl;

/**
 * An inline view that a DASL search adds to the FROM clause of a directory entry query.
 */
public interface CustomPropertyInlineView {
	/**
	 * Returns SQL text, not values; it is placed in the FROM clause.
	 */
	String getInlineViewsSql();
}
