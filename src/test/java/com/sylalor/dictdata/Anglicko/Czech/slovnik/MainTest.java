/*
 * Robolectric tests that start the dictionary app from its launcher entry and drive its setup
 * wizard through a fake clock and shadowed system services. Each test builds a state, such as data
 * files on disk, an expansion zip in the obb folder, a registered COLORDICT package or a storage
 * state, then calls step() to let the wizard advance. It checks the result through view
 * visibility, dialogs, toasts and started intents. The tests share disk state through
 * Main.DATAPATH and the obb folder, so clearData must run first.
 */
package com.sylalor.dictdata.Anglicko.Czech.slovnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import sonm.dictionary.Anglicko.Czech.slovnik.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private static final String COLORDICT = "com.sylalor.colordict";
	private static final ComponentName COLORDICT_LAUNCHER = new ComponentName(COLORDICT, COLORDICT + ".Launcher");
	private static final String[] DICT_FILES = { "cz.dict", "cz.idx", "cz.ifo", "czen.dict",
			"czen.idx", "czen.ifo", "encz.dict", "encz.idx", "encz.ifo" };

	/**
	 * Robolectric's application instance, so package lookups and string resources resolve against
	 * the app under test.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clearData() {
		// Clears what an earlier test unzipped or created, so each test starts with no dictionary
		// files; delete copes with a missing folder.
		delete(new File(Main.DATAPATH));
		// Puts storage back to mounted, because one test unmounts it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void launcherOpensColorDictWhenAllIsInstalledElseTheWizard() throws Exception {
		installColorDict();
		File dir = new File(Main.DATAPATH + "cz/");
		dir.mkdirs();
		for (String name : DICT_FILES) {
			new File(dir, name).createNewFile();
		}
		// All nine files plus COLORDICT mean the wizard is skipped: COLORDICT is started and the
		// activity finishes.
		assertColorDictLaunched(startFromLauncher());

		// Taking away any one of the nine files is enough to bring the wizard back.
		new File(dir, "encz.ifo").delete();
		Activity main = startFromLauncher();
		assertFalse(main.isFinishing());
		step();
		assertVisible(main, R.id.step1);
	}

	@Test
	public void dataInstallUnzipsTheExpansionFileIntoTheDataFolder() throws Exception {
		Activity main = installData();
		for (String name : DICT_FILES) {
			assertEquals(name, new String(Files.readAllBytes(new File(Main.DATAPATH + "cz/" + name).toPath())));
		}
		// The "../x" entry would land one level above the data folder; it must be skipped.
		assertFalse(new File(Main.DATAPATH, "../x").exists());
		assertVisible(main, R.id.check_step1);
	}

	@Test
	public void colorDictIsAskedForFromTheStoreThenOpened() throws Exception {
		Activity main = installData();
		// Data is present but COLORDICT is not, so this step asks for it in a dialog instead of
		// going on.
		step();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.install_colordict), shadowOf(dialog).getTitle());
		clickOk(dialog);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://search?q=pname:com.sylalor.colordict", store.getDataString());

		// Without COLORDICT installed, another step must not reveal step 3.
		step();
		assertEquals(View.GONE, main.findViewById(R.id.step3).getVisibility());
		installColorDict();
		step();
		assertVisible(main, R.id.check_step2);
		assertVisible(main, R.id.step3);
		step();
		assertColorDictLaunched(main);
	}

	@Test
	public void stepOneMarksItsErrorWhenTheExpansionFileIsMissingOrBroken() throws Exception {
		// An empty obb folder is the missing-file case.
		new File(obbFolder()).mkdirs();
		Activity main = startFromLauncher();
		step();
		step();
		assertVisible(main, R.id.error_step1);
		assertTrue(ShadowToast.showedToast(context.getString(R.string.error)));

		ShadowToast.reset();
		// A file without the "cz/" folder entry and "../x" is expected to count as broken.
		writeExpansionFile(false);
		main = startFromLauncher();
		step();
		step();
		// The broken case fails on the copy thread, so its result has to be awaited.
		awaitVisible(main, R.id.error_step1);
		assertEquals(View.GONE, main.findViewById(R.id.progress_step1).getVisibility());
		assertTrue(ShadowToast.showedToast(context.getString(R.string.error)));
	}

	@Test
	public void stepOneAsksForStorageAndChecksAgainAfterOk() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Activity main = startFromLauncher();
		step();
		step();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.copytosdcard), shadowOf(dialog).getTitle());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is written before OK, so the re-check that follows OK finds it.
		writeExpansionFile(true);
		clickOk(dialog);
		step();
		awaitVisible(main, R.id.step2);
	}

	/** Starts the activity that the app's launcher entry names, as Android does. */
	private Activity startFromLauncher() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Follows whatever class the manifest's launcher entry names, rather than assuming Main.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, resume and visible, so the first delayed step is already
		// queued.
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	/** Starts the wizard with a whole expansion file and lets step 1 install it. */
	private Activity installData() throws Exception {
		writeExpansionFile(true);
		Activity main = startFromLauncher();
		step();
		step();
		awaitVisible(main, R.id.step2);
		return main;
	}

	/** Runs the wizard's next step, which comes a second after the last. */
	private static void step() {
		// Advances the paused main looper's clock by a second and runs every task that falls due,
		// including delayed posts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Lets CopyThread finish and hand its result to the main thread. */
	private static void awaitVisible(Activity main, int id) throws InterruptedException {
		// Waits at most about five seconds (500 rounds of 10 ms). Each round runs what the
		// background thread posted to the main looper, and the assert below fails if time runs
		// out.
		for (int i = 0; i < 500 && main.findViewById(id).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertVisible(main, id);
	}

	private static void assertVisible(Activity main, int id) {
		assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
	}

	private static void clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted, so the dialog's effect is visible when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertColorDictLaunched(Activity main) {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(COLORDICT_LAUNCHER, started.getComponent());
		// Compares the whole flag set, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertTrue(main.isFinishing());
	}

	private String obbFolder() {
		return Environment.getExternalStorageDirectory() + "/Android/obb/" + context.getPackageName();
	}

	/**
	 * Writes the nine files, each holding its name, into an expansion file; a whole one also holds
	 * the folder entry "cz/" and an entry "../x" that must not be written.
	 */
	private void writeExpansionFile(boolean whole) throws Exception {
		new File(obbFolder()).mkdirs();
		// The zip is written under the package's obb folder as main.1.obb, replacing any earlier
		// one.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obbFolder() + "/main.1.obb"))) {
			if (whole) {
				// A folder entry with no data.
				zip.putNextEntry(new ZipEntry("cz/"));
				zip.putNextEntry(new ZipEntry("../x"));
				// One byte of data under "../x", so writing the entry would create a file.
				zip.write(1);
			}
			for (String name : DICT_FILES) {
				zip.putNextEntry(new ZipEntry("cz/" + name));
				// Each file holds its own name, which lets the unzip test check the content as
				// well as the path.
				zip.write(name.getBytes());
			}
		}
	}

	private void installColorDict() {
		// Registers the package, its launcher activity and a MAIN/LAUNCHER filter, so the app's
		// package-manager queries find COLORDICT.
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = COLORDICT;
		pm.installPackage(info);
		pm.addActivityIfNotPresent(COLORDICT_LAUNCHER);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(COLORDICT_LAUNCHER, filter);
	}

	private static void delete(File file) {
		// listFiles gives null for plain files and missing paths, so recursion stops there.
		// Results of delete are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
