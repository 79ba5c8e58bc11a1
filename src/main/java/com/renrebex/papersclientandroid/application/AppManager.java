/*
 * Keeps a static stack of live activities, which BaseActivity adds in onCreate and removes in
 * onDestroy, so that AppExit can finish them all.
 */
package com.renrebex.papersclientandroid.application;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {

	/**
	 * Static and shared by the whole process, in the order activities were added.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance = new AppManager();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	/** 添加Activity到堆栈 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** 从堆栈移除Activity */
	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 退出应用程序: finishes every open activity. The process is left running.
	 */
	public void AppExit(Context context) {
		// Iterating a copy keeps the loop independent of changes to the stack while activities
		// finish.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Cleared at once; the later onDestroy removals then find nothing to remove.
		activityStack.clear();
	}
}
