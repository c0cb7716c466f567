/*
 * Holds two fixed strings for a panel, a header and an input prompt; BasePanel builds both from
 * the panel title.
 */
package com.lordara.license.cons;

/*
 * PanelDecor - 패널 머리글과 입력 안내 문자열.
 */
public class PanelDecor{
	public String headString;
	public String inputReadyString;
	
	public PanelDecor(String headString, String inputReadyString){
		this.headString = headString;
		this.inputReadyString = inputReadyString;
	}
	
	public String getHeadString(){
		return this.headString;
	}
	
	public String getInputReadyString(){
		return this.inputReadyString;
	}
}
