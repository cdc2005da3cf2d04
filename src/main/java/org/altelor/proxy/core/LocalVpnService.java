package org.altelor.proxy.core;

import adrt.ADRTLogCatReader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.altelor.proxy.BaseApplication;
import org.altelor.proxy.R;
import org.altelor.proxy.utils.ToolUtils;

//============================================================================================================================

public class LocalVpnService extends VpnService  implements Runnable
{
	//========================================================================================================================

	public static LocalVpnService Instance;
	/**
	 * Set true in onStartCommand and false in disconnectVPN; static so it can be read without
	 * holding the service instance.
	 */
	public static boolean IsRunning = false;

	//========================================================================================================================

	private static String VPN_INTERFACE_NETMASK = "255.255.255.0";
	private static int    VPN_INTERFACE_MTU     = 1500;
	/**
	 * Handed to tun2socks as its SOCKS server address; the loopback host means a server on this
	 * device.
	 */
	private static String SOCKS_SERVER_ADDRESS  = "127.0.0.1:1080"; 
	private final String PRIVATE_VLAN = "26.26.26.%s";

	//========================================================================================================================

	private ParcelFileDescriptor m_VPNInterface;
	private Socket5Proxy         socket5Proxy = new Socket5Proxy();
	private Thread               m_VPNThread;
	/**
	 * Per-tick counters: increased by onSendByte/onReceivedByte and zeroed once per tick by
	 * m_Build_Notification, always under m_BytesLock.
	 */
	private long                 m_SendBytes;
	private long                 m_ReceivedBytes;
	private final Object         m_BytesLock = new Object();
	private Timer                m_Timer;
	private Timer up_Timer;
	private Notification.Builder m_Builder;
	private Notification.BigTextStyle  m_BigTextStyle;
	/**
	 * Formatted running totals, cached between the ticks on which they are reformatted.
	 */
	private String               m_TotalR;
	private String               m_TotalS;
	private long                 m_TotalSent = 0;
	private long                 m_TotalReceived = 0;
	private long                 m_TotalTicks = 3;
	private long                 m_TextTicks = 2;
	private int                  NOTIFICATION_ID = 3;
	private NotificationManager  m_Manager;
	/**
	 * Period of the speed and notification timer in milliseconds.
	 */
	private double               TIME_SPAN = 1000;
	private int time = 30;
	/**
	 * One minute in milliseconds; multiplied by time (30), it gives the update timer's delay and
	 * period of 1,800,000 ms.
	 */
	private double TIME_SPAN_UP = 60000;

	//========================================================================================================================

	@Override
	public void onCreate()
	{
		ADRTLogCatReader.onContext(this,"com.aide.ui");
		Instance = this;
		// The VPN is set up on its own thread because waitUntilPrepared can block indefinitely.
		m_VPNThread = new Thread(this, "VPNServiceThread");
		m_VPNThread.start();
		super.onCreate();
	}

