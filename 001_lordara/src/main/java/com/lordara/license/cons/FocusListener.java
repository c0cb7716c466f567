package com.lordara.license.cons;

/*
 * FocusListener - 컴포넌트가 선택(포커스)되었을 때 호출된다.
 */
public interface FocusListener{
	public void focusEvent(ActionEvent e);
}
