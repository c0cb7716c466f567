/*
 * A console combo box that keeps a list of string items and a zero-based selected position, while
 * its public methods speak one-based positions. When the component gains focus, focusEvent prints
 * the tooltip, the current value and the numbered items, then reads one line from the console
 * input. It stores the chosen position and passes the chosen text to the action listener, and with
 * selectLoop set it prompts again after unusable input. print shows the name, optionally followed
 * by the selected text.
 */
package com.lordara.license.cons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Combo - 콘솔스킨 콤보박스. 화면에 목록값중 한개를 선택할 수 있는 기능을 제공한다. 
 *  
 * 주요 기능
 * 1. 목록을 추가한다.
 * 2. 목록중 선택된 값을 리턴한다.
 * 3. 현재 포커스를 받았을 경우 목록값들을 출력하고 입력받은 값을 선택값으로 설정한다. 
 */
public class Combo extends Component implements FocusListener{
	/**
	 * Created lazily by the first addList call; until then it is null, which getSelected,
	 * setSelected(String) and focusEvent treat as an empty list.
	 */
	public ArrayList items = null;
	/**
	 * Zero-based position in items, with -1 meaning nothing is selected; getSelectedIndex and
	 * setSelected(int) convert to and from one-based numbers.
	 */
	public int selectedIndex = -1;
	public boolean valuePrint = true;
	public boolean selectLoop = false;
	
	public Combo(String componentName){
		this.setName(componentName);
		this.addFocusListener(this);
	}
	
	public Combo(String componentName, String tooltip){
		this.setName(componentName);
		this.setTooltip(tooltip);
		this.addFocusListener(this);
	}
	
	public void addList(String value){
		if(items == null){
			this.items = new ArrayList();
		}
		this.items.add(value);	
	}
	
	public List getList(){
		return this.items;	
	}
	
	/**
	 * The index is one-based, so getList(1) returns the first item.
	 */
	public String getList(int index){
		return (String)this.items.get(index-1);	
	}
	
	public void removeList(String value){
		if(this.items != null){
			// Keeps selectedIndex on the same item after a removal: with items a,b,c and c
			// selected (2), removing a moves the selection to 1, while removing the selected item
			// clears it. Only the first equal value is removed.
			int removed = this.items.indexOf(value);
			if(removed != -1){
				this.items.remove(removed);
				if(this.selectedIndex == removed){
					this.selectedIndex = -1;
				}else if(this.selectedIndex > removed){
					this.selectedIndex--;
				}
			}
		}
	}	
	
	public String getSelected(){
		if(this.selectedIndex == -1){
			return null;
		}
		if(this.items == null){
			return null;
		}
		return (String)this.items.get(selectedIndex);
	}
	
	public int getSelectedIndex(){
		if(this.selectedIndex != -1){
			// Converts to one-based, e.g. internal 0 is reported as 1; -1 is returned unchanged.
			return this.selectedIndex + 1;
		}
		return this.selectedIndex;
	}
	
	public void setSelected(int index){
		// setSelected(3) stores 2, while -1 is kept as "no selection".
		index = (index != -1 ? index-1 : index);
		this.selectedIndex = index;
	}
	
	public void setSelected(String value){
		if(this.items == null){
			return;
		}
		// indexOf gives -1 for a value not in the list, which clears the selection.
		this.selectedIndex = items.indexOf(value);
	}
	
	
	@Override
	public void print(OutputHandle out) throws IOException{
		if(isValuePrint()){
			// An empty string is printed instead of "null" when nothing is selected.
			out.print(this.getName() + " : " + (this.getSelected() == null ? "" : this.getSelected()));
		}else{
			out.print(this.getName());
		}
	}
	
	public boolean isValuePrint(){
		return this.valuePrint;
	}
	
	public void setValuePrint(boolean valuePrint){
		this.valuePrint = valuePrint;
	}	
	
	
	/**
	 * 목록값을 반복해서 선택하게 할 것인지 설정한다.
	 * 
	 * @param selectLoop - 목록값을 반복 설정여부
	 */
	public void setSelectLoop(boolean selectLoop){
		this.selectLoop = selectLoop;
	}
	
	public boolean isSelectLoop(){
		return this.selectLoop;
	}
	
	@Override
	public void focusEvent(ActionEvent e){	
		String selected = null;
		ConsoleSystem sys = e.getSystem();
		
		try{
			// 목록값을 반복해서 선택할 것인가에 따라 입력을 다시 받는다.
			do{
				selected = null;
				if(this.getList() == null){
					return;
				}
				
				if(this.getList().size() <= 0){
					return;
				}				
				
				// Shows an empty current value rather than null when nothing has been chosen yet.
				selected = this.getSelected() == null ? "" : this.getSelected();
				
				if(this.getTooltip() != null){
					sys.getOutputHandle().println(this.getTooltip());
				}					
				
				sys.getOutputHandle().println(name+" : " + selected);
				
				for(int i = 0; i < this.items.size(); i++){
					sys.getOutputHandle().println("\t -> ("+(i+1) + ") " + this.items.get(i));
				}
				
				sys.getOutputHandle().print("선택 : ");
				String selectedItem = sys.getInputHandle().readLine();
				// End of input ends the prompt without changing the selection.
				if(selectedItem == null){
					return;
				}
				
				String delItem;
				try{
					// Typing "2" selects position 1. Non-numeric text throws
					// NumberFormatException, and a number outside 1..size makes get throw, so both
					// cases land in the catch below before selectedIndex is touched.
					int delItemIdx = Integer.parseInt(selectedItem) - 1;
					delItem = (String)this.items.get(delItemIdx);
					this.selectedIndex = delItemIdx;
				}catch(Exception nfe){
					// Without selectLoop, bad input leaves the selection unchanged and ends the
					// prompt. With it, continue re-tests the loop condition, which is true, so the
					// list is shown again.
					if(!this.isSelectLoop()){
						break;
					}else{
						continue;
					}
				}
				if(this.getActionListener() != null){
					// The listener receives the chosen item text as the event payload.
					this.getActionListener().actionPerformed(new ActionEvent(e.getSystem(), this, delItem));
				}
				// A valid choice ends the loop even when selectLoop is set.
				break;
			}while(this.isSelectLoop());
			
		}catch(Exception e2){
			// I/O failures while printing or reading are printed here and not rethrown to the
			// caller.
			e2.printStackTrace();
		}
	}	
}
