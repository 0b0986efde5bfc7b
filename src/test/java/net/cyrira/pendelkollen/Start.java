package net.cyrira.pendelkollen;

import android.view.Menu;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here (not one of the tests): Robolectric launches MainActivity while the
 * Trafikverket stand-in runs, and the home screen is printed. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Rule
	public TrafikverketStandIn trafikverket = new TrafikverketStandIn();

	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + activity.getTitle() + " == (action bar: " + (activity.getActionBar() != null) + ")");
		ViewGroup fields = (ViewGroup) activity.findViewById(R.id.AutoCompleteTextViewHome).getParent();
		for (int i = 0; i < fields.getChildCount(); i++) {
			TextView field = (TextView) fields.getChildAt(i);
			System.out.println("[" + field.getHint() + "] " + field.getText());
		}
		Menu menu = new PopupMenu(activity, fields).getMenu();
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("menu: " + menu.getItem(i).getTitle());
		}
	}
}
