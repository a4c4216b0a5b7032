package com.melrelia.android.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Per-slot IMEI and SIM state, read once. Every probe that fails (no permission, no such slot, an
 * old platform without per-slot calls) leaves that slot empty, so failure reads as a single SIM.
 */
public class TelephonyInfo {
	private static TelephonyInfo telephonyInfo;
	private String imeiSIM1;
	private String imeiSIM2;
	private boolean isSIM1Ready;
	private boolean isSIM2Ready;

	private TelephonyInfo() {
	}

	public static TelephonyInfo getInstance(Context context) {
		if (telephonyInfo == null) {
			telephonyInfo = new TelephonyInfo();
			TelephonyManager manager = null;
			try {
				manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (manager != null) {
				int phoneCount = 1;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						phoneCount = manager.getPhoneCount();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				telephonyInfo.imeiSIM1 = getDeviceIdBySlot(manager, 0);
				telephonyInfo.isSIM1Ready = isSimReadyBySlot(manager, 0);
				if (phoneCount > 1) {
					telephonyInfo.imeiSIM2 = getDeviceIdBySlot(manager, 1);
					telephonyInfo.isSIM2Ready = isSimReadyBySlot(manager, 1);
				}
			}
		}
		return telephonyInfo;
	}

	public String getImeiSIM1() {
		return imeiSIM1;
	}

	public String getImeiSIM2() {
		return imeiSIM2;
	}

	public boolean isSIM1Ready() {
		return isSIM1Ready;
	}

	public boolean isSIM2Ready() {
		return isSIM2Ready;
	}

	/**
	 * True when both slots report an id.
	 */
	public boolean isDualSIM() {
		return imeiSIM1 != null && imeiSIM2 != null;
	}

	@SuppressWarnings("deprecation")
	private static String getDeviceIdBySlot(TelephonyManager manager, int slot) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				return manager.getImei(slot);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				return manager.getDeviceId(slot);
			return slot == 0 ? manager.getDeviceId() : null;
		} catch (Exception e) {
			// SecurityException without READ_PHONE_STATE (or always from Android 10 on)
			e.printStackTrace();
			return null;
		}
	}

	private static boolean isSimReadyBySlot(TelephonyManager manager, int slot) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				return manager.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
			return slot == 0 && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
