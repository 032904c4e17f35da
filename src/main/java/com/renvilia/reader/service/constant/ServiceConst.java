package com.renvilia.reader.service.constant;

/**
 * 服务常量
 */
public class ServiceConst {
	// 调试开关：打开时输出缓存删除日志
	public static final boolean DEBUG = true;
}
