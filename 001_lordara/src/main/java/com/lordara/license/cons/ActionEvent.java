/*
 * Carries one console event: the ConsoleSystem that raised it, the component it concerns and the
 * typed line, which Menu leaves null.
 */
package com.lordara.license.cons;

/*
 * ActionEvent - 이벤트를 발생시킨 콘솔, 컴포넌트, 입력값.
 */
public class ActionEvent{
	public ConsoleSystem system;
	public Object source;
	public String input;
	
	public ActionEvent(ConsoleSystem system, Object source, String input){
		this.system = system;
		this.source = source;
		this.input = input;
	}
	
	public ConsoleSystem getSystem(){
		return this.system;
	}
	
	public Object getSource(){
		return this.source;
	}
	
	public String getInput(){
		return this.input;
	}
}
