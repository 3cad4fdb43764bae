/*
 * Bridges a door-card interface to a native Windows library loaded through JNA, so that guest room
 * cards can be issued, read and cancelled. Settings come from doorcard.properties in the working
 * directory: dllpath picks the library, and softtype and softpath feed its one-time init call.
 * Each public operation loads the library lazily and runs init if the shared static init flag is
 * still false. It then calls the matching native function and turns the integer status into a map
 * with a "result" boolean and, on failure, a "msg" from MsgInfo.
 */
package com.dornetro.itf.doorcardimpl;

import com.dornetro.itf.handler.IDoorCardHandler;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * 功能说明: 支持创佳卡
 */
public class DoorCardChuangJiaImpl implements IDoorCardHandler {
	/**
	 * Logger named "server.logger", configured by the static block below from log4j.properties in
	 * the working directory.
	 */
	private static final Logger LOGGER = Logger
			.getLogger("server.logger");
	/**
	 * Fixed string passed as the operator to IssueCard and as the only argument to CancelCard.
	 */
	private static final String EMPNO = "FOX";
	
	private Properties properties = null;

	static {
		// Runs once when the class loads, before any constructor, so LOGGER output follows the
		// external log4j.properties.
		PropertyConfigurator.configure(new File(System.getProperty("user.dir"),
				"log4j.properties").getPath());
	}

	public DoorCardChuangJiaImpl() throws Exception {
		properties = new Properties();

		// The file is read as UTF-8, so non-ASCII values such as paths load intact; if the file is
		// missing, the constructor throws.
		Reader reader = new InputStreamReader(new FileInputStream(new File(
				System.getProperty("user.dir"), "doorcard.properties")), "UTF-8");
		try {
			properties.load(reader);
			// Resets the shared static flag, so every new instance forces the native init call to
			// run again on its next operation.
			init = false;
		} finally {
			try {
				// Closing in finally releases the file handle even when load fails; a close
				// failure is only logged as a warning.
				reader.close();
			} catch (Exception e) {
				LOGGER.warn("关闭配置文件失败");
			}
		}
	}

