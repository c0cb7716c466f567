// Stands in for a hardware token's PKCS#11 wrapper: the module, an in-memory soft token instead of a device.
package com.lordara.pkcs.pkcs11;

import java.util.HashMap;
import java.util.Map;

/**
 * A PKCS#11 module as named by its caller. Each name is one device with one slot (index 0) holding one
 * soft token, which lives as long as the JVM. The token's user PIN is the system property
 * {@value #PIN_PROPERTY} as it stands when the name is first used; without it no login succeeds.
 */
public class Device {

	public static final String PIN_PROPERTY = "com.lordara.pkcs.pkcs11.pin";

	private static final Map<String, Device> devices = new HashMap<String, Device>();

	private final Slot[] slots;
	private boolean initialized;

	private Device(String userPin) {
		slots = new Slot[] { new Slot(new Token(userPin)) };
	}

	public static void setMutexMethod(DefaultMutexMethod mutexMethod) {
		// the soft token locks itself
	}

	public static synchronized Device getInstance(String moduleName) throws PKCS11Exception {
		if (moduleName == null) {
			throw new PKCS11Exception("CKR_ARGUMENTS_BAD: no module name");
		}
		Device device = devices.get(moduleName);
		if (device == null) {
			device = new Device(System.getProperty(PIN_PROPERTY));
			devices.put(moduleName, device);
		}
		return device;
	}

	public synchronized void initialize(boolean osLocking) throws PKCS11Exception {
		if (initialized) {
			throw new PKCS11Exception("CKR_CRYPTOKI_ALREADY_INITIALIZED");
		}
		initialized = true;
	}

	public Slot[] getSlotList(boolean tokenPresent) {
		return slots.clone();
	}
}
