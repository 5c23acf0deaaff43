/*
 * Lists celebrities alphabetically by first or last name under sticky letter headers, with a side
 * index of section letters. addAll and setSortBy both re-sort the whole list, rebuild the distinct
 * initials into mSections, and refresh. The initial shown in headers comes from getItemForIndex,
 * which uppercases the first character of the active name and maps non-letters to "#". Names must
 * be non-empty, since both headers and sorting read their first character.
 */
package ru.calririo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.calririo.R;
import ru.calririo.entity.Celebrity;
import ru.calririo.utils.StringMatcher;
import ru.calririo.utils.UI.FontUtil;

public class CelebrityAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	private final LayoutInflater mInflater;
	/**
	 * Section letters of the alphabet index.
	 */
	private String[] mSections = { "#" };
	private ArrayList<Celebrity> mCelebrities;
	/**
	 * Selects both the sort key and which tag name each row displays; FNAME unless set otherwise.
	 */
	private CelebrityAdapter.SortBy mSortBy;

	public enum SortBy {
		FNAME, LNAME;
	}

	public CelebrityAdapter(Context context) {
		this(context, null, null);
	}

	/**
	 * The given list is copied in its current order; it is not sorted and mSections stays {"#"}
	 * until addAll or setSortBy is called.
	 */
	public CelebrityAdapter(Context context, ArrayList<Celebrity> celebrities,
			SortBy sortBy) {
		mCelebrities = new ArrayList<Celebrity>();
		mSortBy = SortBy.FNAME;
		mInflater = LayoutInflater.from(context);
		if (celebrities != null)
			mCelebrities.addAll(celebrities);
		if (sortBy != null)
			mSortBy = sortBy;
	}

	@Override
	public int getCount() {
		return mCelebrities.size();
	}

	@Override
	public Celebrity getItem(int position) {
		return mCelebrities.get(position);
	}

	/**
	 * For a last name starting with "ä" this returns "Ä"; for "1st" it returns "#".
	 */
	public String getItemForIndex(int position) {
		String index = (mSortBy == SortBy.FNAME ? mCelebrities.get(position)
				.getCelebrityFName() : mCelebrities.get(position)
				.getCelebrityLName()).subSequence(0, 1).toString().toUpperCase();
		if (!Character.isLetter(index.charAt(0)))
			index = "#";
		return index;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row layout's root must be a TextView, since it is cast directly.
			convertView = mInflater.inflate(R.layout.row_celebrity, parent,
					false);
			((TextView) convertView).setTypeface(FontUtil.getArialBold());
		}
		((TextView) convertView).setText((mSortBy == SortBy.FNAME ? mCelebrities
				.get(position).getTagName() : mCelebrities.get(position)
				.getLTagName()));
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_celebrity_header,
					parent, false);
			((TextView) convertView).setTypeface(FontUtil.getArialBold());
		}
		((TextView) convertView).setText(getItemForIndex(position));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Uses the initial's character code, so all rows with one initial share a header and every
		// non-letter name falls under the single "#" header.
		return getItemForIndex(position).charAt(0);
	}

	/**
	 * New items are merged and the whole list re-sorted, so positions of existing items can move.
	 */
	public void addAll(List<Celebrity> content) {
		mCelebrities.addAll(content);
		sort();
		updateSections();
		notifyDataSetChanged();
	}

	/**
	 * Because the list is sorted first, sections come out in display order, each initial once.
	 */
	private void updateSections() {
		ArrayList<String> sections = new ArrayList<String>();
		for (int i = 0; i < mCelebrities.size(); i++) {
			String str = getItemForIndex(i);
			if (!sections.contains(str))
				sections.add(str);
		}
		mSections = sections.toArray(new String[sections.size()]);
	}

	/**
	 * Re-sorts by the new key and rebuilds sections, since both depend on which name is active.
	 */
	public void setSortBy(SortBy sort) {
		mSortBy = sort;
		sort();
		updateSections();
		notifyDataSetChanged();
	}

	/**
	 * Both comparators share one set of rules. Letters come before non-letters. Initials in
	 * 0x400–0x4FF (all Cyrillic, Ё included) come before initials in 0x41–0x5A or 0x61–0x24F
	 * (Latin, accented letters included). Everything else is a case-insensitive compare of the
	 * whole name, which orders by UTF-16 code and on its own would put those Latin ranges first.
	 */
	private void sort() {
		Comparator<Celebrity> comparator;
		switch (mSortBy) {
		case LNAME:
			comparator = new Comparator<Celebrity>() {

				@Override
				public int compare(Celebrity lhs, Celebrity rhs) {
					int result = -1;
					final char upperLatinBegin = 0x0041;
					final char upperLatinEnd = 0x005a;
					final char cyrillicBegin = 0x0400;
					final char cyrillicEnd = 0x04FF;
					final char latinBegin = 0x0061;
					final char latinEnd = 0x024f;
					// Only the first UTF-16 unit is compared for the script rules; an empty last
					// name throws here.
					int lhsChar = lhs.getCelebrityLName().charAt(0);
					int rhsChar = rhs.getCelebrityLName().charAt(0);
					// Letters go before non-letters.
					if (Character.isLetter(lhsChar)
							&& !Character.isLetter(rhsChar))
						result = -1;
					else if (Character.isLetter(rhsChar)
							&& !Character.isLetter(lhsChar))
						result = 1;
					// Lhs is in Cyrillic, rhs is in Latin.
					else if (lhsChar >= cyrillicBegin && lhsChar <= cyrillicEnd
							&& ((rhsChar >= upperLatinBegin && rhsChar <= upperLatinEnd)
							|| (rhsChar >= latinBegin && rhsChar <= latinEnd)))
						result = -1;
					// Lhs is in Latin, rhs is in Cyrillic.
					else if (rhsChar >= cyrillicBegin && rhsChar <= cyrillicEnd
							&& ((lhsChar >= upperLatinBegin && lhsChar <= upperLatinEnd)
							|| (lhsChar >= latinBegin && lhsChar <= latinEnd)))
						result = 1;
					else
						result = lhs.getCelebrityLName().compareToIgnoreCase(
								rhs.getCelebrityLName());
					// Example: a name starting with 0x411 against one starting with 0x41 returns
					// -1, so the Cyrillic name comes first even though its code is higher.
					return result;
				}
			};
			break;
		case FNAME:
		default:// Sort by first name by default.
			comparator = new Comparator<Celebrity>() {

				@Override
				public int compare(Celebrity lhs, Celebrity rhs) {
					int result = -1;
					final char upperLatinBegin = 0x0041;
					final char upperLatinEnd = 0x005a;
					final char cyrillicBegin = 0x0400;
					final char cyrillicEnd = 0x04FF;
					final char latinBegin = 0x0061;
					final char latinEnd = 0x024f;
					int lhsChar = lhs.getCelebrityFName().charAt(0);
					int rhsChar = rhs.getCelebrityFName().charAt(0);
					// Letters go before non-letters.
					if (Character.isLetter(lhsChar)
							&& !Character.isLetter(rhsChar))
						result = -1;
					else if (Character.isLetter(rhsChar)
							&& !Character.isLetter(lhsChar))
						result = 1;
					// Lhs is in Cyrillic, rhs is in Latin.
					else if (lhsChar >= cyrillicBegin && lhsChar <= cyrillicEnd
							&& ((rhsChar >= upperLatinBegin && rhsChar <= upperLatinEnd)
							|| (rhsChar >= latinBegin && rhsChar <= latinEnd)))
						result = -1;
					// Lhs is in Latin, rhs is in Cyrillic.
					else if (rhsChar >= cyrillicBegin && rhsChar <= cyrillicEnd
							&& ((lhsChar >= upperLatinBegin && lhsChar <= upperLatinEnd)
							|| (lhsChar >= latinBegin && lhsChar <= latinEnd)))
						result = 1;
					else
						result = lhs.getCelebrityFName().compareToIgnoreCase(
								rhs.getCelebrityFName());
					return result;
				}
			};
			break;
		}
		// Sorts mCelebrities in place; callers holding getCelebrities see the new order.
		Collections.sort(mCelebrities, comparator);
	}

	@Override
	public int getPositionForSection(int section) {
		// Walks from the requested section back toward 0 and returns the first row whose initial
		// matches; if nothing matches at all it returns row 0.
		for (int i = section; i >= 0; i--) { // In case there are no section
												// for that letter - look for
												// previous ones.
			for (int j = 0; j < getCount(); j++) {
				if (StringMatcher.match(getItemForIndex(j), mSections[i]))
					return j;
			}
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position reports section 0.
		return 0;
	}

	@Override
	public String[] getSections() {
		return mSections;
	}

	public ArrayList<Celebrity> getCelebrities() {
		// Returns the adapter's own list, so changes by the caller bypass sorting and section
		// updates.
		return mCelebrities;
	}

	public CelebrityAdapter.SortBy getSortBy() {
		return mSortBy;
	}
}