	public boolean isBlank(String str) {
		if (str == null || str.length() <= 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Static, so all instances share it; it becomes true only after library.init returns true.
	 */
	private static boolean init = false;

	private DoorCardLibrary library;

	/**
	 * Both keys must be present and non-empty. softtype must parse as an int, or parseInt throws
	 * NumberFormatException, which the calling operation catches and reports in its msg entry.
	 */
	public boolean init(DoorCardLibrary library) {

		if (isBlank(properties.getProperty("softtype"))
				|| isBlank(properties.getProperty("softpath"))) {

			LOGGER.info("doorcard配置参数softtype或者softpath不能为空");
			return false;
		}

		int SoftType = Integer.parseInt(properties.getProperty("softtype"));
		String SoftPath = properties.getProperty("softpath");
		return library.init(SoftType, SoftPath);

	}

	/**
	 * Method names must match the functions the DLL exports; StdCallLibrary selects the stdcall
	 * calling convention.
	 */
	public interface DoorCardLibrary extends StdCallLibrary {
		/**
		 * 初始化
		 * @param softtype
		 * @param softpath
		 * @return
		 */
		boolean init(int softtype, String softpath);

		/* 写卡
		flag=0  新卡
		flag=1 复卡 */
		int IssueCard(String RoomNo, String Extra, String Operator,
				int overFlag, String CheckIn, String CheckOut);

		/* 客人读卡 */
		int ReadCard(XMSITFMemory RoomNo, XMSITFMemory Guestinfo,
				XMSITFMemory OpInfo, XMSITFMemory CheckInTime,
				XMSITFMemory CheckOutTime, XMSITFMemory CardNo);

		/* 注销房卡 */
		int CancelCard(String Extra);
	}

	public Map<String, Object> readCard(Map<String, Object> input) {
		LOGGER.info("开始读卡");
		return readCardInternal(input);
	}

	public Map<String, Object> writeCard(Map<String, Object> input) {
		LOGGER.info("开始写卡");
		return writeCardInternal(input);
	}

	public Map<String, Object> eraseCard(Map<String, Object> input) {
		LOGGER.info("开始销卡");
		return eraseCardInternal(input);
	}

	/**
	 * Loaded on first use and cached in the instance field, so dllpath is read only while the
	 * field is still null.
	 */
	public DoorCardLibrary getLibrary() {
		if (library == null) {
			library = Native.loadLibrary(
					properties.getProperty("dllpath"),
					DoorCardLibrary.class);

		}
		return library;
	}

	public Map<String, Object> eraseCardInternal(Map<String, Object> input) {
		Map<String, Object> retMap = new HashMap<String, Object>();// 存放返回值
		DoorCardLibrary localLibrary = getLibrary();
		
		try {
		// All three operations use the same guard: a failed init returns at once with result false
		// and leaves init false, so the next call retries.
		if (init == false) {
			init = init(localLibrary);
			if(init ==false) {
				retMap.put("result", false);
				retMap.put("msg", "接口初始化失败");
				return retMap;
			}
		}
		
		// A status of zero means success; any other code is translated through MsgInfo.
		int cancel = localLibrary.CancelCard(EMPNO);
		LOGGER.info("销卡返回值="+cancel);
		
		if (cancel == 0) {
			
			retMap.put("result", true);
			
		} else {
			retMap.put("result", false);
			retMap.put("msg", MsgInfo(cancel));
		}
		return retMap;
		}catch(Exception e) {
			LOGGER.error("销卡失败",e);
			retMap.put("result", false);
			retMap.put("msg", e.getMessage());
			return retMap;
		}
		
	}

	public Map<String, Object> readCardInternal(Map<String, Object> input) {
		 Map<String, Object> retMap = new HashMap<String, Object>();
		 XMSITFMemory room_no = null;
		 XMSITFMemory Guestinfo = null;
		 XMSITFMemory OpInfo = null;
		 XMSITFMemory checkin_time = null;
		 XMSITFMemory checkout_time = null;
		 XMSITFMemory CardNo = null;
		 
		 try {
			Object strRead = input.get("roomno");
			// Only the presence of the roomno key is checked; without it, the method returns an
			// empty map.
			if (strRead != null) {
			
			DoorCardLibrary localLibrary = getLibrary();
			LOGGER.info("library="+localLibrary);
			if (init == false) {
				init = init(localLibrary);
				if (init == false) {
					retMap.put("result", false);
					retMap.put("msg", "接口初始化失败");
					return retMap;
				}
			}
			
			System.out.print("make memory.......");
			 // Each buffer is 20 bytes that the library fills with a NUL-terminated string, which
			 // getString(0) reads back.
			 room_no = new XMSITFMemory(20);
			 Guestinfo = new XMSITFMemory(20);
			 OpInfo = new XMSITFMemory(20);
			 checkin_time = new XMSITFMemory(20);
			 checkout_time = new XMSITFMemory(20);
			 CardNo = new XMSITFMemory(20);
			System.out.print("ok,begin read......");
			int result = localLibrary.ReadCard(room_no, Guestinfo, OpInfo,
					checkin_time, checkout_time, CardNo);
			LOGGER.info("读卡返回值="+result);
			System.out.print("ok!");

			if (result == 0) {
				
				// The checkout buffer holds a ten-character yyMMddHHmm stamp; trim drops padding,
				// and an unparseable value throws ParseException, which the catch below reports.
				String deptime = checkout_time.getString(0);
				deptime =new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new SimpleDateFormat("yyMMddHHmm").parse(deptime.trim()));
				String roomno =room_no.getString(0);
				
				retMap.put("result", true);
				retMap.put("roomno", roomno);
				retMap.put("cardno", CardNo.getString(0));
				retMap.put("enddate", deptime);
				retMap.put("extmsg", MsgInfo(result));
			} else {
				retMap.put("result", false);
				retMap.put("msg",MsgInfo(result));
			}
			
		}
			System.out.print(retMap);
			return retMap;
		}catch(Exception e) {
			LOGGER.error("读卡失败",e);
			retMap.put("result", false);
			retMap.put("msg", e.getMessage());
			return retMap;
		}finally {
			System.out.println("dispose");
			if (room_no != null)
				room_no.dispose();
			if (Guestinfo != null)
				Guestinfo.dispose();
			if (OpInfo != null)
				OpInfo.dispose();
			if (checkin_time != null)
				checkin_time.dispose();
			if (checkout_time != null)
				checkout_time.dispose();
			if (CardNo != null)
				CardNo.dispose();
		}

	}

	public Map<String, Object> writeCardInternal(Map<String, Object> input) {
		Map<String, Object> retMap = new HashMap<String, Object>();
		// Chooses overflag below: "copy" gives 1, while "new" or any other value leaves 0.
		String cardtype = (String) input.get("cardtype");
		
		try{
			String roomno = input.get("roomno") == null ? null : input.get("roomno").toString();
			if (roomno == null) {
				return retMap;
			}
			
			DoorCardLibrary localLibrary = getLibrary();
			if (init == false) {
				init = init(localLibrary);
				if (init == false) {
					retMap.put("result", false);
					retMap.put("msg", "接口初始化失败");
					return retMap;
				}
			}
			
			int overflag = 0;
			// arr and dep must be epoch-millisecond Long values; a missing key unboxes null and
			// throws NullPointerException, which the catch below reports.
			Date arr = new Date((Long) input.get("arr"));
			Date dep= new Date((Long) input.get("dep"));
			// Both stamps use the same ten-digit yyMMddHHmm layout that readCardInternal parses
			// back.
			String CheckIn = new SimpleDateFormat("yyMMddHHmm").format(arr);
			String CheckOut = new SimpleDateFormat("yyMMddHHmm").format(dep);
			String enddate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(dep);
		
			if ("copy".equals(cardtype)) {
				overflag = 1;

			} else if ("new".equals(cardtype)) {

				overflag = 0;
			}
			
			
			// Extra is passed as null; JNA hands each Java String to the library as a native char
			// pointer.
			int result = localLibrary.IssueCard(roomno, null, EMPNO, overflag, CheckIn, CheckOut);
			LOGGER.info("写卡返回值="+result);
			if (result == 0) {
				retMap.put("result", true);
				retMap.put("roomno", roomno);
				retMap.put("enddate", enddate);
			} else {
				retMap.put("result", false);
				retMap.put("msg", MsgInfo(result));

			}

			return retMap;
		}catch(Exception e) {
			LOGGER.error("写卡失败",e);
			retMap.put("result", false);
			retMap.put("msg", e.getMessage());
			return retMap;
		}

	}

	/**
	 * Memory subclass whose dispose zeroes the buffer before freeing it, so card data does not
	 * remain in released native memory.
	 */
	class XMSITFMemory extends Memory {
		public XMSITFMemory(long size) {
			super(size);
		}

		// 释放前先清零内存
		@Override
		public void dispose() {
			super.clear();
			super.dispose();
		}

		@Override
		public void finalize() {
			super.finalize();
		}
	}

	// 通过反射调用 JNA 内部的 Native.dispose() 释放已加载的本地库
	private void dispose() {
		try {
			Class<?> nativeClass = Class.forName("com.sun.jna.Native");
			Method method = nativeClass.getDeclaredMethod("dispose");
			// setAccessible lets the reflective call reach the method whatever its declared
			// visibility; any failure is only printed.
			method.setAccessible(true);
			method.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps native status codes to Chinese messages. A code not listed, such as 5, falls to the
	 * default "操作失败", and 0 yields "操作成功", which readCardInternal stores as extmsg after a
	 * successful read.
	 */
	public String MsgInfo(int no){
		String msg;
		switch(no) {
		case 0:msg="操作成功";break;
		
		case 1:msg="无卡";break;
		case 2:msg="非法卡";break;
		case 3:msg="授权错误";break;
		case 4:msg="串口通信错误";break;
		case 7:msg="新卡";break;
		case 9:msg="非客人卡";break;
		case 10:msg="调用错误";break;
		case 11:msg="房号不存在";break;
		case 15:msg="数据连接错误";break;
		case 66:msg="DLL调用错误";break;
		case 85:msg="系统日期错误";break;
		case 86:msg="未计算升迁号";break;
		case 87:msg="系统过期";break;
		case 88:msg="将要过期";break;
		case 89:msg="升迁号被破坏";break;
		default :msg ="操作失败";break;
		}
		return msg;
		
	}
}
