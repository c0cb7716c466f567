/*
 * Writes console text through a writer over the given stream using the platform default charset,
 * flushing after every print so a prompt shows before input is read.
 */
package com.lordara.license.cons;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/*
 * OutputHandle - 콘솔 출력. 출력할 때마다 바로 내보낸다.
 */
public class OutputHandle{
	public Writer writer;
	
	public OutputHandle(OutputStream out){
		this.writer = new OutputStreamWriter(out);
	}
	
	public void print(String str) throws IOException{
		writer.write(str);
		writer.flush();
	}
	
	public void println(String str) throws IOException{
		print(str + System.lineSeparator());
	}
}
