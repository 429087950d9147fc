/*
 * Robolectric tests for RWData's dialog and its two copy directions between the app's private data
 * folder and a same-named folder on external storage. Each test starts from empty folders, seeds
 * files, opens the dialog with showAD, clicks one button, then checks which files arrived where:
 * neutral copies nothing, positive copies data to SD, negative copies SD back into data.
 */
package cn.edu.norsaza.sfjj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RWDataTest {
	private Activity activity;
	private File data;
	private File sd;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The private folder is built by hand from the package name, so these tests rely on the
		// app's data living under that path.
		data = new File("/data/data/" + activity.getPackageName());
		sd = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
		// Both roots are wiped before every test so files left by an earlier test cannot satisfy a
		// later assertion.
		delete(data);
		delete(sd);
	}

	@Test
	public void dialogCancelCopiesNothing() throws Exception {
		put(new File(data, "files/a"), "a");
		AlertDialog dialog = tap(AlertDialog.BUTTON_NEUTRAL);
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("提示", shadow.getTitle());
		assertEquals("读:读取存档到内存卡\n写:从SD卡写入存档到根目录", shadow.getMessage());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals("读", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("写", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// Any button click is expected to dismiss the dialog.
		assertFalse(dialog.isShowing());
		assertFalse(sd.exists());
	}

	@Test
	public void readCopiesSavesToSdCard() throws Exception {
		// Called before any file exists, so only its toast is checked here; the copy under test
		// comes from the positive button.
		RWData.read(activity);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		put(new File(data, "databases/s.db"), "db");
		// A nested path checks that subfolders are copied recursively.
		put(new File(data, "files/x/y/s.txt"), "txt");
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals("db", get(new File(sd, "databases/s.db")));
		assertEquals("txt", get(new File(sd, "files/x/y/s.txt")));
	}

	@Test
	public void writeRestoresSavesFromSdCard() throws Exception {
		RWData.write(activity);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		assertEquals("main", ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1).tag);
		put(new File(sd, "databases/s.db"), "new");
		put(new File(sd, "files/x/s.txt"), "txt");
		// An older file already at the destination must be overwritten, not kept.
		put(new File(data, "databases/s.db"), "old save");
		tap(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("new", get(new File(data, "databases/s.db")));
		assertEquals("txt", get(new File(data, "files/x/s.txt")));
	}

	private AlertDialog tap(int button) {
		RWData.showAD(activity);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Runs work posted to the main looper by the click before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void put(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), s);
	}

	private static String get(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty folder; listFiles gives
	 * null for a plain or missing file, ending the recursion.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}
}
