// Stands in for a hardware token's PKCS#11 wrapper: the token, whose key objects are kept in memory.
package com.lordara.pkcs.pkcs11;

import com.lordara.pkcs.pkcs11.objects.PKCS11Object;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The soft token: its user PIN, its login state (shared by all its sessions) and its objects. Private
 * objects are seen and made only when logged in. Sessions may create token objects read-only or not.
 */
public class Token {

	private final String userPin;
	private final List<PKCS11Object> objects = new ArrayList<PKCS11Object>();
	private boolean loggedIn;

	Token(String userPin) {
		this.userPin = userPin;
	}

	public Session openSession(boolean serialSession, boolean readWrite) throws PKCS11Exception {
		return new Session(this);
	}

	synchronized void login(byte[] pin) throws PKCS11Exception {
		if (userPin == null) {
			throw new PKCS11Exception("CKR_USER_PIN_NOT_INITIALIZED");
		}
		if (loggedIn) {
			throw new PKCS11Exception("CKR_USER_ALREADY_LOGGED_IN");
		}
		if (pin == null || !Arrays.equals(pin, userPin.getBytes())) {
			throw new PKCS11Exception("CKR_PIN_INCORRECT");
		}
		loggedIn = true;
	}

	synchronized boolean holds(PKCS11Object object) {
		return objects.contains(object) && (loggedIn || !object.isPrivateObject());
	}

	synchronized void add(PKCS11Object object) throws PKCS11Exception {
		if (object.isPrivateObject() && !loggedIn) {
			throw new PKCS11Exception("CKR_USER_NOT_LOGGED_IN");
		}
		objects.add(object);
	}

	synchronized void remove(PKCS11Object object) throws PKCS11Exception {
		if (!holds(object)) {
			throw new PKCS11Exception("CKR_OBJECT_HANDLE_INVALID");
		}
		objects.remove(object);
	}

	/** The objects of the template's class (or a subclass) with its label, if it has one. */
	synchronized List<PKCS11Object> find(PKCS11Object template) {
		List<PKCS11Object> found = new ArrayList<PKCS11Object>();
		for (PKCS11Object object : objects) {
			if (holds(object) && template.getClass().isInstance(object)
					&& (template.getLabel() == null || template.getLabel().equals(object.getLabel()))) {
				found.add(object);
			}
		}
		return found;
	}
}
