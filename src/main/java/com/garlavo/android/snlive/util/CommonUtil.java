/*
 * Small helpers for null-safe equality, list-to-array conversion, and reading time zone and
 * interval settings through ConfigManager.
 */
package com.garlavo.android.snlive.util;

import android.text.format.DateUtils;

import com.garlavo.android.common.util.ParseUtil;
import com.garlavo.android.framework.application.config.ConfigManager;

import java.lang.reflect.Array;
import java.util.List;
import java.util.TimeZone;

/**
 * 常用功能集成类
 */
public class CommonUtil {
	private CommonUtil(){}

	/**
	 * 判断两个对象是否相同
	 * @param o1 对象1
	 * @param o2 对象2
	 * @return true，如果相同
	 * */
	public static boolean isSame(Object o1, Object o2){
		// Two nulls count as equal; otherwise the result is o1.equals(o2).
		return o1 != null ? o1.equals(o2) : o2 == null;
	}

	/**
	 * 将list转换成数组实现，如果传入的lst为空，将返回为null
	 * @param lst 需要转换的list
	 * @param container 包含list元素类型的Class，相当于Object[]中的Object类型
	 * @return 返回转换后的数组
	 * */
	public static <T> T[] toArray(List<T> lst, Class<T> container){
		T[] arr = null;
		if(lst != null){
			int size = lst.size();
			if(size != 0){
				@SuppressWarnings("unchecked")
				T[] temp = (T[]) Array.newInstance(container, size);
				arr = temp;
				for(int i = 0; i < size; i++){
					temp[i] = lst.get(i);
				}
			}
		}
		return arr;
	}

	public static TimeZone getTimeZone(){
		return getTimeZone("timezone");
	}

	public static TimeZone getTimeZone(String propertyName){
		String value = ConfigManager.getValue(propertyName);
		TimeZone timeZone = null;
		// A missing setting or USE_LOCAL falls through to the device default zone.
		// TimeZone.getTimeZone returns GMT rather than null for an unknown ID, so a bad ID gives
		// GMT.
		if(value != null && !"USE_LOCAL".equals(value)){
			timeZone = TimeZone.getTimeZone(value);
		}
		if(timeZone == null){
			timeZone = TimeZone.getDefault();
		}
		return timeZone;
	}

	public static final long getInterval(String key){
		// The default is one minute, 60000 ms, passed to ParseUtil.parseLong as the fallback.
		return getInterval(key, DateUtils.MINUTE_IN_MILLIS);
	}

	public static final long getInterval(String key, long def){
		String value = ConfigManager.getValue(key);
		return ParseUtil.parseLong(value, def);
	}
}
