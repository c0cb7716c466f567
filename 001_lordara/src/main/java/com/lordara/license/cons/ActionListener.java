package com.lordara.license.cons;

/*
 * ActionListener - 컴포넌트의 값이 선택되었을 때 호출된다.
 */
public interface ActionListener{
	public void actionPerformed(ActionEvent e);
}
