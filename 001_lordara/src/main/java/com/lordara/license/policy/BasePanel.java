package com.lordara.license.policy;

import com.lordara.license.cons.ActionEvent;
import com.lordara.license.cons.ActionListener;
import com.lordara.license.cons.FocusListener;
import com.lordara.license.cons.Panel;
import com.lordara.license.cons.PanelDecor;

import java.util.Hashtable;

/**
 * Base of the editor's screens. Each panel registers itself under its class so that one screen
 * can find another (findPanel), hears its components' actions (onAction) and shows its help when
 * the console hands it input that is not a component number.
 */
public abstract class BasePanel extends Panel implements ActionListener, FocusListener {

	public static final Hashtable panels = new Hashtable();

	public BasePanel(String title) {
		super(title);
		setDecor(new PanelDecor("\n[" + title + "]\n", "input (h : help) : "));
		addFocusListener(this);
		panels.put(getClass(), this);
	}

	public static BasePanel findPanel(Class panelClass) {
		return (BasePanel) panels.get(panelClass);
	}

	public void actionPerformed(ActionEvent event) {
		onAction(event);
	}

	public void focusEvent(ActionEvent event) {
		printHelp();
	}

	public abstract void onAction(ActionEvent event);

	public abstract void printHelp();
}
