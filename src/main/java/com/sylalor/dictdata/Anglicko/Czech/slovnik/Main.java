/*
 * Activity that makes sure the dictionary files exist under DATAPATH and that the package in
 * COLORDICT_PACKAGE is installed, then launches that package and closes. Setup runs as a small
 * state machine: mStep selects what doStep does, and postStep schedules the next doStep on
 * mHandler one second later. Step 1 unpacks the expansion file on a CopyThread, which posts its
 * result back through mHandler so views change on the main thread. Step 2 waits for the package,
 * polling in step 20 after the store is opened, and step 3 launches it.
 */
package com.sylalor.dictdata.Anglicko.Czech.slovnik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import sonm.dictionary.Anglicko.Czech.slovnik.R;

public class Main extends Activity {
	private static final int BUFFER_SIZE = 20 * 1024;
	private static final String COLORDICT_PACKAGE = "com.sylalor.colordict";
	private static final String LOGTAG = "DICTDATA";
	private static final String ASSETPATH = "dictdata";
	/**
	 * Shared with ExpansionPlayStore, which unpacks into it. It ends with a slash, so relative
	 * names can be appended directly.
	 */
	public static final String DATAPATH;

	static {
		DATAPATH = Environment.getExternalStorageDirectory().toString() + "/"
				+ ASSETPATH + "/";
	}

	/**
	 * Relative to DATAPATH. isDataInstalled needs all nine DICT_FILES to be present there.
	 */
	String DICT_DIR = "cz/";
	String[] DICT_FILES = new String[] { "cz.dict", "cz.idx", "cz.ifo",
			"czen.dict", "czen.idx", "czen.ifo", "encz.dict", "encz.idx",
			"encz.ifo" };
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on
	 * that thread and may touch views.
	 */
	Handler mHandler = new Handler();
	/**
	 * Takes the values 0, 1, 2, 3 and 20, where 20 means the store was opened and installation is
	 * being polled.
	 */
	int mStep = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		File dirs = new File(DATAPATH);
		if (!dirs.exists()) {
			dirs.mkdirs();
		}

