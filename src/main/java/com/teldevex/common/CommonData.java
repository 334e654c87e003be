/*
 * Holds app-wide constants and a helper that reads a whole byte stream into text, line by line.
 */
package com.teldevex.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class CommonData {
	
	public static final String BASE_URL="https://www.app-host.example/index.php/";
	public static final String SP_ID="AOP";
	public static final boolean IS_PRO=false;
	
	/**
	 * Utility method to convert inputStream into String
	 */
	public static String convertStreamToString(InputStream is) {
		// The reader uses the platform default charset, since none is passed to InputStreamReader.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));

		StringBuilder sb = new StringBuilder();
		String line = "";
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line gets "\n" back; input "a\nb" comes
				// out as "a\nb\n", always ending with a newline.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			// On a read error the text gathered so far is still returned.
			Log.e("HTTP", "There was an IO Stream related error", e);
		} finally {
			try {
				// The caller's stream is closed here, so it cannot be read again afterwards.
				is.close();
			} catch (IOException e) {
				Log.e("HTTP", "There was an IO Stream related error", e);
			}
		}
		return sb.toString();
	}

}
