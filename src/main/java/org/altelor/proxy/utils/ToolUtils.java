/*
 * Two static helpers: one downloads the configuration page as UTF-8 text from PAGE_URL, which the
 * tests repoint at their own server, and one turns a byte count into text.
 */
package org.altelor.proxy.utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

//============================================================================================================================

public class ToolUtils
{
	//========================================================================================================================

	// The proxy configuration page; its text names the upstream HTTP proxy as host:port.
	public static String PAGE_URL = "http://localhost:8080/proxy.html";

	//========================================================================================================================
	// 获取配置页面
	public static String getHtml() throws Exception
	{
		// Any I/O failure propagates to the caller, and the stream is closed either way.
		try (InputStream in = new URL(PAGE_URL).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	//========================================================================================================================
	// 格式化大小
	public static String formatSize(long size)
	{
		String[] units = {"B", "KB", "MB", "GB"};
		double value = size;
		int unit = 0;
		// Divides by 1024 at most three times, so 1536 gives 1.5 KB, and anything past GB stays in
		// GB: 2 TB is "2048.00 GB".
		while (value >= 1024 && unit < units.length - 1)
		{
			value /= 1024;
			unit++;
		}
		// Below 1024 the exact count is printed, as "4 B", with no decimals.
		return unit == 0 ? size + " B" : String.format(Locale.ENGLISH, "%.2f %s", value, units[unit]);
	}
}
