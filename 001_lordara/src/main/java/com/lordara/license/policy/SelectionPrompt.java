/*
 * Console prompt that offers numbered choices and can also ask for a typed value for each choice
 * and keep it. addPromptItem adds a key to the inherited list, and a non-null prompt text marks
 * that item as one that asks for a value. focusEvent shows the current selection and the numbered
 * items, then reads a number. For an item that asks for a value it reads and stores the value,
 * then it updates the selection and calls the action listener. print shows the selection and its
 * stored value when value printing is on.
 */
package com.lordara.license.policy;

import com.lordara.license.cons.ActionEvent;
import com.lordara.license.cons.Combo;
import com.lordara.license.cons.ConsoleSystem;
import com.lordara.license.cons.OutputHandle;

import java.io.IOException;
import java.util.HashMap;

public final class SelectionPrompt extends Combo {

	/**
	 * Holds the typed value for each item key, filled only for items that have a prompt text; a
	 * value stays after the selection moves on, so choosing the item again shows the old value.
	 */
	public HashMap inputValues = null;
	public HashMap promptTexts = null;

	/**
	 * Key of an item that clears the selection with setSelected(-1) and returns without calling
	 * the listener; it is checked only for items without a prompt text.
	 */
	public String exitItem = null;
	/**
	 * When true, a typed value that is empty after trimming ends the prompt and leaves the
	 * selection, the stored values and the listener untouched.
	 */
	public boolean allowBlank = false;

	public SelectionPrompt(String name) {
		super(name);
		inputValues = new HashMap();
		promptTexts = new HashMap();
	}

	public SelectionPrompt(String name, String tooltip) {
		this(name);
		setTooltip(tooltip);
	}

	public final void addPromptItem(String key, String promptText) {
		super.addList(key);
		promptTexts.put(key, promptText);
	}

	public final void print(OutputHandle output) throws IOException {
		if(isValuePrint()) {
			output.print(getName()+" : "+((getSelected()==null) ? "" : getSelected()));
			// The stored value is added only when the selected item has one, giving output shaped
			// like "name : key : value".
			String value = (getSelected()==null) ? null : (String) inputValues.get(getSelected());
			if(value != null) {
				String tmp = (getSelected()==null) ? null : (String) inputValues.get(getSelected());
				output.print(" : "+tmp);
			}
		} else {
			super.print(output);
		}
	}

	public final void focusEvent(ActionEvent evt) {
		ConsoleSystem cs = evt.getSystem();
		try {
			if(getList() == null) return;
			if(getList().size() <= 0) return;

			while(true) {
				String selected = (getSelected()==null)?"":getSelected();
				String value = (getSelected()==null) ? null : (String) inputValues.get(getSelected());
				String str = getName()+" : "+selected;
				if(value != null) str = str + " : "+value;

				if(getTooltip() != null) cs.getOutputHandle().println(getTooltip());
				cs.getOutputHandle().println(str);
				for(int i=0 ; i<getList().size() ; i++) {
					cs.getOutputHandle().println("\t -> ("+(i+1)+") "+ (String) getList().get(i));
				}
				cs.getOutputHandle().print("선택 : ");
				String input = cs.getInputHandle().readLine();
				try {
					// Input is 1-based, so "2" picks getList().get(1); non-numeric or out-of-range
					// input falls into the empty catch below, nothing changes, and the menu
					// appears again only when isSelectLoop() is true.
					int num = Integer.parseInt(input);
					String key = (String) getList().get(num-1);
					String promptText = (String) promptTexts.get(key);
					// the listener gets the raw typed line, or null when no value was asked for
					String eventValue = null;
					if(promptText != null) {
						cs.getOutputHandle().println(promptText);
						cs.getOutputHandle().print(key+" : ");
	
						eventValue = cs.getInputHandle().readLine();
						input = eventValue.trim();
						if(input.equals("") && allowBlank) {
							return;
						}
	
						setSelected(num);
						// The trimmed text is stored, while the listener still receives the
						// untrimmed line.
						if(getSelected() != null) inputValues.put(getSelected(), input);
					} else {
						if(exitItem != null && key.equals(exitItem)) {
							setSelected(-1);
							return;
						}
						setSelected(num);
					}
					// Listener exceptions are printed and swallowed here, so they never reach the
					// retry catch and the method returns either way.
					try {
						if(getActionListener() != null) getActionListener().actionPerformed(new ActionEvent(evt.getSystem(), this, eventValue));
					} catch(Exception sysex) {
						sysex.printStackTrace();
					}
					return;
				} catch(Exception e) {
				}

				if(!isSelectLoop())
					break;
			}
		} catch(Exception cm) {
			cm.printStackTrace();
		}
	}
}
