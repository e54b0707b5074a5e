/*
 * Decides, on each init call, whether the app runs on an emulator and keeps the answer for
 * isEmulator, which stays false until init has run. init chains twelve checks with short-circuit
 * OR and stops at the first hit. The checks look at /proc files, known device files, a system
 * property, Build fields and TelephonyManager values. Each hit records a key in detectionInfo,
 * which init logs.
 */
package com.lanvelor.fnsdk.core.update.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lanvelor.fnsdk.core.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/***
 * 检测是否为模拟器
 */
public class FindEmulator {
	
	private static FindEmulator instance = null;

	private FindEmulator() {
	}

	/**
	 * Lazily creates the single shared instance on first call; detection results live on that
	 * instance.
	 */
	public static FindEmulator getInstance() {
		if (instance==null) 
			instance = new FindEmulator();
		return instance;
	}
	
	/**
	 * Gets a key for each hit. It is never cleared, so repeated init calls add to it.
	 */
	private final Map<String, String> detectionInfo = new HashMap<String, String>();
	private boolean detected = false;
	
	private String[] pipeFiles = {
		"/dev/socket/qemud",
		"/dev/qemu_pipe"
	};
	
	private String[] qemuFiles = {
		"/system/lib/libc_malloc_debug_qemu.so",
		"/sys/qemu_trace"
	};
	
	private String[] genyFiles = {
		"/dev/socket/genyd",
		"/dev/socket/baseband_genyd"
	};
	
	private String[] qemuDrivers = {
		"goldfish"
	};
	
	/**
	 * Each entry is compared, ignoring case, with the line number that TelephonyManager reports.
	 */
	private String[] phoneNumbers = {
		"15555215554",
		"15555215556",
		"15555215558",
		"15555215560",
		"15555215562",
		"15555215564",
		"15555215566",
		"15555215568",
		"15555215570",
		"15555215572",
		"15555215574",
		"15555215576",
		"15555215578",
		"15555215580",
		"15555215582",
		"15555215584"
	};
	
	private String[] deviceIds = {
		"000000000000000",
		"e21833235b6eef10",
		"012345678912345"
	};
	
	private String[] imsis = {
		"310260000000000"
	};
	
	/**
	 * Each entry names a property. A null expected value means the property counts as a hit when
	 * it reads back as an empty string.
	 */
	private SystemProp[] propChecks = {
		new SystemProp("ro.serialno", null),
	};
	
	public void init(Context context) {
		
		long t1 = System.currentTimeMillis();
		try {
			// Checks run left to right and stop at the first true, so detectionInfo normally holds
			// only that check's key. A Throwable from any check skips the rest and leaves detected
			// unchanged, which is false on a first call.
			detected = checkCpuInfo() || checkAdbPort() || checkProps(context) || checkQemuFiles() ||
					checkQemuDriver() || checkPipeFiles() || checkGenyFiles() || checkBuild(context) ||
					checkPhoneNumber(context) || checkImsi(context) || checkDeviceId(context) ||
					checkOperatorName(context);
		} catch (Throwable e) {
			LogUtil.i("check emu err: " + e.getMessage());
		}
		
		LogUtil.i("check emu: " + detected + ", " + (System.currentTimeMillis() - t1) + "ms");
		if (detected) {
			LogUtil.i("found: " + detectionInfo.toString());
		}
	}
	
	/**
	 * Returns the result of the latest init.
	 */
	public boolean isEmulator() {
		return detected;
	}
	
