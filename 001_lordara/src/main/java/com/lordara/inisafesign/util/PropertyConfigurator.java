package com.lordara.inisafesign.util;

/**
 * INISAFESign 설정파일로 로그를 설정한다. com.lordara.inibase.logger.PropertyConfigurator에 맡긴다.
 */
public class PropertyConfigurator
{
	public static void configure(String configFile) {
		com.lordara.inibase.logger.PropertyConfigurator.configure(configFile);
	}
}
