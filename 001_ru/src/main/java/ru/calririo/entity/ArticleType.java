/*
 * Article kinds keyed by integer codes 1 to 8; valueOf(int) scans every constant and returns null
 * for an unknown code such as 9.
 */
package ru.calririo.entity;

public enum ArticleType {
	ARTICLE(1), 
	GALLERY(2), 
	PHOTO(3), 
	CONTEST(4), 
	CONTEST_RESULT(5), 
	POLL(6), 
	EXTERNAL(7), 
	CUSTOM(8);

	private int value;


	private ArticleType(int key) {
		value = key;
	}

	public static ArticleType valueOf(int key) { 
		for (ArticleType kv : ArticleType.values()) {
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
