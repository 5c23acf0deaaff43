/*
 * Kinds of favorite item coded 1 to 4; valueOf(int) maps a code back to its kind and gives null
 * when nothing matches.
 */
package ru.calririo.entity;

public enum FavoriteType {
	RUBRIC(1),
	ARTICLE(2),
	TAG(3),
	TOPIC(4);

	private int value;
	
	private FavoriteType(int key) {
		value = key;
	}

	public static FavoriteType valueOf(int key) {
		for (FavoriteType f : FavoriteType.values()) {
			if (f.value == key) { 
				return f;
			}
		}
		return null;
	}

	public int getValue() {
		return value;
	}
}
