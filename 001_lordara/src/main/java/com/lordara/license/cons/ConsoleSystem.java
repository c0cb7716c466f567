package com.lordara.license.cons;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * ConsoleSystem - 콘솔스킨 실행기. 입출력 핸들과 현재 패널을 가진다.
 *  
 * 주요 기능
 * 1. 현재 패널을 출력한다.
 * 2. 입력받은 번호(1부터)의 컴포넌트에 포커스를 주고 그 FocusListener 를 호출한다.
 * 3. 번호가 아닌 입력은 패널 자신의 FocusListener 에 넘긴다.
 * 4. 입력이 끝나면 종료한다.
 */
public class ConsoleSystem{
	public InputHandle inputHandle;
	public OutputHandle outputHandle;
	public Panel panel = null;
	
	public ConsoleSystem(InputStream in, OutputStream out){
		this.inputHandle = new InputHandle(in);
		this.outputHandle = new OutputHandle(out);
	}
	
	public InputHandle getInputHandle(){
		return this.inputHandle;
	}
	
	public OutputHandle getOutputHandle(){
		return this.outputHandle;
	}
	
	public void setPanel(Panel panel){
		this.panel = panel;
	}
	
	public void run() throws IOException{
		String input;
		while(panel != null){
			panel.print(outputHandle);
			if((input = inputHandle.readLine()) == null){
				return;
			}
			input = input.trim();
			
			Component target = panel;
			try{
				int index = Integer.parseInt(input) - 1;
				// A number outside the list only shows the panel again.
				if(index < 0 || index >= panel.getComponentSize()){
					continue;
				}
				panel.setFocus(index);
				target = panel.getComponentAt(index);
			}catch(NumberFormatException e){
				if(input.equals("")){
					continue;
				}
			}
			
			if(target.getFocusListener() != null){
				target.getFocusListener().focusEvent(new ActionEvent(this, target, input));
			}
		}
	}
}
