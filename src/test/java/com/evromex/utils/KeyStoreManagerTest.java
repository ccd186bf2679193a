/*
 * Tests the game's key-value store through Main's storeKeyValue and getKeyValue and through
 * SecurePreferences. Values must outlive an activity restart. Storing an unchanged value must not
 * request a backup, while any change or deletion requests one. A value found only in the "storage"
 * preferences must be copied to "storage_new" once. Stores with another name or password must read
 * nothing of each other. Backup requests are counted through the shadow BackupManager.
 */
package com.evromex.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private int backups()
	{
		// Each dataChanged request raises this count, so the difference between two reads shows
		// how many writes asked for a backup.
		return shadowOf(new BackupManager(context)).getDataChangedCount();
	}

	@Test
	public void valuesOutliveARestartAndAnEmptyValueDeletes()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		game.get().storeKeyValue("coins", "120");
		game.get().storeKeyValue("name", "Brawler");
		int backups = backups();
		game.get().storeKeyValue("coins", "120");
		// Storing "120" again over "120" changes nothing, so no backup is asked for.
		assertEquals(backups, backups());
		game.pause().stop().destroy();

		Main main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
		assertEquals("120", main.getKeyValue("coins"));
		assertEquals("Brawler", main.getKeyValue("name"));
		main.storeKeyValue("coins", "");
		// The empty value deletes the key, counts as one change, and then reads back as "".
		assertEquals(backups + 1, backups());
		assertEquals("", main.getKeyValue("coins"));
	}

	@Test
	public void aValueOnlyInTheOldStoreMovesToTheNewOneOnce()
	{
		Main main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
		main.storeKeyValue("level", "7");
		// Clearing the new store leaves "level" only in the old one.
		context.getSharedPreferences("storage_new", Context.MODE_PRIVATE).edit().clear().commit();
		int backups = backups();

		assertEquals("7", main.getKeyValue("level"));
		// The first read copies the value across and asks for one backup.
		assertEquals(backups + 1, backups());
		context.getSharedPreferences("storage", Context.MODE_PRIVATE).edit().clear().commit();
		// Once the old store is cleared the value still reads from the new copy, with no further
		// backup.
		assertEquals("7", main.getKeyValue("level"));
		assertEquals(backups + 1, backups());
	}

	@Test
	public void storesWithAnotherNameOrPasswordReadNothingOfEachOther()
	{
		new SecurePreferences(context, "one", "secret", true).put("key", "value");
		assertEquals("value", new SecurePreferences(context, "one", "secret", true).getString("key"));
		assertEquals("", new SecurePreferences(context, "one", "other", true).getString("key"));
		assertEquals("", new SecurePreferences(context, "two", "secret", true).getString("key"));
		String stored = context.getSharedPreferences("one", Context.MODE_PRIVATE).getAll().toString();
		// Neither the key nor the value appears in the raw preferences, so both are stored
		// encoded.
		assertEquals(-1, stored.indexOf("key"));
		assertEquals(-1, stored.indexOf("value"));
	}
}
