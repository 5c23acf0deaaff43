/*
 * Caches eight typefaces, each loaded from the application's assets on the first call to its
 * getter and returned as the same instance afterwards. The Arial getters read Liberation Sans
 * files and the Georgia getters read Liberation Serif files under fonts/. Assets come from
 * WomanApp.getInstance(), so the getters depend on that instance being available.
 */
package ru.calririo.utils.UI;

import android.graphics.Typeface;

import ru.calririo.WomanApp;

/**
 * Кэш для шрифтов
 */
public class FontUtil {
	/**
	 * Each field stays null until its getter runs once; nothing resets it afterwards.
	 */
	private static Typeface _arialBold;
	private static Typeface _arialBoldItalic;
	private static Typeface _arialItalic;
	private static Typeface _arialRegular;
	private static Typeface _georgiaBold;
	private static Typeface _georgiaBoldItalic;
	private static Typeface _georgiaItalic;
	private static Typeface _georgiaRegular;

	/*
	 * Arial Bold Font
	 */
	public static Typeface getArialBold() {
		if (_arialBold == null) {
			// createFromAsset throws when the file is missing, which leaves the field null, so the
			// next call tries the load again.
			_arialBold = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSans-Bold.ttf");
		}
		return _arialBold;
	}

	/*
	 * Arial Italic Bold Font
	 */
	public static Typeface getArialBoldItalic() {
		if (_arialBoldItalic == null) {
			_arialBoldItalic = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSans-BoldItalic.ttf");
		}
		return _arialBoldItalic;
	}

	/*
	 * Arial Italic Font
	 */
	public static Typeface getArialItalic() {
		if (_arialItalic == null) {
			_arialItalic = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSans-Italic.ttf");
		}
		return _arialItalic;
	}

	/*
	 * Arial Regular Font
	 */
	public static Typeface getArialRegular() {
		if (_arialRegular == null) {
			_arialRegular = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSans-Regular.ttf");
		}
		return _arialRegular;
	}

	/*
	 * Georgia Bold Font
	 */
	public static Typeface getGeorgiaBold() {
		if (_georgiaBold == null) {
			_georgiaBold = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSerif-Bold.ttf");
		}
		return _georgiaBold;
	}

	/*
	 * Georgia Italic Bold Font
	 */
	public static Typeface getGeorgiaBoldItalic() {
		if (_georgiaBoldItalic == null) {
			_georgiaBoldItalic = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSerif-BoldItalic.ttf");
		}
		return _georgiaBoldItalic;
	}

	/*
	 * Georgia Italic Font
	 */
	public static Typeface getGeorgiaItalic() {
		if (_georgiaItalic == null) {
			_georgiaItalic = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSerif-Italic.ttf");
		}
		return _georgiaItalic;
	}

	/*
	 * Georgia Regular Font
	 */
	public static Typeface getGeorgiaRegular() {
		if (_georgiaRegular == null) {
			_georgiaRegular = Typeface.createFromAsset(WomanApp.getInstance().getAssets(), "fonts/LiberationSerif-Regular.ttf");
		}
		return _georgiaRegular;
	}
}
