/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.cocos2dx.lua;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "vn.funtap.tamquockytran.permission.C2D_MESSAGE";
	}
}
