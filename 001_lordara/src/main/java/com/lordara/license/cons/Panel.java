/*
 * A console panel that holds an ordered list of child components and renders them as one screen.
 * print writes the decorator's header, then each component followed by a line break, then the
 * focused component's focus output, and finally an input prompt. Without a decorator the header is
 * skipped and the prompt falls back to "input : ".
 */
package com.lordara.license.cons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/*
 * Panel - 콘솔스킨 단위 패널. 화면에서 사용할 수 있는 기본적인 패널 기능만을 제공한다. 
 *  
 * 주요 기능
 * 1. 컴포넌트를 추가한다.
 * 2. 패널의 컴포넌트들을 출력한다. 
 */
public class Panel extends Component{
	public ArrayList components;
	/**
	 * Set only through setFocus; while it is null, printFocusComponent prints nothing.
	 */
	public Component focused;
	public PanelDecor decorator;
	
	public Panel(String panelName){
		this.components = new ArrayList();
		this.focused = null;
		this.setName(panelName);
		this.decorator = null;
	}

	public PanelDecor getDecorator(){
		return this.decorator;
	}
	
	public void setDecor(PanelDecor decorator){
		this.decorator = decorator;
	}
	
	public void addComponent(Component component){
		this.components.add(component);
	}
	
	public Component getComponentAt(int index){
		return (Component)components.get(index);
	}
	
	public int getComponentIndex(Component component){
		return components.indexOf(component);
	}
	
	public int getComponentSize(){
		return this.components.size();
	}
	
	public void setFocus(int index){
		// The index is zero-based; an index outside the list makes ArrayList.get throw.
		focused = this.getComponentAt(index);
	}
	
	public void setFocus(Component component){
		// A component that was never added to this panel is ignored and the previous focus stays.
		if(this.getComponentIndex(component) != -1){
			this.focused = component;
		}
	}
	
	@Override
	public void print(OutputHandle out) throws IOException{
		printHeader(out);
		printComponents(out);
		printFocusComponent(out);
		// The prompt is printed last, without a line break, so the user's input follows it on the
		// same line.
		printInputReady(out);
	}
	
	public void printHeader(OutputHandle out) throws IOException{
		if(this.getDecorator() != null){
			out.print(this.decorator.getHeadString());
		}
	}

	public void printInputReady(OutputHandle out) throws IOException{
		if(this.getDecorator() != null){
			out.print(this.decorator.getInputReadyString());
		}else{
			out.print("input : ");
		}		
	}
	
	public void printComponents(OutputHandle out) throws IOException{
    	Iterator itr = components.iterator();
    	
		while(itr.hasNext()){
			Component component = (Component)itr.next();
			component.print(out);
			out.println("");
		}		
	}
	
	public void printFocusComponent(OutputHandle out) throws IOException{
		if(focused != null){
			focused.focusPrint(out);
		}
	}
	
}
