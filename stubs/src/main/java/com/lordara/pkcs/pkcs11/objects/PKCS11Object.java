// Stands in for a hardware token's PKCS#11 wrapper: an object kept on the soft token.
package com.lordara.pkcs.pkcs11.objects;

/**
 * An object on the token, or a template to find one with: its label and whether it is private (seen only
 * after login) and a token object.
 */
public class PKCS11Object {

	private String label;
	private boolean privateObject;
	private boolean tokenObject;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isPrivateObject() {
		return privateObject;
	}

	public void setPrivateObject(boolean privateObject) {
		this.privateObject = privateObject;
	}

	public void setTokenObject(boolean tokenObject) {
		this.tokenObject = tokenObject;
	}
}