	//========================================================================================================================
	// 发送字节
	public void onSendByte(int size)
	{   

		try
		{
			// The lock makes the read-add-write atomic against concurrent callers and against
			// RefreshTask, which reads and then zeroes these counters.
			synchronized (m_BytesLock) { m_SendBytes += size; }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//========================================================================================================================
	// 接收字节  
	public void onReceivedByte(int size)
	{
		try
		{
			synchronized (m_BytesLock) { m_ReceivedBytes += size; }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//========================================================================================================================
	// 开始服务
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Only the flag is set here; the VPN setup already started in onCreate, so repeated start
		// commands do not start it again.
		IsRunning=true;
		return super.onStartCommand(intent, flags, startId);

	}

	//========================================================================================================================
	// 等待授权
	private void waitUntilPrepared() throws InterruptedException
	{
		// prepare() returns null only once the user has granted VPN consent. This polls every 100
		// ms; an interrupt (from disconnectVPN) ends the wait, and run() then starts nothing.
		while (prepare(this) != null)
		{
			Thread.sleep(100);
		}
	}

	//========================================================================================================================

	private    void getQQConfig() throws Exception
	{
		AutoUpdateTask task = new AutoUpdateTask();
		new Thread(task).start();
	}

	//========================================================================================================================

	class AutoUpdateTask implements Runnable
	{
		/**
		 * Captures the outer service so the worker thread can reach socket5Proxy; because
		 * getQQConfig runs this on a new thread, the Timer thread returns at once instead of
		 * waiting for ToolUtils.getHtml.
		 */
		private LocalVpnService vpnService = LocalVpnService.this;

		public void run()
		{
			try
			{

				String proxyHtml = ToolUtils.getHtml();
				vpnService.socket5Proxy.setHtml(proxyHtml);
			}catch (Exception e) {
				// On failure socket5Proxy keeps whatever string it was last given; the error is
				// only logged.
				e.printStackTrace();
				BaseApplication.writeLog("自动更新失败: "+e.toString());
			}
		}
	}

	//========================================================================================================================
	class UPRefreshTask extends TimerTask
	{
		private LocalVpnService vpnService = LocalVpnService.this;
		@Override
		public void run()
		{
			try
			{
				vpnService.getQQConfig();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	//========================================================================================================================

	public void run()
	{
		// The service's monitor is held for the whole startup, including the consent wait.
		synchronized (this) {
			try
			{
				waitUntilPrepared();              //等待授权
				// If this or any later step throws, the remaining steps are skipped and the catch
				// reports the disconnected status.
				String proxyHtml = ToolUtils.getHtml();
				socket5Proxy.setHtml(proxyHtml);
				socket5Proxy.start();                   //启动代理
				startvpn();                             //启动VPN
				// The null checks create each timer at most once per service instance; the update
				// timer's first run comes after a full 30-minute delay, not at start.
				if (up_Timer == null)
				{
					up_Timer = new Timer();
					up_Timer.scheduleAtFixedRate(new UPRefreshTask(),(long)(time*TIME_SPAN_UP),(long)(time*TIME_SPAN_UP));

				}
				if (m_Timer == null)
				{
					m_Timer = new Timer();
					// Zero initial delay, so the notification appears right after the VPN is up.
					m_Timer.scheduleAtFixedRate(new RefreshTask(), 0, (long) (TIME_SPAN)); 
				}
				BaseApplication.onStatusChanged(getString(R.string.app_name) + getString(R.string.vpn_connected_status),true);

			}
			catch (Exception e)
			{
				e.printStackTrace();
				BaseApplication.onStatusChanged(getString(R.string.app_name) + getString(R.string.vpn_disconnected_status), false);
				BaseApplication.writeLog("Fatal error: %s", e.toString());
			}
		}
	}

	//========================================================================================================================

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void startTun2Socks(ParcelFileDescriptor vpnInterfaceFileDescriptor, int vpnInterfaceMTU, String vpnIpAddress, String vpnNetMask, String socksServerAddress)
	{
		// While a tun2socks thread is recorded, a second call does nothing; stopTun2Socks clears
		// the field so a later call can start a new one.
		if (mTun2SocksThread == null)
		{
			Tun2SocksTask tun2socksTask = new Tun2SocksTask(vpnInterfaceFileDescriptor, vpnInterfaceMTU, vpnIpAddress, vpnNetMask, socksServerAddress);
			mTun2SocksThread = new Thread(tun2socksTask);
			mTun2SocksThread.start();
		}
	}
	
	//========================================================================================================================
	
	private Thread mTun2SocksThread;

	//========================================================================================================================
	
	private void stopTun2Socks()
	{
		if (mTun2SocksThread != null)
		{
			try
			{
				// tun2socks is signalled to stop before the join, which then waits for
				// runTun2Socks to return on its thread.
				Tun2Socks.terminateTun2Socks();
				mTun2SocksThread.join();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag for the caller; the field is still cleared below.
				Thread.currentThread().interrupt();
			}
			mTun2SocksThread = null;
		}
	}
	
	//========================================================================================================================

	private int startvpn()
	{
		Builder builder = new Builder()
			.setSession(getString(R.string.app_name))
			.setMtu(VPN_INTERFACE_MTU);
		builder.addAddress(String.format(Locale.ENGLISH, PRIVATE_VLAN, "1"), 24);
		// The default route sends all IPv4 traffic of the device into the interface.
		builder.addRoute("0.0.0.0", 0);
		try
		{ 
			// This app's own sockets, including those made by Socket5Proxy, bypass the tunnel, so
			// the proxy's outgoing traffic is not routed back into it. On failure setup continues
			// with only a log entry.
			builder.addDisallowedApplication(getPackageName());     // 放行自己
		}
		catch (Exception e)
		{
			BaseApplication.writeLog("放行自我失败: %s", e.toString());
		}
		// establish returns null when the app is not prepared for VPN use; the thrown exception
		// reaches the catch in run().
		m_VPNInterface  = builder.establish();
		if (m_VPNInterface == null)
			throw new NullPointerException();
		startTun2Socks( m_VPNInterface, VPN_INTERFACE_MTU,String.format(Locale.ENGLISH, PRIVATE_VLAN, "2"), VPN_INTERFACE_NETMASK, SOCKS_SERVER_ADDRESS);
		return m_VPNInterface.getFd();
	}

	//========================================================================================================================
	// 关闭代理
	public void disconnectVPN()
	{

		try
		{
			stopTun2Socks();
			// Nulling after close means a second disconnect skips the close.
			if (m_VPNInterface != null)
			{
				m_VPNInterface.close();
				m_VPNInterface = null;
			}
			stopSelf();
			IsRunning = false;
			// The interrupt ends a startup that still waits in waitUntilPrepared.
			if (m_VPNThread != null)   m_VPNThread.interrupt();
		}
		catch (Exception e)
		{
			BaseApplication.writeLog("关闭VPN失败: " + e.toString());
		}
	}

	//========================================================================================================================
	// 显示速度
	private void m_Build_Notification()
	{
		// 更新实时Notification信息
		try
		{							
			// The builder, style, manager and channel are created once, on the first tick, then
			// reused for every re-post.
			if (m_Builder == null || m_Manager == null)
			{

				m_Builder = new Notification.Builder(this);
				m_BigTextStyle = new Notification.BigTextStyle();
				m_Manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE); // 获得系统服务
				String my_title = getString(R.string.app_name) + " - " + Build.MODEL;
				m_Builder.setContentTitle(my_title);//标题
				m_Builder.setSmallIcon(R.mipmap.ic_launcher);//状态栏小图标
				m_Builder.setTicker(my_title);
				m_Builder.setWhen(System.currentTimeMillis());
				m_Builder.setOngoing(true);//禁止滑动删除
				// Muted vibration and sound keep the once-per-second re-posts silent.
				m_Builder.setVibrate(new long[]{0});
				m_Builder.setSound(null);
				m_Builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
				// API 26+ requires a channel; the low importance and disabled sound, lights and
				// vibration apply to every re-post on it.
				if (Build.VERSION.SDK_INT >= 26) {
					String CHANNEL_ID = getString(R.string.statusline_id);
					String CHANNEL_NAME = getString(R.string.statusline_name);
					NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
					notificationChannel.setBypassDnd(true);
					notificationChannel.canBypassDnd();                  //可否绕过，免打扰模式
					notificationChannel.enableLights(false);            //闪光
					notificationChannel.setDescription(getString(R.string.statusline_description)); //描述
					notificationChannel.enableVibration(false);
					notificationChannel.setVibrationPattern(new long[]{0});
					notificationChannel.setSound(null, null);
					m_Manager.createNotificationChannel(notificationChannel);
					m_Builder.setChannelId(CHANNEL_ID);
				}

			}

			String my_upBytes;
			String my_downBytes;
			// m_TotalTicks starts at 3, so the total strings are formatted on the first tick. After
			// reset to 0 and incremented, it reaches 3 again every third tick.
			if (m_TotalTicks == 3)
			{
				m_TotalR =  ToolUtils.formatSize(m_TotalReceived);
				m_TotalS = ToolUtils.formatSize(m_TotalSent);
				m_TotalTicks = 0;
			}
			// Formats only this tick's bytes; with the 1 s timer, this is the rate per second,
			// e.g. 2048 bytes received this tick shows as that tick's download.
			my_downBytes = ToolUtils.formatSize(m_ReceivedBytes);
			my_upBytes = ToolUtils.formatSize(m_SendBytes);
			// m_TextTicks starts at 2, so the text is set on the first tick and then on every second
			// tick. Between those ticks the notification is re-posted with the text it already
			// has.
			if (m_TextTicks == 2)
			{
				m_Builder.setContentText(String.format(getString(R.string.statusline_bytecount), my_upBytes, my_downBytes));
				String my_bigstring = getString(R.string.statusline_bigtext);
				m_BigTextStyle.bigText(String.format(my_bigstring, m_TotalS, my_upBytes, m_TotalR,  my_downBytes));
				m_Builder.setStyle(m_BigTextStyle);
				m_TextTicks = 0;
			}
			m_TotalTicks++;
			m_TextTicks++;
			// Zeroing here depends on the caller holding m_BytesLock, as RefreshTask does, so
			// bytes added between the read and this reset are not lost.
			m_SendBytes = 0;
			m_ReceivedBytes = 0;
			// Posting under the same NOTIFICATION_ID replaces the previous notification rather
			// than adding a new one.
			m_Manager.notify(NOTIFICATION_ID, m_Builder.build());//创建通知
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//========================================================================================================================

	class RefreshTask extends TimerTask
	{
		private LocalVpnService vpnService = LocalVpnService.this;
		@Override
		public void run()
		{
			try
			{

				// Adds this tick's byte counts into the totals before m_Build_Notification
				// zeroes the per-tick counters; if these two steps are swapped, every tick adds
				// zero. The lock keeps bytes counted meanwhile from being zeroed unseen.
				synchronized (vpnService.m_BytesLock) {
					vpnService.m_TotalReceived += vpnService.m_ReceivedBytes;//速度要放在这里计算
					vpnService.m_TotalSent += vpnService.m_SendBytes;
					vpnService.m_Build_Notification();  
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Cancels the 1 s timer and removes all notifications of this app; up_Timer is left for
	 * onDestroy to cancel.
	 */
	private void m_Cancel_Notification()
	{

		try
		{
			if (m_Timer != null) m_Timer.cancel();
			if (m_Manager != null)m_Manager.cancelAll();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//========================================================================================================================

	class Tun2SocksTask implements Runnable
	{
		/**
		 * Holds the startup arguments in final fields so the tun2socks thread reads the values
		 * fixed at construction.
		 */
		private final String vpnIpAddress;
		private final String vpnNetMask;
		private final String socksServerAddress;
		private final int vpnInterfaceMTU;
		private final ParcelFileDescriptor vpnInterfaceFileDescriptor;

		//============================================================================================================================

		Tun2SocksTask(ParcelFileDescriptor vpnInterfaceFileDescriptor, int vpnInterfaceMTU, String vpnIpAddress, String vpnNetMask, String socksServerAddress)
		{
			this.vpnInterfaceFileDescriptor = vpnInterfaceFileDescriptor;
			this.vpnInterfaceMTU = vpnInterfaceMTU;
			this.vpnIpAddress = vpnIpAddress;
			this.vpnNetMask = vpnNetMask;
			this.socksServerAddress = socksServerAddress;
		}

		//============================================================================================================================

		@Override
		public void run()
		{
			// The thread lives as long as this call does; stopTun2Socks joins on it after asking
			// tun2socks to terminate.
			Tun2Socks.runTun2Socks(
				vpnInterfaceFileDescriptor.getFd(),
				vpnInterfaceMTU,
				vpnIpAddress,
				vpnNetMask,
				socksServerAddress);
		}
	}
	@Override
	public void onDestroy()
	{
		// Stops the speed timer, removes the notification and stops the update timer. A service
		// destroyed without disconnectVPN (e.g. the VPN was revoked) also stops tun2socks here.
		m_Cancel_Notification();
		if (up_Timer != null) up_Timer.cancel();
		disconnectVPN();
		// Reported even when disconnectVPN had already run, so the status ends as disconnected
		// either way.
		BaseApplication.onStatusChanged(getString(R.string.app_name) + getString(R.string.vpn_disconnected_status), false);
	}
}
