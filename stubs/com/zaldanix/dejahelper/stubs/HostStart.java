package com.zaldanix.dejahelper.stubs;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.startup.InitializationProvider;

import com.zaldanix.dejahelper.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host, Robolectric standing in for the phone: sets up the phone's content
 * providers (PhoneContentProvider) and the start-up provider that starts WorkManager, launches
 * MainActivity as the launcher does and prints what the screen shows and the options menu's titles.
 * Run it with: mvn -B -q test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart
{
	@Test
	public void start()
	{
		Robolectric.buildContentProvider(PhoneContentProvider.class).create(PhoneContentProvider.AUTHORITIES);
		Robolectric.setupContentProvider(InitializationProvider.class, "com.zaldanix.dejahelper.androidx-startup");

		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		System.out.println("Screen:");
		printTexts(activity.getWindow().getDecorView());

		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		System.out.println("Options menu:");
		for (int i = 0; i < menu.size(); i++)
			System.out.println("  " + menu.getItem(i).getTitle() + (menu.getItem(i).isCheckable() ? (menu.getItem(i).isChecked() ? " [x]" : " [ ]") : ""));
	}

	private static void printTexts(View view)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
