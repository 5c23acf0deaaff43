/*
 * Rubric kinds coded 1 to 6, held in Rubric.type; valueOf(int) returns the matching kind or null
 * for an unknown code.
 */
package ru.calririo.entity;

public enum RubricType {
	
	ANNOUNCEMENTS(1), 
	ARTICLES_LIST(2), 
	HOROSCOPE(3), 
	FORUM(4), 
	CONTEST(5),
	CELEBRITY_ENCICLOPEDIA(6);

	private int value;


	private RubricType(int key) {
		value = key;
	}

	public static RubricType valueOf(int key) {
		for (RubricType kv : RubricType.values()) {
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
