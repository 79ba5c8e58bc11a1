package com.renrebex.papersclientandroid.tools;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renrebex.papersclientandroid.R;

/**
 * 图片加载: one Universal Image Loader for the whole app.
 */
public class ImageUtils {

	/** Ad images: kept in memory and on disk, the default picture when loading fails. */
	public static DisplayImageOptions options2 = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.showImageOnFail(R.drawable.pick_default).build();

	/** The loader, set up on first use. */
	public static synchronized ImageLoader imgLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}
}
