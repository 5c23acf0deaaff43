/*
 * Favorite categories coded 1 and 2; valueOf(int) returns the matching constant, or null for any
 * other code.
 */
package ru.calririo.entity;

public enum FavoriteCategory {

	PUBLICATION(1), FORUM(2);

	private int value;


	private FavoriteCategory(int key) {
		value = key;
	}

	public static FavoriteCategory valueOf(int key) {
		for (FavoriteCategory kv : FavoriteCategory.values()) {
			if (kv.value == key) {
				return kv;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}
}
