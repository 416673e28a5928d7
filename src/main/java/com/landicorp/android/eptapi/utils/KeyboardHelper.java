/*
 * Sends a controller command through ControllerClient and sets an input method parameter by
 * reflection. release sends a bare command code. acquire sends the same code with a parcel holding
 * 1. The two input method methods look up a public setInputMethodPara(int, Object) on the
 * InputMethodManager's runtime class. They invoke it with 1 or 2 and a null second argument. If
 * the method is absent or the call fails, the exception is swallowed and callers get no signal.
 */
package com.landicorp.android.eptapi.utils;

import android.content.Context;
import android.os.Parcel;
import android.view.inputmethod.InputMethodManager;

import com.landicorp.android.eptapi.exception.ParamFormatException;
import com.landicorp.android.eptapi.ipc.ControllerClient;

import java.lang.reflect.Method;

/**
 * 提供访问键盘的相关接口
 * */
public class KeyboardHelper {

	/**
	 * 释放键盘
	 * @throws ParamFormatException 
	 */
	public static void release() throws ParamFormatException
	{
		// 键盘控制命令
		ControllerClient.getInstance().send(16711681);
	}
	
	/**
	 * 获取键盘
	 * */
	public static void acquire() throws ParamFormatException
	{
		// The parcel comes from Android's pool, so the finally block recycles it even when
		// transactData throws.
		Parcel data = Parcel.obtain();
		data.writeInt(1);
		try
		{
			ControllerClient.getInstance().transactData(16711681, data);
		}
		finally
		{
			data.recycle();
		}
	}
	
	/**
	 * 调整输入法
	 * 
	 * @param ctx
	 *            输入法使用环境
	 * */
	public static void setInputMethodParaOne(Context ctx)
	{
		// If the service lookup returns null, imm.getClass() throws inside applyParaOne's try and
		// is swallowed, so nothing happens.
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		applyParaOne(imm);
	}
	
	/**
	 * 调整输入法
	 * 
	 * @param ctx
	 *            输入法使用环境
	 * */
	public static void setInputMethodParaTwo(Context ctx)
	{
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		applyParaTwo(imm);
	}
	
	/**
	 * 使用InputMethodManager.java的传参应用方式
	 * 
	 * @param imm InputMethodManager的对象
	 * */
	private static void applyParaOne(InputMethodManager imm)
	{
		try
		{
			Class<?> argTypes[] = new Class<?>[2];
			argTypes[0] = int.class;
			argTypes[1] = Object.class;
			// getMethod matches public methods only, including inherited ones; a missing method
			// throws NoSuchMethodException, which the catch below swallows.
			Method setInputMethodPara = imm.getClass().getMethod("setInputMethodPara",argTypes);
			if(setInputMethodPara != null)
			{
				Object args[] = new Object[2];
				// args[1] stays null, so the Object parameter receives null; the value 1 is the
				// only difference from applyParaTwo, which passes 2.
				args[0] = 1;
				setInputMethodPara.invoke(imm, args);
			}
		}
		catch(Exception e)
		{

		}
	}
	
	/**
	 * 使用InputMethodManager.java的传参应用方式
	 * 
	 * @param imm InputMethodManager的对象
	 * */
	private static void applyParaTwo(InputMethodManager imm)
	{
		try
		{
			Class<?> argTypes[] = new Class<?>[2];
			argTypes[0] = int.class;
			argTypes[1] = Object.class;
			// Same lookup as in applyParaOne, with the same silent failure.
			Method setInputMethodPara = imm.getClass().getMethod("setInputMethodPara",argTypes);
			if(setInputMethodPara != null)
			{
				Object args[] = new Object[2];
				args[0] = 2;
				setInputMethodPara.invoke(imm, args);
			}
		}
		catch(Exception e)
		{

		}
	}

}
