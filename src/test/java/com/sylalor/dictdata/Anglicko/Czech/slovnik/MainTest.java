package com.sylalor.dictdata.Anglicko.Czech.slovnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import sonm.dictionary.Anglicko.Czech.slovnik.R;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private static final String COLORDICT = "com.sylalor.colordict";
	private static final String[] DICT_FILES = { "cz.dict", "cz.idx", "cz.ifo", "czen.dict",
			"czen.idx", "czen.ifo", "encz.dict", "encz.idx", "encz.ifo" };

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clearData() {
		delete(new File(Main.DATAPATH));
	}

	@Test
	public void launcherOpensColorDictWhenAllIsInstalledElseTheWizard() throws Exception {
		installColorDict();
		File dir = new File(Main.DATAPATH + "cz/");
		dir.mkdirs();
		for (String name : DICT_FILES) {
			new File(dir, name).createNewFile();
		}
		Activity main = startFromLauncher();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName(COLORDICT, COLORDICT + ".Launcher"), started.getComponent());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertTrue(main.isFinishing());

		new File(dir, "encz.ifo").delete();
		main = startFromLauncher();
		assertTrue(!main.isFinishing());
		shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, main.findViewById(R.id.step1).getVisibility());
	}

	/** Starts the activity that the app's launcher entry names, as Android does. */
	private Activity startFromLauncher() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	private void installColorDict() {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = COLORDICT;
		pm.installPackage(info);
		ComponentName launcher = new ComponentName(COLORDICT, COLORDICT + ".Launcher");
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
