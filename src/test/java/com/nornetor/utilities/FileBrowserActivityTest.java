/*
 * Drives FileBrowserActivity over a temporary folder set up as external storage, launched through
 * launchFileBrowserActivityForResult in open or save mode. It lists ".." and folders before files
 * and fills the file field on a tap. It returns the chosen path with RESULT_OK or cancels. The
 * helpers reach views by position in its layout: a folder label, the list, a row whose second
 * child is the file field, and a row of Select and Cancel. These indices follow the browser's view
 * order and break if it changes.
 */
package com.nornetor.utilities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest
{
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	private Activity caller;
	private File root;

	@Before
	public void makeStorage() throws Exception
	{
		root = storage.getRoot();
		// Storage points at the temporary folder and reads as mounted, so the browser opens there.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mixed-case names check that sorting ignores case, and Alpha/inner.txt gives a folder to
		// enter.
		new File(root, "beta").mkdir();
		new File(root, "Alpha").mkdir();
		new File(root, "Alpha/inner.txt").createNewFile();
		for (String name : new String[] { "b.txt", "A.txt", "c.png" })
		{
			new File(root, name).createNewFile();
		}
		caller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Launches the browser the way a caller does, with the intent the caller started. */
	private FileBrowserActivity browse(boolean saveFile)
	{
		FileBrowserActivity.launchFileBrowserActivityForResult(caller, 7, saveFile);
		// The browser is built from the intent the caller actually sent, so the save flag travels
		// as it does in the app.
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
	}

	private static ViewGroup layout(FileBrowserActivity browser)
	{
		return (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ListView list(FileBrowserActivity browser)
	{
		return (ListView) layout(browser).getChildAt(1);
	}

	private static List<String> entries(FileBrowserActivity browser)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list(browser).getAdapter().getCount(); i++)
		{
			names.add((String) list(browser).getAdapter().getItem(i));
		}
		return names;
	}

	private static void tap(FileBrowserActivity browser, String name)
	{
		// Clicks the entry's position with no row view, running the list's item click listener.
		list(browser).performItemClick(null, entries(browser).indexOf(name), 0);
	}

	private static TextView fileField(FileBrowserActivity browser)
	{
		return (TextView) ((ViewGroup) layout(browser).getChildAt(2)).getChildAt(1);
	}

	private static void press(FileBrowserActivity browser, int button)
	{
		((Button) ((ViewGroup) layout(browser).getChildAt(3)).getChildAt(button)).performClick();
	}

	/**
	 * Child positions of Select and Cancel within the button row.
	 */
	private static final int SELECT = 0;
	private static final int CANCEL = 1;

	private static String selected(FileBrowserActivity browser)
	{
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertTrue(browser.isFinishing());
		// The path is read back through getSelectedFileName, only after the result is OK and the
		// browser is finishing.
		return FileBrowserActivity.getSelectedFileName(shadowOf(browser).getResultIntent());
	}

	@Test
	public void openModeListsEntersAndSelects() throws Exception
	{
		// A broken link is neither folder nor file; it is listed with the files.
		Files.createSymbolicLink(new File(root, "0_link").toPath(), new File(root, "gone").toPath());
		FileBrowserActivity browser = browse(false);
		// Folders come first: Alpha before beta, ignoring case. Then files, where the broken link
		// sorts first by its leading digit.
		assertEquals(Arrays.asList("..", "Alpha", "beta", "0_link", "A.txt", "b.txt", "c.png"), entries(browser));

		tap(browser, "Alpha");
		assertEquals(Arrays.asList("..", "inner.txt"), entries(browser));
		// ".." goes to the parent, where Alpha is entered again.
		tap(browser, "..");
		tap(browser, "Alpha");
		tap(browser, "inner.txt");
		// A tap fills the field with the name alone; Select joins it to the current folder's path.
		assertEquals("inner.txt", fileField(browser).getText().toString());
		press(browser, SELECT);
		assertEquals(root.getAbsolutePath() + "/Alpha/inner.txt", selected(browser));
	}

	@Test
	public void openModeRefusesMissingOrNoFile()
	{
		FileBrowserActivity browser = browse(false);
		// With no file tapped, Select shows a message and the browser stays open.
		press(browser, SELECT);
		assertEquals(browser.getString(R.string.filebrowser_no_file_selected), Dialogs.latestMessage());
		assertFalse(browser.isFinishing());

		tap(browser, "b.txt");
		// Deleted after the tap, so only the check at Select finds it missing.
		new File(root, "b.txt").delete();
		press(browser, SELECT);
		assertEquals(browser.getString(R.string.filebrowser_noFileExists), Dialogs.latestMessage());
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(browser.isFinishing());
	}

	@Test
	public void backClimbsToTheRootThenCancels()
	{
		FileBrowserActivity browser = browse(false);
		TextView folder = (TextView) layout(browser).getChildAt(0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Back from the storage root goes to its parent, so browsing is not limited to storage.
		assertEquals(root.getParent(), folder.getText().toString());

		// At most 50 presses, so a browser that never reaches "/" fails the asserts instead of
		// looping forever.
		for (int climbs = 0; climbs < 50 && !"/".equals(folder.getText().toString()); climbs++)
		{
			browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		}
		// At "/" there is no ".." entry, and the next Back cancels.
		assertFalse(entries(browser).contains(".."));
		assertFalse(browser.isFinishing());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void cancelReturnsCancelled()
	{
		FileBrowserActivity browser = browse(true);
		press(browser, CANCEL);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void saveModeReturnsTypedNameAndAsksBeforeOverwriting()
	{
		FileBrowserActivity browser = browse(true);
		fileField(browser).setText("new.txt");
		press(browser, SELECT);
		assertEquals(root.getAbsolutePath() + "/new.txt", selected(browser));

		// A new browser, since the first one finished with its result.
		browser = browse(true);
		fileField(browser).setText("A.txt");
		press(browser, SELECT);
		assertEquals(browser.getString(R.string.filebrowser_fileExists), Dialogs.latestMessage());
		// Negative keeps the browser open; Select again, then positive, confirms the overwrite.
		Dialogs.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(browser.isFinishing());
		press(browser, SELECT);
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(root.getAbsolutePath() + "/A.txt", selected(browser));
	}

	@Test
	public void missingStorageIsReportedAndOkFinishes()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		FileBrowserActivity browser = browse(false);
		// The message is a literal, not a string resource, so it is compared as text.
		assertEquals("Unable to launch, no external storage available.", Dialogs.latestMessage());
		Dialogs.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(browser.isFinishing());
	}
}
