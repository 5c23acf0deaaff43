/*
 * Reports whether keyword occurs in value, comparing chars exactly: value chars are skipped until
 * the first keyword char matches, then each following char must match in sequence. Null input
 * gives false; an empty keyword gives true.
 */
package ru.calririo.utils;

public class StringMatcher {
	
	public static boolean match(String value, String keyword){
		
		boolean isMatch = false;
		
		if(value!=null && keyword!=null && keyword.length()<=value.length()){
			int valueIndex = 0;
			int keywordIndex = 0;
			while(valueIndex<value.length() && keywordIndex<keyword.length()){
				if(keyword.charAt(keywordIndex)==value.charAt(valueIndex)){
					keywordIndex++;
					valueIndex++;
				}else{
					if(keywordIndex>0){
						break;
					}else{
						valueIndex++;
					}
				}
			}
			if(keywordIndex==keyword.length()){
				isMatch = true;
			}
		}
		
		return isMatch;
	}
}
