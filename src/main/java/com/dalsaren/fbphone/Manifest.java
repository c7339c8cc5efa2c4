/*
 * Holds a single permission-name string inside a permission_group nested class.
 */
package com.dalsaren.fbphone;

public final class Manifest {
	public static final class permission_group {
		public static final String WRITE_OWNER_DATA = "android.permission.WRITE_OWNER_DATA";
	}
}
