/*
 * Filters log calls by tag and priority before passing them to android.util.Log and to a file
 * hook. A tag must first be registered, or every call that uses it is silently dropped. After
 * that, a message goes out only if its level is at or above the shared minimum set by setPriority.
 * The tag map and the minimum are both static and are read without locks.
 */
package com.belnozo.util;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public final class Logger{

	/**
	 * Registered tags map to 1, and get treats an absent tag as 0. ConcurrentHashMap rejects null
	 * keys, so logging or registering with a null tag throws.
	 */
	private static ConcurrentHashMap<String, Byte>	activeTags		= new ConcurrentHashMap<String, Byte>(20, 1.0f, 1);
	private static volatile int						internalPriority	= Log.VERBOSE;

	private static Byte get(String key){
		Byte tmp = activeTags.get(key);
		return (tmp == null) ? 0x00 : tmp;
	}

	private static Byte put(String key, Byte value){
		return activeTags.put(key, value);
	}

	public static Byte registerTag(String tag){
		// Returns the previous entry, which is null the first time a tag is registered.
		return put(tag, (byte) 0x01);
	}

	public static void setPriority(int desiredPriority){
		// Values outside VERBOSE..ASSERT are ignored, so the minimum always stays in that range.
		// For example, after setPriority(Log.WARN), d() at DEBUG (3) is dropped and w() at WARN
		// (5) passes.
		if((desiredPriority >= Log.VERBOSE) && (desiredPriority <= Log.ASSERT))
			internalPriority = desiredPriority;
	}

	public static void v(String tag, String msg){
		if(get(tag) != 0x00){
			if(Log.VERBOSE >= internalPriority){
				logToFile(tag, msg, null);
				Log.v(tag, msg);
			}
		}
	}

	public static void d(String tag, String msg){
		if(get(tag) != 0x00){
			if(Log.DEBUG >= internalPriority){
				logToFile(tag, msg, null);
				Log.d(tag, msg);
			}
		}
	}

	public static void i(String tag, String msg){
		if(get(tag) != 0x00){
			if(Log.INFO >= internalPriority){
				logToFile(tag, msg, null);
				Log.i(tag, msg);
			}
		}
	}

	public static void w(String tag, String msg){
		if(get(tag) != 0x00){
			if(Log.WARN >= internalPriority){
				logToFile(tag, msg, null);
				Log.w(tag, msg);
			}
		}
	}

	public static void w(String tag, String msg, Throwable tr){
		if(get(tag) != 0x00){
			if(Log.WARN >= internalPriority){
				logToFile(tag, msg, tr);
				Log.w(tag, msg, tr);
			}
		}
	}

	public static void e(String tag, String msg){
		if(get(tag) != 0x00){
			if(Log.ERROR >= internalPriority){
				logToFile(tag, msg, null);
				Log.e(tag, msg);
			}
		}
	}

	public static void e(String tag, String msg, Throwable tr){
		if(get(tag) != 0x00){
			if(Log.ERROR >= internalPriority){
				logToFile(tag, msg, tr);
				Log.e(tag, msg, tr);
			}
		}
	}

	public static void wtf(String tag, String msg){
		if(get(tag) != 0x00){
			// The minimum never exceeds ASSERT, so wtf always logs for a registered tag.
			if(Log.ASSERT >= internalPriority){
				logToFile(tag, msg, null);
				Log.wtf(tag, msg);
			}
		}
	}

	public static void wtf(String tag, String msg, Throwable tr){
		if(get(tag) != 0x00){
			if(Log.ASSERT >= internalPriority){
				logToFile(tag, msg, tr);
				Log.wtf(tag, msg, tr);
			}
		}
	}

	private static void logToFile(String tag, String msg, Throwable tr){
		// File logging is not implemented.
	}
}
