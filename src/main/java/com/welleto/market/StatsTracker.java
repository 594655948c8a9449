package com.welleto.market;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's own download statistics: each record is one line in the file "stats" of the app's
 * files folder.
 */
public class StatsTracker {
	private File file;

	private StatsTracker(Context context) {
		file = new File(context.getFilesDir(), "stats");
	}

	// holds only the file's path, so each call may have its own
	public static StatsTracker getInstance(Context context) {
		return new StatsTracker(context);
	}

	// one line: package, file name, type, combined id, time
	public void record(String packageName, String fileName, int type, String combId) {
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(packageName + "\t" + fileName + "\t" + type + "\t" + combId + "\t"
					+ System.currentTimeMillis() + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
