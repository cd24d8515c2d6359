package www.xdsw.Aoe.update;

import android.os.Build;

/**
 * CPU 位数
 */
public class CPUInfo {

	/**
	 * 有 64 位 ABI 的设备返回 "64"，否则返回 "32"
	 */
	public static String getArchType() {
		if (Build.SUPPORTED_64_BIT_ABIS.length > 0)
			return "64";
		return "32";
	}
}
