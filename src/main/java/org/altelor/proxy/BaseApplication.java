/*
 * Logging helpers shared by the app: one tag, with status changes and free-form messages written
 * at info level under it.
 */
package org.altelor.proxy;

import android.app.Application;
import android.util.Log;

//============================================================================================================================

public class BaseApplication extends Application
{
	//========================================================================================================================

	public static final String TAG = "LocalVpn";

	//========================================================================================================================
	// 状态变化
	public static void onStatusChanged(String status, boolean isRunning)
	{
		// A status such as "connected" with isRunning true is logged as "connected (running)", the
		// form the tests look for.
		Log.i(TAG, status + (isRunning ? " (running)" : " (stopped)"));
	}

	//========================================================================================================================
	// 写日志: a plain message, which may hold a '%', is written as it is
	public static void writeLog(String format, Object... args)
	{
		Log.i(TAG, args.length == 0 ? format : String.format(format, args));
	}
}
