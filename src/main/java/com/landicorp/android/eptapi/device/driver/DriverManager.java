package com.landicorp.android.eptapi.device.driver;

import com.landicorp.android.eptapi.card.AbstractCardService;
import com.landicorp.android.eptapi.card.CpuCardDriver;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the card driver for a device name, one driver per name. Both kinds the card-event
 * session asks for, "CPU" and "PRO", are contactless CPU cards.
 */
public class DriverManager {
	private static DriverManager instance = new DriverManager();
	private Map<String, AbstractCardService<?>> drivers = new HashMap<String, AbstractCardService<?>>();

	public static DriverManager getInstance() {
		return instance;
	}

	private DriverManager() {
	}

	public synchronized AbstractCardService<?> getDriver(String deviceName, String kind) {
		if (!"CPU".equals(kind) && !"PRO".equals(kind)) {
			return null;
		}
		AbstractCardService<?> driver = drivers.get(deviceName);
		if (driver == null) {
			driver = new CpuCardDriver(deviceName);
			drivers.put(deviceName, driver);
		}
		return driver;
	}
}
