package ru.calririo.utils.UI;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.calririo.R;

/**
 * Static helpers for views. They cover the screen size, typeface and enabled state across a
 * RadioGroup's children, sizing a ListView to its full content, and rendering forum quote markup
 * as styled text. Each method works only on the views or text passed in and keeps no state.
 */
public final class UIHelper {
	/**
	 * Matches the markup of R.string.quote_template: [quote=username]text[/quote].
	 */
	private static final Pattern QUOTE = Pattern.compile("\\[quote=(.*?)\\](.*?)\\[/quote\\]", Pattern.DOTALL);

	private UIHelper() {
	}

	/**
	 * Display size in pixels: x is the width, y the height.
	 */
	public static Point getScreenSize(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		// Display.getSize reports the area available to the app, which can leave out system
		// decorations such as a navigation bar.
		wm.getDefaultDisplay().getSize(size);
		return size;
	}

	public static void setRadioGroupTypeFace(RadioGroup group, Typeface tf) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				((RadioButton) child).setTypeface(tf);
			}
		}
	}

	/**
	 * The group and each child are set one by one, since toggling the group alone does not reach
	 * its buttons.
	 */
	public static void setRadioGroupState(RadioGroup group, boolean enabled) {
		group.setEnabled(enabled);
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setEnabled(enabled);
		}
	}

	/**
	 * Makes a list inside a ScrollView as tall as all its rows, so it does not scroll by itself.
	 */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		// Rows measured against the list's real width wrap text as they will on screen. Before the
		// first layout the width is 0, so rows are measured unbounded instead.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(lv.getWidth(),
				lv.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row view is built for each position with no convertView, so the cost grows
			// with the adapter's count.
			View row = adapter.getView(i, null, lv);
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		// Dividers sit only between rows: three rows of 40 px with a 2 px divider give 120 + 2*2 =
		// 124 px. An empty adapter gives 0, and the list's own padding is not added.
		params.height = height + lv.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		lv.setLayoutParams(params);
		lv.requestLayout();
	}

	/**
	 * Shows each quote as the quoted user's name in bold, then the quoted text, both in italic
	 * gray.
	 */
	public static CharSequence formatTextWithQuote(Context ctx, String text) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		Matcher m = QUOTE.matcher(text);
		int last = 0;
		// Reluctant groups with DOTALL end each match at the first [/quote] after its start,
		// across line breaks. For "[quote=Ann]hi[/quote] ok" the result is "Ann:\nhi ok", with
		// "Ann:\nhi" styled.
		while (m.find()) {
			// Copies the plain text between the previous match and this one.
			result.append(text, last, m.start());
			int start = result.length();
			// The bold span covers the name and its colon line break. The italic and gray spans
			// start at the same point and run through the quoted text.
			result.append(m.group(1)).append(":\n");
			result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.append(m.group(2));
			result.setSpan(new StyleSpan(Typeface.ITALIC), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			result.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.gray)), start,
					result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			last = m.end();
		}
		// Appends the tail after the last match, or the whole text when nothing matched.
		result.append(text, last, text.length());
		return result;
	}
}
