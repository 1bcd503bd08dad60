/*
 * Keeps a random UUID in a file under the app's files directory, created on the first call and
 * cached in memory after that, and checks that both contacts permissions are granted.
 */
package com.quameto.android.icm.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * An id made once per installation, and the contacts permission check.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	/**
	 * Synchronized so two first calls cannot both write the file; later calls return the cached
	 * value.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					Files.write(installation.toPath(), UUID.randomUUID().toString().getBytes());
				// Read back from the file so that the cached id equals what is stored.
				sID = new String(Files.readAllBytes(installation.toPath()));
			} catch (IOException e) {
				// On failure sID stays null, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	public static boolean checkAccountsPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}
}
