/*
 * Sets up process-wide state when the app process starts and exposes the Application object
 * statically. instance is assigned before the other initialisers run, so code they call can
 * already use getInstance. globalMap is a plain HashMap with no locking.
 */
package com.sylera.snail.cpa;

import android.app.Application;

import com.belrefen.account.UserInfo;
import com.belrefen.common.util.AppInfo;

import org.xutils.x;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用入口：恢复登录信息、初始化程序信息与xUtils，保存页面间传递的数据
 */
public class CpaApplication extends Application {

	private static CpaApplication instance;

	private final Map<String, Object> globalMap = new HashMap<String, Object>();

	public static CpaApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		AppInfo.init(this);
		UserInfo.getInstance().restore(this);
		x.Ext.init(this);
	}

	public Map<String, Object> getGlobalMap() {
		return globalMap;
	}
}
