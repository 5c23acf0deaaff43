/*
 * Reads and writes app settings in the default SharedPreferences: the small-ad flag, the anonymous
 * nickname and email, the logged-in user's profile fields and token, two boolean toggles and the
 * rubricator order. Every setter writes through commit(), so the value is on disk when the call
 * returns. Login data is saved together by saveAuthCredentials and removed together by
 * deleteUserAuth, which also clears cookies through NetworkUtil. The rubricator order is one
 * '&'-joined string, paired with a changed flag that every save or removal raises and only
 * removeRubricatorOrderChanged lowers.
 */
package ru.calririo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

import ru.calririo.entity.UserProfile;

public class SettingsUtils {
	/**
	 * Keys under which each value is stored; changing one of these strings leaves data saved under
	 * the old name unreachable.
	 */
	public static String KEY_AD_SMALL_ENABLED = "ad_small_enabled";
	public static String KEY_ANONIM_NICKNAME = "anonim_nickname";
	public static String KEY_ANONIM_EMAIL = "anonim_email";
//AFTER LOGGING IN
	public static String KEY_NICKNAME = "nickname";
	public static String KEY_LOGIN = "login";
	public static String KEY_EMAIL = "email";	
	public static String KEY_USER_PIC_LINK = "userpicLink";
	public static String KEY_USER_PROFILE_LINK = "userprofileLink";	
	public static String KEY_USER_TOKEN = "userToken";
//USUAL PREFERENCES
	public static String KEY_SUBSCRIBE_UPDATES = "subscribe_updates";
	public static String KEY_TRANSLIT = "translit";
//FOR RUBRICATOR
	public static String KEY_RUBRICATOR_ORDER = "rubord";
	public static String KEY_RUBRICATOR_ORDER_CHANGED = "rubordchng";
	
