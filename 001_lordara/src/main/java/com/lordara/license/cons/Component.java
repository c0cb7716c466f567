package com.lordara.license.cons;

import java.io.IOException;

/*
 * Component - 콘솔스킨 화면 구성요소. Panel, Combo, Menu 의 공통 기반.
 *  
 * 주요 기능
 * 1. 이름과 툴팁을 가진다.
 * 2. 사용자가 번호로 선택하면(포커스) FocusListener 가 호출된다.
 * 3. 값이 정해지면 ActionListener 에 알린다.
 */
public abstract class Component{
	public String name = null;
	public String tooltip = null;
	public FocusListener focusListener = null;
	public ActionListener actionListener = null;
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setTooltip(String tooltip){
		this.tooltip = tooltip;
	}
	
	public String getTooltip(){
		return this.tooltip;
	}
	
	public void addFocusListener(FocusListener listener){
		this.focusListener = listener;
	}
	
	public FocusListener getFocusListener(){
		return this.focusListener;
	}
	
	public void addActionListener(ActionListener listener){
		this.actionListener = listener;
	}
	
	public ActionListener getActionListener(){
		return this.actionListener;
	}
	
	public abstract void print(OutputHandle out) throws IOException;
	
	/**
	 * Detail view of the focused component; none by default.
	 */
	public void focusPrint(OutputHandle out) throws IOException{
	}
}
