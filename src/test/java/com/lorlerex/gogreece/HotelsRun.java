/*
 * Helpers shared by the hotel tests: flattening a view tree into one string, finding a list row by
 * its text, and reaching the hotels screen and searching it. The flattened text is what most
 * assertions compare.
 */
package com.lorlerex.gogreece;


import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


/** Base of the beaches, hotels and favourites tests: started screens, a position, list rows by text, the hotels search. */
public abstract class HotelsRun extends AppRun {

	/** The texts of a view and its children, each followed by "|". */
	static String text(View v) {
		// A TextView ends the recursion. Any view that is neither a TextView nor a ViewGroup adds
		// nothing. For example, a row holding a name, a kind and an address gives "Plaka
		// Rooms|Rooms|Plaka\nKydathineon 5|".
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	/** The shown row of the list whose texts hold that text. */
	static View row(ListView list, String part) {
		// Only the list's current children are searched, so a row that is not laid out is not
		// found. The error then lists every row's text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(part)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + part + " in " + text(list));
	}

	/** From home to the hotels screen. */
	Activity hotels() {
		home();
		return host.tap("grid_menu_hotels");
	}

	/** A search for the text as the keyboard's search key sends it. */
	Activity search(Activity a, String text) {
		EditText field = a.findViewById(R.id.hotels_text_search);
		field.setText(text);
		// The search runs as it does from the keyboard's search key. settle then returns whichever
		// activity is on top.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return host.settle();
	}

	static String list(Activity a) {
		return text(a.findViewById(R.id.hotels_listview));
	}
}