	/**
	 * Defaults to true, so the small banner counts as enabled until false has been stored.
	 */
	public static boolean isAdSmallEnabled(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_AD_SMALL_ENABLED, true);
	}
	
	public static void setAdSmallEnabled(Context ctx, boolean enabled){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(KEY_AD_SMALL_ENABLED, enabled).commit();
	}
	
	/**
	 * Writes all six profile fields in one commit; user must be non-null. A null value passed to
	 * putString removes that key, so a null nickname, login, email, profile link or token leaves
	 * hasAuthCredentials returning false.
	 */
	public static void saveAuthCredentials(Context ctx, UserProfile user){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString(KEY_NICKNAME, user.getNickname())
				.putString(KEY_LOGIN, user.getLogin())
				.putString(KEY_EMAIL, user.getEmail())
				.putString(KEY_USER_PIC_LINK, user.getUserpicLink())
				.putString(KEY_USER_PROFILE_LINK, user.getUserprofileLink())			
				.putString(KEY_USER_TOKEN, user.getUserToken())		
				.commit();
	}
	
	/**
	 * True only when five of the six login keys exist; the userpic link is not checked, so a user
	 * saved without a picture still counts as logged in.
	 */
	public static boolean hasAuthCredentials(Context ctx){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		return 
				prefs.contains(KEY_NICKNAME) 
				&& prefs.contains(KEY_LOGIN)
				&& prefs.contains(KEY_EMAIL)
				&& prefs.contains(KEY_USER_PROFILE_LINK)
				&& prefs.contains(KEY_USER_TOKEN);
	}
	
	/**
	 * This and the following string getters return null when the key was never saved or was
	 * removed by deleteUserAuth.
	 */
	public static String getUserToken(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_USER_TOKEN, null);
	}
	
	public static String getNickName(Context ctx){
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_NICKNAME, null);
	}
	
	public static String getUserEmail(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_EMAIL, null);
	}

	public static String getUserProfileLink(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_USER_PROFILE_LINK, null);
}
	
	public static String getUserPic(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_USER_PIC_LINK, null);
}
	
	public static String getAnonimNickName(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_ANONIM_NICKNAME, null);
	}
	
	public static void setAnonimNickName(Context ctx, String name) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(KEY_ANONIM_NICKNAME, name).commit();
	}
	
	public static void setUserPic(Context ctx, String userPic){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(KEY_USER_PIC_LINK, userPic).commit();
	}
	
	public static String getAnonimEmail(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_ANONIM_EMAIL, null);
	}
	
	public static void setAnonimEmail(Context ctx, String name) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(KEY_ANONIM_EMAIL, name).commit();
	}
	
	public static boolean getIsSubscribeUpdates(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx)
		.getBoolean(KEY_SUBSCRIBE_UPDATES, false);
	}
	
	public static void setSubscribeUpdates(Context ctx, boolean subscribe) {
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit().putBoolean(KEY_SUBSCRIBE_UPDATES, subscribe).commit();
	}
	
	public static boolean getTranslit(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx)
		.getBoolean(KEY_TRANSLIT, false);
	}
	
	public static void setTranslit(Context ctx, boolean translit) {
		PreferenceManager.getDefaultSharedPreferences(ctx)
		.edit().putBoolean(KEY_TRANSLIT, translit).commit();
	}

	/**
	 * Removes exactly the six keys written by saveAuthCredentials in one commit, then calls
	 * NetworkUtil.clearWomanCookies once the preferences are gone.
	 */
	public static void deleteUserAuth(Context ctx) {
		
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
			.remove(KEY_EMAIL)
			.remove(KEY_LOGIN)
			.remove(KEY_NICKNAME)
			.remove(KEY_USER_PIC_LINK)
			.remove(KEY_USER_PROFILE_LINK)			
			.remove(KEY_USER_TOKEN)
		.commit();	
		NetworkUtil.clearWomanCookies();

	}
	
	/**
	 * Each element is followed by '&', so {"3=true", "5=false"} is stored as "3=true&5=false&". A
	 * null array changes nothing, not even the changed flag. An element containing '&' would be
	 * read back as several entries.
	 */
	public static void saveRubricatorOrder(Context ctx, String[] order){
		if(order!=null){
			StringBuilder orderBuilder = new StringBuilder();
			for(int i = 0 ; i < order.length ; i++){
				orderBuilder.append(order[i]).append("&");
			}
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().
					putString(KEY_RUBRICATOR_ORDER, orderBuilder.toString()).
					putBoolean(KEY_RUBRICATOR_ORDER_CHANGED, true).
			commit();
		}	
	}
	
	/**
	 * Deleting the order still raises the changed flag, so the switch back to no saved order is
	 * reported like any other change.
	 */
	public static void removeRubricatorOrder(Context ctx){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(KEY_RUBRICATOR_ORDER)
		.putBoolean(KEY_RUBRICATOR_ORDER_CHANGED, true)
		.commit();
	}
	
	/**
	 * Splits the stored string on '&'; StringTokenizer skips empty tokens, so the trailing '&'
	 * adds no element and "3=true&5=false&" yields two. Returns null when nothing is saved, and an
	 * empty array when an empty array was saved.
	 */
	public static String[] getRubricatorOrder(Context ctx){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String[] rubricatorOrder = null;
		String savedString = prefs.getString(KEY_RUBRICATOR_ORDER, null);
		if(savedString!=null){
			StringTokenizer st = new StringTokenizer(savedString, "&");
			rubricatorOrder = new String[st.countTokens()];
			for(int i = 0; i<rubricatorOrder.length; i++){
				rubricatorOrder[i] = st.nextToken();
			}			
		}
		return rubricatorOrder;
	}
	
	/**
	 * Each entry is read as "id=flag", and ids whose flag parses as true are kept in stored order:
	 * "3=true&5=false&7=true&" gives [3, 7]. Boolean.parseBoolean treats anything other than
	 * "true" (any case) as false. Returns null when no order is saved; an entry without '=' throws
	 * NoSuchElementException and a non-numeric id throws NumberFormatException.
	 */
	public static ArrayList<Integer> getRubricatorCheckedOrder(Context ctx){
		String[] rubricatorOrder = getRubricatorOrder(ctx);
		ArrayList<Integer> rubricatorCheckedOrder = ((rubricatorOrder==null)?null:new ArrayList<Integer>());
		
		if(rubricatorOrder!=null){
			for(int i = 0; i < rubricatorOrder.length; i++){
		    	StringTokenizer st = new StringTokenizer(rubricatorOrder[i], "=");
		    	int id = Integer.valueOf(st.nextToken());
		    	boolean checked = Boolean.parseBoolean(st.nextToken());
		    	if(checked){
		    		rubricatorCheckedOrder.add(id);
		    	}
		    }
		}
		
		return rubricatorCheckedOrder;
	}
	
	/**
	 * False when the flag was never written or was last lowered by removeRubricatorOrderChanged.
	 */
	public static boolean isRubricatorOrderChanged(Context ctx){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return prefs.getBoolean(KEY_RUBRICATOR_ORDER_CHANGED, false);
	}
	
	/**
	 * Stores false rather than removing the key; isRubricatorOrderChanged reads both the same way.
	 */
	public static void removeRubricatorOrderChanged(Context ctx){
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(KEY_RUBRICATOR_ORDER_CHANGED, false).
		commit();	
	}
}
