// Stand-in for the IDE's debug log bridge (it hands the app's log to the IDE that built it); it does nothing here.
package adrt;

import android.content.Context;

public class ADRTLogCatReader
{
	public static void onContext(Context context, String idePackageName)
	{
	}
}
