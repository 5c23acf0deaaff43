/*
 * Maps each ad placement in the app to a one-character position code, the digits '0' to '9' and
 * then 'a', read back through getPositionId.
 */
package ru.calririo.entity;

public enum AdPositionId {
    FULLSCREEN('0'),
    STANDART('1'),
    RUBRICATOR('2'),
    SIDE_MENU('3'),
    GALLERY('4'),
    SEARCH('5'),
    TOPIC('6'),
    FAVORITE('7'),
	COMMENT('8'),	
	RUBRICS_LIST('9'),
	ARTICLE('a');
    
    private final char mPositionId;
    
    private AdPositionId(char positionId) {
        mPositionId = positionId;
    }
    
    public char getPositionId() {
        return mPositionId;
    }

}
