package com.belrefen.common.util;

/**
 * <p>
 * 测试/预发布/正式 环境配置
 * </p>
 */
public final class EnvConfig {
	// 测试环境
	public static boolean isTestEnv = false;
	// true 预发布环境，false测试环境
	public static boolean isPreEnv = true;
}
