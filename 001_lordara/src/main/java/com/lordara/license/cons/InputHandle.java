package com.lordara.license.cons;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * InputHandle - 콘솔 입력. 한 줄씩 읽으며 입력이 끝나면 null 을 돌려준다.
 */
public class InputHandle{
	public BufferedReader reader;
	
	public InputHandle(InputStream in){
		this.reader = new BufferedReader(new InputStreamReader(in));
	}
	
	public String readLine() throws IOException{
		return reader.readLine();
	}
}
