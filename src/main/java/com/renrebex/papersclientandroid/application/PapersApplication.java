package com.renrebex.papersclientandroid.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.avos.avoscloud.AVCallback;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSServices;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.AVUtils;
import com.avos.avoscloud.internal.AppConfiguration;
import com.avos.avoscloud.internal.InternalCallback;
import com.avos.avoscloud.internal.InternalConfigurationController;
import com.avos.avoscloud.internal.impl.JavaAppConfiguration;
import com.avos.avoscloud.internal.impl.JavaRequestSignImplementation;
import com.avos.avoscloud.internal.impl.Log4j2Implementation;
import com.avos.avoscloud.internal.impl.SimplePersistence;
import com.renrebex.papersclientandroid.R;
import com.renrebex.papersclientandroid.modle.AppVersion;
import com.renrebex.papersclientandroid.modle.Device;
import com.renrebex.papersclientandroid.modle.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;

/**
 * The application: offers its context to model code, registers the LeanCloud subclasses and sets
 * up the LeanCloud SDK without AVOSCloud.initialize, which looks up LeanCloud's router on the
 * network. SDK callbacks are delivered on the main looper (they touch views), local files are read
 * for uploads, and when the system property papers.leancloud is set every SDK request goes to that
 * server (the stand-in in tests and the start command).
 */
public class PapersApplication extends Application {

	private static Context sContext;

	/** The SDK is set up once per process (tests start several applications in one). */
	private static boolean sLeanCloudReady;

	public static Context getContext() {
		return sContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();

		AVObject.registerSubclass(Device.class);
		AVObject.registerSubclass(AppVersion.class);
		AVUser.alwaysUseSubUserClass(User.class);

		// fastjson as on a device: no generated (ASM) serializers, which fail on AVObject on a
		// JVM; the empty maps that AVObject.toString writes read back as HashMaps.
		SerializeConfig.getGlobalInstance().setAsmEnable(false);
		ParserConfig.getGlobalInstance().setAsmEnable(false);
		TypeUtils.addClassMapping(Collections.emptyMap().getClass().getName(), HashMap.class);

		if (!sLeanCloudReady) {
			sLeanCloudReady = true;
			setUpLeanCloud();
		}
		AppConfiguration config = InternalConfigurationController.globalInstance().getAppConfiguration();
		config.setApplicationId(getString(R.string.leancloud_app_id));
		config.setClientKey(getString(R.string.leancloud_app_key));
		String url = System.getProperty("papers.leancloud");
		if (url != null) {
			config.configureService(AVOSServices.STORAGE_SERVICE.toString(), url);
		}
		// The SDK keeps the current user in memory only: a new application starts without one
		// (also when tests start several in one process).
		AVUser.logOut();
	}

	private static void setUpLeanCloud() {
		new InternalConfigurationController.Builder()
				.setAppConfiguration(new JavaAppConfiguration() {
					@Override
					protected void setEnv() {
						// no router lookup
					}
				})
				.setInternalRequestSign(JavaRequestSignImplementation.instance())
				.setInternalPersistence(new SimplePersistence() {
					// The SDK's cast makes a new copy of the user on every call: keep one copy of the
					// app's class, so changes to the current user stay (as on Android)
					private AVUser mUser;

					@Override
					public void setCurrentUser(AVUser user, boolean clean) {
						super.setCurrentUser(user, clean);
						mUser = user;
					}

					@Override
					public <T extends AVUser> T getCurrentUser(Class<T> cls) {
						if (mUser != null && !cls.isInstance(mUser)) {
							setCurrentUser(super.getCurrentUser(cls), false);
						}
						return cls.cast(mUser);
					}

					@Override
					public byte[] readContentBytesFromFile(File file) {
						try {
							return Files.readAllBytes(file.toPath());
						} catch (IOException e) {
							return null;
						}
					}
				})
				.setInternalLogger(Log4j2Implementation.instance())
				.setInternalCallback(new InternalCallback() {
					@Override
					public boolean isMainThread() {
						return Looper.myLooper() == Looper.getMainLooper();
					}

					@Override
					public void internalDoneInMainThread(final AVCallback callback, final Object object,
							final AVException e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								AVUtils.callCallback(callback, object, e);
							}
						});
					}

					@Override
					public void internalDoneInCurrentThread(AVCallback callback, Object object, AVException e) {
						AVUtils.callCallback(callback, object, e);
					}
				})
				.build();
	}
}