	private boolean checkCpuInfo() {

        try {
            // /proc/cpuinfo
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };
            // Runs cat on /proc/cpuinfo, joins the lines without separators and lowercases the
            // text. Any mention of intel or amd counts as a hit, and any error during the read
            // yields false.
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            StringBuilder sb = new StringBuilder();
            String str;
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            br.close();

            String result = "";
            result = sb.toString().toLowerCase();
            if (result != null) {
                if (result.contains("intel")) {
                    detectionInfo.put("cpu_info", "emu_intel");
                    return true;
                } else if (result.contains("amd")) {
                    detectionInfo.put("cpu_info", "emu_amd");
                    return true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }
	
	private boolean checkPipeFiles () {
		for (String pipe : pipeFiles) {
			File qemuSocket = new File(pipe);
			if (qemuSocket.exists()) {
				detectionInfo.put("known_pipe_file", qemuSocket.getName());
				return true;
			}
		}
		return false;
	}
	
	private boolean checkQemuFiles () {
		for (String file : qemuFiles) {
			File f = new File(file);
			if (f.exists()) {
				detectionInfo.put("known_qemu_file", f.getName());
				return true;
			}
		}
		return false;
	}
	
	private boolean checkGenyFiles () {
		for (String file : genyFiles) {
			File f = new File(file);
			if (f.exists()) {
				detectionInfo.put("known_geny_file", f.getName());
				return true;
			}
		}
		return false;
	}
	
	private boolean checkQemuDriver() {

        File[] driver_files = { new File("/proc/tty/drivers"),
                new File("/proc/cpuinfo") };

        for (File file : driver_files) {

            // Only the first 1024 bytes of each file are read and the rest of the buffer stays
            // zero. If the read fails, the all-zero buffer matches nothing.
            if (file.exists() && file.canRead()) {

                byte[] data = new byte[1024];
                try {
                    InputStream inStream = new FileInputStream(file);
                    inStream.read(data);
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String driver_data = new String(data);

                for (String known_qemu_driver : qemuDrivers) {
                    if (driver_data.indexOf(known_qemu_driver) != -1) {
                        detectionInfo.put("known_qemu_driver", known_qemu_driver);
                        return true;
                    }
                }
            }
        }

        return false;
    }
	
	private boolean checkPhoneNumber(Context context) {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// None of the telephony checks catch exceptions, so a failure here reaches init's catch
		// and skips the remaining checks.
		String phoneNumber = manager.getLine1Number();
		if (phoneNumber != null) {
			// The loop doesn't stop at a match, so the result is true if any listed number equals
			// the reported one. A null number leaves it false.
			for (String number : phoneNumbers) {
				if (number.equalsIgnoreCase(phoneNumber)) {
					detectionInfo.put("known_num", number);
					result = true;
				}
			}
		}
		return result;
	}
	
	private boolean checkDeviceId(Context context) {
		boolean result = false;
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = manager.getDeviceId();
		if (deviceId != null) {
			for (String known_deviceId : deviceIds) {
				if (known_deviceId.equalsIgnoreCase(deviceId)) {
					detectionInfo.put("known_dev_id", known_deviceId);
					result = true;
				}
			}
		}
		return result;
	}
	
	private boolean checkImsi(Context context) {
		boolean result = false;
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = manager.getSubscriberId();
		if (imsi != null) {
			for (String known_imsi : imsis) {
				if (known_imsi.equalsIgnoreCase(imsi)) {
					detectionInfo.put("known_imsi", known_imsi);
					result = true;
				}
			}
		}

		return result;

	}
	
	private boolean checkBuild(Context context) {

        boolean result = false;
        String buildTags = Build.BOARD;
        String buildBrand = Build.BRAND; 
        String buildDevice = Build.DEVICE;
        String buildHardware = Build.HARDWARE;
        String buildModel = Build.MODEL;
        String buildProduct = Build.PRODUCT;
        // The negated chain is true when any one field matches exactly: BOARD is unknown, BRAND or
        // DEVICE is generic, MODEL or PRODUCT is sdk, or HARDWARE is goldfish.
        if (!(buildTags.compareTo("unknown") != 0
                && buildBrand.compareTo("generic") != 0
                && buildDevice.compareTo("generic") != 0
                && buildModel.compareTo("sdk") != 0
                && buildProduct.compareTo("sdk") != 0 && buildHardware
                    .compareTo("goldfish") != 0)) {
            detectionInfo.put("emu_build", "emu_build");
            result = true;
        }
        return result;
    }
	
	private boolean checkOperatorName(Context context) {

        boolean result = false;
        TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String operator_name = mTelephonyManager.getNetworkOperatorName();
        // Compared with "android", ignoring case.
        if (operator_name.equalsIgnoreCase("android")) {
            detectionInfo.put("has_emu_op_name", "emu_op");
            result = true;
        }
        return result;

    }
	
	private boolean checkProps(Context context) {
		
		boolean result = false;
		
		for (SystemProp prop : propChecks) {
			String property = getProp(context, prop.name);
			if (prop.expectedValue == null) {
				if (property != null && property.equals("")) {
					detectionInfo.put("known_qemu_prop", property);
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Calls android.os.SystemProperties.get(String) by reflection through the context's class
	 * loader. IllegalArgumentException is rethrown as is. The throw of null below raises a
	 * NullPointerException that checkProps does not catch, so it ends init's chain.
	 */
	public String getProp(Context context, String property) {
	    try {
	            ClassLoader cl = context.getClassLoader();
	            @SuppressWarnings("rawtypes") 
	            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
	            //参数类型
	            @SuppressWarnings("rawtypes") 
	            Class[] paramTypes = new Class[1];
	            paramTypes[0] = String.class;
	            Method get = SystemProperties.getMethod("get", paramTypes);
	            //参数
	            Object[] params = new Object[1];
	            params[0] = new String(property);
	            return (String) get.invoke(SystemProperties, params);
	    } catch(IllegalArgumentException iAE){
	            throw iAE;
	    }catch (Exception exception) {
	            // any other lookup failure surfaces as a NullPointerException
	            throw null;
	    }
	}
	
	/**
	 * Any exception from reading the TCP table is printed and counts as no hit.
	 */
	private boolean checkAdbPort() {
		boolean result = false;
		try {
			result = readTcpTable();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * One parsed /proc/net/tcp row. Only the slot, local address and local port are kept, each
	 * parsed as hex.
	 */
	private static class TcpEntry {
		public int slot;
		public long localAddress;
		public int localPort;

		public static TcpEntry parse(String[] tokens) {
			return new TcpEntry(tokens[1], tokens[2], tokens[3], tokens[4],
					tokens[5], tokens[6], tokens[7], tokens[8], tokens[9],
					tokens[10], tokens[11], tokens[12], tokens[13], tokens[14]);
		}
		
		public TcpEntry(String id, String local, String port, String remote,
				   String remotePort, String state, String txQueue, String rxQueue, String timerActive,
				   String timerWhen, String retrnsmt, String uid, String timeout, String inode)
		{
			slot = Integer.parseInt(id, 16);
			localAddress = Long.parseLong(local, 16);
			localPort = Integer.parseInt(port, 16);
		}
	}
	
	private boolean readTcpTable() throws IOException {
		boolean result = false;
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/tcp")), 1000);
			// The first line is the column header and is skipped.
			String line = bufferedReader.readLine();

			ArrayList<TcpEntry> entries = new ArrayList<TcpEntry>();
			while ((line = bufferedReader.readLine()) != null) {
				// For a row like "   0: 0100007F:1F90 00000000:0000 0A ...", the split yields an
				// empty token and then 0, 0100007F, 1F90 and so on. TcpEntry therefore reads slot
				// 0, local address 0x0100007F and port 0x1F90 = 8080, and a row with fewer than 15
				// tokens throws.
				TcpEntry entry = TcpEntry.parse(line.split("\\W+"));
				entries.add(entry);
			}
			bufferedReader.close();
			
			// find out our port. The port bound to local address 0
			// is usually ourself (i.e. the server port)
			int ourPort = -1;
			for (TcpEntry entry : entries)
			{
				// The first row bound to address 0 supplies the port; any later rows at address 0
				// are ignored.
				if (entry.localAddress == 0)
				{
					ourPort = entry.localPort;
					break;
				}
			}

			if (ourPort != -1) {
				// now check whether 'our' port also appears as the local port
				// of an entry which has a non-zero local address
				for (TcpEntry entry : entries) {
					// A hit needs that same port to be bound on a non-zero local address too.
					if ((entry.localAddress != 0)
							&& (entry.localPort == ourPort)) {
						detectionInfo.put("has_emu_adb", "true");
						result = true;
					}
				}
			}
		} catch (Exception e) {
			// A malformed row aborts the whole scan before result is set, so the method returns
			// false.
			e.printStackTrace();
		} finally {
			bufferedReader.close();
		}
		return result;
	}
	
	/**
	 * A property name paired with the value checkProps tests it against.
	 */
	private class SystemProp {
		public String name;
		public String expectedValue;

		public SystemProp(String argName, String argValue) {
			this.name = argName;
			this.expectedValue = argValue;
		}
	}
}
