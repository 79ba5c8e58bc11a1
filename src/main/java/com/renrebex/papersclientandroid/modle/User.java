/*
 * Extends the backend user class with login, sign-up, lookup and paged fan queries that run in the
 * background and answer a BaseActivity through Succeed or didFail. pageReply is shared with Device
 * for its paged lists. Fans are linked through the superUser pointer written by setParentUser and
 * matched by getFansList. The first account logged in on this device is kept in the private
 * SharedPreferences file "user", apart from the backend.
 */
package com.renrebex.papersclientandroid.modle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SignUpCallback;
import com.renrebex.papersclientandroid.activity.BaseActivity;
import com.renrebex.papersclientandroid.application.PapersApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 用户 (LeanCloud _User). Replies reach the screen through Succeed with the keys the screens
 * wait for.
 */
public class User extends AVUser {

	/** 每页粉丝数 */
	public static final int PAGE_SIZE = 10;

	private static final String PREFS = "user";
	private static final String FIRST_LOGIN = "firstLoginUsername";

	/** 头像资源, 只用于本地示例列表 */
	private int mHeadImg;

	public static User getCurrentUser() {
		return AVUser.getCurrentUser(User.class);
	}

	/** 登录, 结果以 "user_login" 返回; 失败时没有当前用户 */
	public static void login(final BaseActivity activity, String name, String password) {
		AVUser.logInInBackground(name, password, new LogInCallback<User>() {
			@Override
			public void done(User user, AVException e) {
				// The reply carries no data and is sent whether or not e is set, so the screen
				// tells success from failure by whether a current user exists afterwards.
				activity.Succeed("user_login", (Bundle) null);
			}
		}, User.class);
	}

	/** 保存新的 uuidApp, 用于判断账号是否在其他设备登录 */
	public static void modifUUID(BaseActivity activity) {
		User user = getCurrentUser();
		// Each call stores a new random value; the save has no callback, so no reply reaches the
		// screen.
		user.put("uuidApp", UUID.randomUUID().toString());
		user.saveInBackground();
	}

	/** 从服务器获取当前用户, 以 "current_user" 返回 */
	public static void getCurrentUserInfo(final BaseActivity activity) {
		// Fetches a fresh copy of the current user by its object id instead of returning the local
		// one.
		AVUser.getUserQuery(User.class).getInBackground(getCurrentUser().getObjectId(),
				new GetCallback<User>() {
					@Override
					public void done(User user, AVException e) {
						if (e == null) {
							activity.Succeed("current_user", user);
						} else {
							activity.didFail(e.getMessage());
						}
					}
				});
	}

	/** 当前用户的粉丝, 以 "fans_list" 返回 */
	public static void getFansList(final BaseActivity activity, final int page) {
		AVQuery<User> query = AVUser.getUserQuery(User.class);
		// Fans are the users whose superUser pointer is the current user, newest first.
		query.whereEqualTo("superUser", getCurrentUser());
		query.orderByDescending("createdAt");
		query.skip(page * PAGE_SIZE).limit(PAGE_SIZE);
		query.findInBackground(User.<User>pageReply(activity, page, "fans_list", "fansList"));
	}

	/** 分页查询的回复: 一页以 key 返回 (currentPage, listKey); 第 0 页以后的空页表示没有更多了 */
	static <T extends AVObject> FindCallback<T> pageReply(final BaseActivity activity, final int page,
			final String key, final String listKey) {
		return new FindCallback<T>() {
			@Override
			public void done(List<T> list, AVException e) {
				if (e != null) {
					activity.didFail(e.getMessage());
				} else if (list.isEmpty() && page > 0) {
					// An empty page after page 0 ends here with no message, e.g. an empty page 2;
					// an empty page 0 still goes on to succeed with an empty list.
					activity.didFail();// 没有更多了
				} else {
					Bundle bundle = new Bundle();
					bundle.putInt("currentPage", page);
					// Copying into an ArrayList gives the bundle a Serializable list whatever list
					// type the query returned.
					bundle.putSerializable(listKey, new ArrayList<T>(list));
					activity.Succeed(key, bundle);
				}
			}
		};
	}

	/** 按用户名查找用户, 以 "check_user_exist" 返回用户或 null */
	public void checkUserExist(final BaseActivity activity) {
		AVQuery<User> query = AVUser.getUserQuery(User.class);
		// Matches on this object's username, which must be set before the call.
		query.whereEqualTo("username", getUsername());
		query.findInBackground(new FindCallback<User>() {
			@Override
			public void done(List<User> list, AVException e) {
				if (e != null) {
					activity.didFail(e.getMessage());
				} else {
					// Sends the first match, or null when none exists; an empty result is not a
					// failure.
					activity.Succeed("check_user_exist", list.isEmpty() ? null : list.get(0));
				}
			}
		});
	}

	/** 注册并登录, 以 "create_user" 返回 */
	public void addUser(final BaseActivity activity) {
		signUpInBackground(new SignUpCallback() {
			@Override
			public void done(AVException e) {
				if (e == null) {
					activity.Succeed("create_user", (Bundle) null);
				} else {
					activity.didFail(e.getMessage());
				}
			}
		});
	}

	/** 本机第一次登录的账号, 没有时为 "" */
	public static String getFirstLoginUsername() {
		return prefs().getString(FIRST_LOGIN, "");
	}

	public static void setFirstLoginUsername(String username) {
		// commit writes synchronously on the calling thread.
		prefs().edit().putString(FIRST_LOGIN, username).commit();
	}

	private static SharedPreferences prefs() {
		return PapersApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 推荐人 */
	public void setParentUser(User parent) {
		put("superUser", parent);
	}

	public String getNickname() {
		return getString("nickname");
	}

	public void setNickname(String nickname) {
		put("nickname", nickname);
	}

	public String getProfileUrl() {
		return getString("profileUrl");
	}

	public int getFollowerCount() {
		return getInt("followerCount");
	}

	public String getUuidApp() {
		return getString("uuidApp");
	}

	public int getHeadImg() {
		return mHeadImg;
	}

	public void setHeadImg(int headImg) {
		mHeadImg = headImg;
	}
}
