/*
 * A menu item that prints its name and is its own FocusListener; when chosen it hands its
 * ActionListener an event with null input, printing any exception that listener throws.
 */
package com.lordara.license.cons;

import java.io.IOException;

/*
 * Menu - 콘솔스킨 메뉴. 선택되면 입력 없이 ActionListener 에 알린다.
 */
public class Menu extends Component implements FocusListener{
	
	public Menu(String componentName){
		this.setName(componentName);
		this.addFocusListener(this);
	}
	
	@Override
	public void print(OutputHandle out) throws IOException{
		out.print(this.getName());
	}
	
	@Override
	public void focusEvent(ActionEvent e){
		try{
			if(this.getActionListener() != null){
				this.getActionListener().actionPerformed(new ActionEvent(e.getSystem(), this, null));
			}
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}
}
