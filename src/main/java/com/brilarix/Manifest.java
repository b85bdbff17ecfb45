/*
 * Permission name constants held as string fields in a nested permission class.
 */
package com.brilarix;

public final class Manifest {
	public final static class permission {

		public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
		public static final String brilarix = "getui.permission.GetuiService.com.brilarix";
	}
}
