package com.dradenor.MahmoudKhalilAlHusaryQuran;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

/**
 * Base of every screen: sets the screen's layout and toolbar, and adds one options-menu entry per
 * class of getActivityClasses(), so that every screen is reachable from every other.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	static final String EXTRA_NAVIGATION_PAGE = "com.dradenor.MahmoudKhalilAlHusaryQuran.NAVIGATION_PAGE";

	// Menu item ids of the navigation entries: NAVIGATION_ITEM_ID + index in getActivityClasses().
	// Resource ids start at 0x7f000000, so these never collide with a screen's own menu items.
	static final int NAVIGATION_ITEM_ID = 0x1000;

	/** The ad policy: the ad key "none" (or none at all) means no ads. */
	public static class AdPolicy {
		public boolean isAllowed(Context context, String adType) {
			return !TextUtils.isEmpty(adType) && !"none".equals(adType);
		}
	}

	protected abstract void setContentLayout();

	protected abstract String getActivityTitle();

	/** The screen kind ("Audio", "HTML Archive"). */
	protected abstract String getActivityType();

	public abstract String[] getActivityClasses();

	protected abstract boolean shouldShowAds();

	/** Re-requests the screen's ads; screens add their banner after calling this. */
	public void refreshAds() {
	}

	/** Toolbar colours; -1 means the theme gives none. */
	protected void applyColors(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (shouldShowAds()) {
			refreshAds();
		}
	}

	protected void setActivityTitle(int titleResId) {
		View toolbar = findViewById(R.id.toolbar);
		if (toolbar instanceof Toolbar) {
			setSupportActionBar((Toolbar) toolbar);
		}
		setTitle(titleResId);
		applyColors(-1, -1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return createOptionsMenu(getMenuInflater(), menu);
	}

	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		String[] classes = getActivityClasses();
		for (int i = 0; i < classes.length; i++) {
			menu.add(Menu.NONE, NAVIGATION_ITEM_ID + i, Menu.NONE, getEntryTitle(classes[i]));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int index = item.getItemId() - NAVIGATION_ITEM_ID;
		String[] classes = getActivityClasses();
		if (index >= 0 && index < classes.length) {
			if (!openEntry(classes[index], null)) {
				Toast.makeText(this, getString(R.string.failed_to_open_url, classes[index]), Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Title of a navigation entry: the string <SimpleName>_activity_title, or the simple name. */
	String getEntryTitle(String className) {
		String name = className.substring(className.lastIndexOf('.') + 1);
		int id = getResources().getIdentifier(name + "_activity_title", "string", getPackageName());
		return id != 0 ? getString(id) : name;
	}

	/**
	 * Opens a navigation entry: an Activity is started (with the page as NAVIGATION_PAGE, if
	 * given); any other class is created and its runIntent(Context) called. Returns false when the
	 * class can't be opened.
	 */
	boolean openEntry(String className, String page) {
		String name = className.indexOf('.') < 0 ? AndromoActivity.class.getPackage().getName() + "." + className : className;
		try {
			Class<?> cls = Class.forName(name);
			if (Activity.class.isAssignableFrom(cls)) {
				Intent intent = new Intent(this, cls);
				if (!TextUtils.isEmpty(page)) {
					intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
				}
				startActivity(intent);
			} else {
				cls.getMethod("runIntent", Context.class).invoke(cls.newInstance(), this);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
