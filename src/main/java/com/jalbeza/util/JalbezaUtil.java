/*
 * Static Android helpers that don't share any state: screen size and density from the resources'
 * DisplayMetrics, dp-to-pixel conversion, opening a mail composer through a mailto URI, checks on
 * the debuggable flag and the installing package, reading an asset into bytes, and reflection
 * helpers that create objects, call static methods and read BuildConfig fields. Most of the calls
 * that can fail are wrapped so that errors are logged, or swallowed in getBuildConfigValue, and
 * null or false comes back instead, so callers must check results.
 */
package com.jalbeza.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JalbezaUtil {
	/**
	 * The returned size is in pixels, not dp; divide it by getScreenDensity to get dp.
	 */
	public static int getScreenWidth(Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}
	public static int getScreenHeight(Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/**
	 * 获得屏幕密度
	 *
	 * @param context
	 * @return 屏幕密度
	 */
	public static float getScreenDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}
	/**
	 * 根据手机的分辨率从 dip(密度无关像素) 的单位 转成为 px
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = getScreenDensity(context);
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
		// density 2.75 gives 27.5 + 0.5 = 28.0, so 28 rather than 27.
		return (int)(dipValue * scale + 0.5);
	}
	//使用mainContext上下文创建Intent对象来调用系统的邮件服务
	public static void sendEmail(Context mainContext, String to, String subject, String data) {
		// The body is appended only inside the subject branch, so a body passed without a subject
		// is dropped.
		String emailUri = "mailto:" + Uri.encode(to);
		if (subject != null) {
			emailUri += "?subject=" + Uri.encode(subject);
			if (data != null)
				emailUri += "&body=" + Uri.encode(data);
		}
		try{
			// ACTION_SENDTO with a mailto URI is handled only by mail apps; if none exists,
			// startActivity throws and the catch below logs it.
			mainContext.startActivity(//打开系统的邮件服务
					new Intent(Intent.ACTION_SENDTO, Uri.parse(emailUri)));
		}catch(Throwable e){
			// The built URI serves as the log tag.
			Log.e(emailUri, e.getMessage(), e);
		}
	}
	public static boolean isAppDebug(Context context){
		String packageName = context.getPackageName();
		// A blank package name returns false without asking the package manager.
		if(packageName == null || packageName.trim().length() == 0) return false;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
			// FLAG_DEBUGGABLE mirrors the manifest's android:debuggable attribute, which debug
			// builds set.
			return (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		catch(PackageManager.NameNotFoundException e){
			Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
		}
		return false;
	}
	public static byte[] readFileFromAssets(Context context, String fileName){
		// The whole asset is held in memory; any failure, including a missing asset, yields null
		// rather than an empty array.
		try (InputStream is = context.getAssets().open(fileName)) {
			byte[] bytes = new byte[1024];
			int size = 0;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Reads until read returns zero or -1; the stream is closed on the way out.
			while((size = is.read(bytes)) > 0) {
				os.write(bytes,0, size);
			}
			return os.toByteArray();
		}catch(Throwable e){
			Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
		}
		return null;
	}
	public static Object createNewObject(String className){
		Object object = null;
		try {
			Class cls = Class.forName(className);
			// newInstance needs an accessible no-argument constructor; anything thrown, even by
			// the constructor, is logged and null is returned.
			if(cls != null) object = cls.newInstance();
		}catch(Throwable e){
			Log.e("jalbeza", e.getMessage(), e);
		}
		return object;
	}
	public static Object invokeStaticMethod(String method, String className, Class[] paramsType, Object[] params) {
		Object result = null;
		try {
			Class cls = Class.forName(className);
			if(cls != null) result = invokeStaticMethod(method, cls, paramsType, params);
		}catch(Throwable e){
			Log.e("jalbeza", e.getMessage(), e);
		}
		return result;
	}
	public static Object invokeStaticMethod(String method, Class cls, Class[] paramsType, Object[] params) {
		Object result = null;
		Method m = null;
		try {
			// A missing method is ignored without logging, so null here can mean no such method, a
			// thrown exception, or a void or null-returning method.
			m = cls.getMethod(method, paramsType);
		}catch (NoSuchMethodException e){

		}
		if(m != null) {
			try {
				// The receiver is null because the method is static; params must match paramsType
				// in count and type, or invoke throws and the error is logged.
				result = m.invoke(null, params);
			}catch(Throwable e){
				Log.e("jalbeza", e.getMessage(), e);
			}
		}
		return result;
	}
	public static boolean invokeStaticBooleanMethod(String method, Class cls, Class[] paramsType, Object[] params) {
		Object result = invokeStaticMethod(method, cls, paramsType, params);
		// The target must return boolean; a null result, including a failed lookup, maps to false.
		if(result != null) return (Boolean)result;
		return false;
	}
	public static Object getBuildConfigValue(Context context, String key) {
		try {
			// The BuildConfig package comes from the string resource build_config_package rather
			// than getPackageName, so it can name a package other than the application id.
			int resId = context.getResources().getIdentifier("build_config_package", "string", context.getPackageName());
			String packageName = context.getString(resId);
			Class clz = Class.forName(packageName + ".BuildConfig");
			Field field = clz.getField(key);
			if(field != null) {
				// The field is static, so it is read with a null receiver; a missing resource,
				// class or field returns null with nothing logged.
				return field.get(null);
			}
		}catch (Throwable e){}
		return null;
	}
	public static boolean getBoolConfigValue(Context context, String key) {
		Object result = getBuildConfigValue(context, key);
		if(result != null) {
			return (Boolean) result;
		}
		return false;
	}
	public static boolean isInstallFromGooglePlay(Context context) {
		boolean result = false;
		try {
			String[] googleGroup = {"com.android.vending"};
			// Sideloaded apps have a null installer, and calling equals on the constant side turns
			// that into false.
			String pkg = context.getPackageManager().getInstallerPackageName(context.getPackageName());
			result = googleGroup[0].equals(pkg);
		}
		catch(Throwable e){
			Log.e(JalbezaUtil.class.getName(), e.getMessage(), e);
		}
		return result;
	}
}
