/*
 * Hands out one instance per cache folder from a synchronized static map, so each get for the same
 * cache dir returns the same object. Each put writes a whole file and each read or remove goes
 * back to it, so no values are held in memory; write failures are printed, not thrown.
 */
package com.renrebex.papersclientandroid.tools;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * 简单的文件缓存: one file per key under the app's cache folder "ACache". Strings are stored as
 * UTF-8 text, other values with Java serialization. A read that fails gives null.
 */
public class ACache {

	private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();

	private final File mDir;

	private ACache(File dir) {
		mDir = dir;
		mDir.mkdirs();
	}

	public static synchronized ACache get(Context ctx) {
		File dir = new File(ctx.getCacheDir(), "ACache");
		ACache cache = INSTANCES.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			INSTANCES.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	private File file(String key) {
		// Made again before each access, so a removed cache folder is recreated.
		mDir.mkdirs();
		try {
			// URL-encoding turns any key into one file name, e.g. "a/b" becomes "a%2Fb"; if
			// encoding throws, the key's hash code is the name.
			return new File(mDir, URLEncoder.encode(key, "UTF-8"));
		} catch (Exception e) {
			return new File(mDir, String.valueOf(key.hashCode()));
		}
	}

	/**
	 * A value whose static type is String picks this overload over the Serializable one, so it is
	 * stored as text.
	 */
	public void put(String key, String value) {
		try {
			Files.write(file(key).toPath(), value.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void put(String key, Serializable value) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(key)))) {
			out.writeObject(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAsString(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean remove(String key) {
		// false when no file for the key existed or it could not be deleted.
		return file(key).delete();
	}
}
