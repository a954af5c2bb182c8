package com.dalrivo.utils;

/** Small helpers shared by the dalrivo classes.
 */
public class ZExtra {

	/** A short identity of the object (its class and identity hash), for the logs; "null" for null.
	 */
	public static String ObjectToString(Object o) {
		if (o==null) return "null";
		return o.getClass().getName()+"@"+Integer.toHexString(System.identityHashCode(o));
	}
}
