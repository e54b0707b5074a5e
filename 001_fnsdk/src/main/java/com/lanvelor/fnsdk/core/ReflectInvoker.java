/*
 * A singleton that forwards calls to a target object, set with setTarget, by looking up and
 * invoking its public methods through reflection. Each wrapper returns early, or returns null,
 * when no target is set. Otherwise it builds a parameter-type array matching its arguments and
 * delegates to invokeMethod, which gets the method name from SsjjFNUtility.dd. Any lookup or
 * invocation failure is swallowed inside invokeMethod and shows up only as a null result. Because
 * the target is shared by every caller of getInstance, setTarget must run before any wrapper has
 * an effect.
 */
package com.lanvelor.fnsdk.core;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 使用Java反射机制调用目标对象的方法
 *
 */
final class ReflectInvoker {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static ReflectInvoker instance = new ReflectInvoker();
	/**
	 * 执行方法的对象
	 */
	private Object target = null;

	private ReflectInvoker()
	{
	}

	/**
	 * 获取类的实例
	 * @return 类的实例
	 */
	public static ReflectInvoker getInstance() {
		return instance;
	}

	/**
	 * 设置执行的对象
	 * @param target 要执行的对象实例
	 */
	public void setTarget(Object target)
	{
		// Every later wrapper call reaches whichever object was set last, and setting null turns
		// all of them into no-ops.
		this.target = target;
	}
	

	protected List<String> getItemList()
	{
		if (target == null)
		{
			return null;
		}
		
		List<String> res_list = null;
		
		try 
		{
			// The generic cast only checks for List. A non-List result throws ClassCastException,
			// which the catch below turns into a null return.
			res_list = (List<String>) invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{}, new Object[]{});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return res_list;

	}

	protected void sendString(String str)
	{
		if (target == null)
		{
			return;
		}

		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class}, new Object[]{str});

	}
	
	protected void sendContext(Context context)
	{
		if (target == null)
		{
			return;
		}

		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{Context.class}, new Object[]{context});

	}
	
	protected void sendContextAlt(Context context)
	{
		if (target == null)
		{
			return;
		}

		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{Context.class}, new Object[]{context});

	}
	
	protected String getValue()
	{
		if (target == null)
		{
			return null;
		}

		String res = null;
		
		try {
			// A non-String return value makes this cast throw ClassCastException, which is caught
			// below, so the method returns null.
			res = (String)invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{}, new Object[]{});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return res;

	}
	
	protected String getText()
	{
		if (target == null)
		{
			return null;
		}

		String res = null;

		try {
			res = (String) invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{}, new Object[]{});
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return res;

	}
	
	protected void invokeNoArgs()
	{
		if (target == null)
		{
			return;
		}
		
		// getMethod treats null parameter types as an empty array and invoke accepts null
		// arguments for a no-argument method, so this selects a method taking no parameters.
		invokeMethod(target, SsjjFNUtility.dd(""), null, null);

	}
	
	protected void invokeNoArgsAlt()
	{
		if (target == null)
		{
			return;
		}
		
		invokeMethod(target, SsjjFNUtility.dd(""), null, null);

	}
	
	protected void sendStringAlt(String key)
	{
		if (target == null)
		{
			return;
		}

		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class}, new Object[]{key});

	}
	
	protected void sendFourStrings(String str1, String str2, String str3, String str4)
	{
		if (target == null)
		{
			return;
		}
		
		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class, String.class,String.class,String.class}, new Object[]{str1, str2, str3, str4});

	}
	
	/**
	 * 调用target对象下带三个String参数的方法
	 * @param str1 第一个String参数
	 * @param str2 第二个String参数
	 * @param str3 第三个String参数
	 */
	protected void sendThreeStrings(String str1, String str2, String str3)
	{
		if (target == null)
		{
			return;
		}
		
		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class, String.class,String.class}, new Object[]{str1, str2, str3});

	}
	
	protected void sendThreeStringsAlt(String str1, String str2, String str3)
	{
		if (target == null)
		{
			return;
		}
		
		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class, String.class,String.class}, new Object[]{str1, str2, str3});

	}
	
	/**
	 * 调用target对象下带五个String参数的方法
	 * @param str1 第一个String参数
	 * @param str2 第二个String参数
	 * @param str3 第三个String参数
	 * @param str4 第四个String参数
	 * @param str5 第五个String参数
	 */
	protected void sendFiveStrings(String str1, String str2, String str3, String str4, String str5)
	{
		if (target == null)
		{
			return;
		}
		
		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class, String.class,String.class,String.class,String.class}, new Object[]{str1, str2, str3, str4, str5});

	}
	
	protected void sendThreeStringsB(String str1, String str2, String str3)
	{
		if (target == null)
		{
			return;
		}
		
		invokeMethod(target, SsjjFNUtility.dd(""), new Class<?>[]{String.class, String.class,String.class}, new Object[]{str1, str2, str3});

	}
	
	/**
	 * 调用指定目标对象的指定方法
	 * @param target 目标对象
	 * @param methodName 方法名
	 * @param paramTypes 方法参数类型
	 * @param params 方法参数
	 * @return 方法返回，出错时为null
	 */
	private static Object invokeMethod(Object target, String methodName,
			Class<?>[] paramTypes, Object[] params) {

		try {
			// getMethod finds only public methods, including inherited ones, whose parameter types
			// match paramTypes exactly. Every caller checks target for null before reaching this
			// point.
			Method method = target.getClass().getMethod(methodName, paramTypes);

			// Primitive results come back boxed and void methods return null, so a caller cannot
			// tell a void result from a failure.
			return method.invoke(target, params);

		} catch (Exception e) {
		}

		// Reached after any exception, including one thrown by the invoked method itself (which
		// arrives wrapped in InvocationTargetException); the exception is discarded.
		return null;
	}
	
}