		// When both checks already pass, no step rows are shown at all.
		if (isAllStepDone()) {
			launchColorDictAndFinish();
		} else {
			mStep = 0;
			postStep();
		}
	}

	@Override
	protected void onDestroy() {
		// Steps still waiting on mHandler, such as step 20's polling, end with the screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private boolean isAllStepDone() {
		// Short-circuits, so the data files aren't checked while the package is absent.
		return isColorDictInstalled() && isDataInstalled();
	}

	private boolean isDataInstalled() {
		for (String file : DICT_FILES) {
			File f = new File(DATAPATH + DICT_DIR + file);
			if (!f.exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds the launcher activities of COLORDICT_PACKAGE, starts the first match in a new task,
	 * and closes this screen.
	 */
	private void launchColorDictAndFinish() {
	    PackageManager pm = getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    intent.setPackage(COLORDICT_PACKAGE);
	    List<ResolveInfo>resInfo = pm.queryIntentActivities(intent, 0);
	    
	    String className = resInfo.get(0).activityInfo.name;
	    Intent runIntent = new Intent();
	    runIntent.setClassName(COLORDICT_PACKAGE, className);
	    runIntent.setAction(Intent.ACTION_MAIN);
	    runIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(runIntent);
	    finish();		
	}

	private void postStep() {
		// Every transition waits here for one second, so step 20 rechecks installation about once
		// per second.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				doStep();
			}
		}, 1000);
	}

	private void doStep() {
		switch (mStep) {
		case 0:
			// start
			mStep = 1;
			showStep(1);
			postStep();
			break;
		case 1:
			// data install
			String state = Environment.getExternalStorageState();

			String expansionFilePath = ExpansionPlayStore.findExpansionFile(this);
			if( expansionFilePath != null ) {
				// if the expansion file exists -> extract it
				CopyThread thread = new CopyThread();
				thread.start();
			} else  if (Environment.MEDIA_MOUNTED.equals(state)) {
				// storage is mounted but no expansion file was found
				showErrorMessage(1);
			} else {

				AlertDialog ad = new AlertDialog.Builder(this)
						.setTitle(R.string.copytosdcard)
						.setMessage(R.string.message_sdcard)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										postStep();
									}
								}).create();
				ad.show();
			}
			break;
		case 2:
			// colordict install
			if (isColorDictInstalled()) {
				completeStep(2);
				mStep = 3;
				showStep(3);
				postStep();
			} else {
				AlertDialog ad = new AlertDialog.Builder(this)
						.setTitle(R.string.install_colordict)
						.setMessage(R.string.message_colordict)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										Intent i = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://search?q=pname:com.sylalor.colordict"));
										startActivity(i);
										// Moving to 20 instead of staying at 2 keeps the dialog
										// from reopening on each poll. Step 20 marks row 2 done
										// exactly as step 2 does.
										mStep = 20;
										postStep();
									}
								}).create();
				ad.show();
			}
			break;
		case 3:
			// finish in launchColorDictAndFinish leads to onDestroy, which drops any callbacks
			// still pending.
			completeStep(3);
			launchColorDictAndFinish();
			break;
		case 20:
			// waiting for colordict install
			if (isColorDictInstalled()) {
				completeStep(2);
				mStep = 3;
				showStep(3);
				postStep();
			} else {
				postStep();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Nothing is posted afterwards, so setup stops at this step for as long as this activity
	 * lives.
	 */
	private void showErrorMessage(int step) {
		errorStep(step);
		Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Hides the row's spinner and check and shows its error mark. step must be 1, 2 or 3.
	 */
	private void errorStep(int step) {
		View progress = null;
		View check = null;
		View error = null;

		switch (step) {
		case 1:
			progress = findViewById(R.id.progress_step1);
			check = findViewById(R.id.check_step1);
			error = findViewById(R.id.error_step1);
			break;
		case 2:
			progress = findViewById(R.id.progress_step2);
			check = findViewById(R.id.check_step2);
			error = findViewById(R.id.error_step2);
			break;
		case 3:
			progress = findViewById(R.id.progress_step3);
			check = findViewById(R.id.check_step3);
			error = findViewById(R.id.error_step3);
			break;
		default:
			break;
		}
		progress.setVisibility(View.GONE);
		check.setVisibility(View.GONE);
		error.setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the row's spinner for its check mark. step must be 1, 2 or 3.
	 */
	private void completeStep(int step) {
		View progress = null;
		View check = null;

		switch (step) {
		case 1:
			progress = findViewById(R.id.progress_step1);
			check = findViewById(R.id.check_step1);
			break;
		case 2:
			progress = findViewById(R.id.progress_step2);
			check = findViewById(R.id.check_step2);
			break;
		case 3:
			progress = findViewById(R.id.progress_step3);
			check = findViewById(R.id.check_step3);
			break;
		default:
			break;
		}
		progress.setVisibility(View.GONE);
		check.setVisibility(View.VISIBLE);
	}

	private void showStep(int step) {
		View layout = null;
		switch (step) {
		case 1:
			layout = findViewById(R.id.step1);
			break;
		case 2:
			layout = findViewById(R.id.step2);
			break;
		case 3:
			layout = findViewById(R.id.step3);
			break;
		default:
			break;
		}
		// Rows are only ever revealed, so earlier rows stay visible with their check or error
		// marks.
		layout.setVisibility(View.VISIBLE);
	}

	public boolean isColorDictInstalled() {
		boolean installed = false;
		PackageManager pm = getPackageManager();
		try {
			// A missing package makes this throw, and any exception leaves installed false.
			pm.getApplicationInfo(COLORDICT_PACKAGE, 0);
			installed = true;
		} catch (Exception e) {

		}
		return installed;
	}

	/**
	 * Thread which extract and copy files to data dir.
	 * 
	 */
	class CopyThread extends Thread {
		@Override
		public void run() {
			// Runs off the main thread, so the extraction blocks only this thread.
			String src = ExpansionPlayStore.findExpansionFile(Main.this);
			final boolean result = ExpansionPlayStore.extractExpansionFile(Main.this, src);
			// result is final so the runnable can capture it, and the view changes happen on the
			// handler's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (result) {
						completeStep(1);
						mStep = 2;
						showStep(2);
						postStep();
					} else {
						showErrorMessage(1);
					}
				}
			});
		}
	}

}
