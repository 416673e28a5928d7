/*
 * Has no message or cause; callers learn what went wrong from the type alone.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.EptException;

/**
 * 打印缓冲区不可用（打印任务之外调用打印方法）时抛出，打印任务随之放弃。
 */
public class PrinterException extends EptException {
	private static final long serialVersionUID = 1L;

	public PrinterException() {
	}
}
