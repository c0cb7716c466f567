package com.lordara.core.util;

import com.lordara.inibase.logger.PropertyConfigurator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Properties 파일들을 관리하기 위한 객체.
 * Properties 파일을 Load하고 Thread를 생성하여 주기적으로 수정여부를 
 * 체크한다. <BR>
 * <BR>
 * 파일내용이 변경, 특정조건에 의해서 파일의 내용을 읽고 쓰고 관련 객체를
 * 생성하거나 재 구성해야 하는 경우 PropertiesOutCycle을 구현하면 
 * 특정시점에 커스텀하게 변경을 확인할 수 있다. <BR>
 * 또 파일의 변경을 알게 된 경우 경우 원본파일을 지정된 디렉터리에 백업 할 수 있다.<BR>
 * <BR>
 * Properties 에는 단일 값 형, 리스트 값 형, 그룹 값 형으로 구분하여 이용할 수 있다.<BR>
 * - 단일 값 형 : 이름 just key명을 이용하고 값을 찾을 수 있다.<BR>
 *              Ex) module=com.lordara.inisafe.common.CommonModule <BR>
 *              property의 속성명을 ‘module’으로 정의하고 이 name으로 값을 참조할 수
 *              있다.<BR>
 * - 리스트 값 형 : 동일한 속성에 대해 여러 개의 값을 가질 수 있다. 동일한 속성에 대해
 *               key값을 구분자로 갖고 값을 참조할 수 있다.<BR>
 *     동일한 속성명 SSO 에 대해 여러 개의 값을 가지고 있고 구분자로 CN을 사용한다.
 *    Ex) SSO.CN=@mail.example<BR>
 *    SSO.EMAIL=user@mail.example <BR>
 *           SSO에 대한 두개의 리스트 값을 갖고 있다. 이때 리스트 값의 이름 SSO 이며
 *          해당 이름으로 전체 값을 참조할 수도 하나하나를 참조할 수도 있다.<BR>
 *           
 * - 그룹 값 형 : 단순한 리스트 값 형과는 달리 속성명이 그룹명.그룹명이라는 값을 갖는다. 같은
 *              그룹명끼리 서로 같은 그룹으로 구성하고 전체값을 참조하거나 하나하나를 참고할 수 있다.<BR>
 *     같은 그룹명을 가진 서버들에 대한 정의를 하고 있는 예제이다.<BR>
 *     Ex) <BR>
 *              server.0.host=203.0.113.10<BR>
 *              server.0.port=7890<BR>
 *              server.0.sequence=0<BR>
 *         server.1.host=203.0.113.11<BR>
 *         server.1.port=7890<BR>
 *         server.1.sequence=1<BR>
 *        이 서버들은 그룹명 0 과 1에 의해 그룹 지어 볼 수 있다. 그룹 0 과 그룹
 *        1들은 같은 그룹명을 가진 서버들의 명시적 묶음이다. 
 */			
public class PropertiesManager {
	
	/** 
	 * Properties의 변경을 확인하고 Properties를 Load 하는 Thread
	 */
	final class ReloadThread extends Thread {
		
		/**
		 * Polls the file's modification time. Because loadedModified starts at -1, the first pass
		 * always loads.
		 */
		@SuppressWarnings({ "deprecation", "resource" })
		public final void run() {
			long first = 0;
			
			try {
				while(true) {
					first = file.lastModified();
					System.out.println("properties Loading Check...");
					System.out.println("[old:"+loadedModified+"/now:"+first+"]"+file.getName());
					if(loadedModified < first) {
						FileInputStream in = null;
						try {
							// While this is false, getters block for up to five seconds. The
							// finally block sets it back to true even when loading fails, so
							// waiters are released.
							loaded = false;
							System.out.println("["+filePath+"] Loading start...");
							in = new FileInputStream(file);
							// A new Properties object replaces the reference, so callers already
							// holding the old one keep the old values.
							properties = new Properties();
							properties.load(in);
							if(logSkip == false) {
								// The same file also configures the logger unless loadLogSkip()
								// was used.
								PropertyConfigurator.configure( properties );
							}
							try {
								// The interval comes from the file, defaulting to 3600000 ms (one
								// hour), and takes effect at the next sleep. A value that does not
								// parse also gives one hour. The field's 60000 default applies
								// only if the first load fails before this point.
								String reloadTime = properties.getProperty(
										"property_reload_time", "3600000");
								PropertiesManager.this.reloadTime = 
									Long.parseLong( reloadTime );
							} catch(Exception ignoreException) {
								PropertiesManager.this.reloadTime = 3600000;
							}
							
							// Store Properties.
							synchronized(store) {
								store.clear();
								store.load(properties, charSet);
								store.build();
							}
							
							System.out.println("["+filePath+"] Loading end...");
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							loaded = true;
							try {
								if(in != null) { in.close(); }
							} catch(IOException e) {}
						}
						
						// Backup 
						if(backupDirectory != null && 
								backupDirectory.trim().length() > 0) {
							String target = FileUtil.completeFileName
								(
										PropertiesManager.this.backupDirectory, 
										file.getName()
								);
							String backupName = FileUtil.backupFileName(target);
							FileUtil.backupFile(filePath, backupName);
						}

						// This is updated even after a failed load, so a broken file is not
						// retried until it is modified again.
						loadedModified = first;
						
					}
					
					// These callbacks run on every cycle, not only after a reload, and
					// confirmFirst always runs before confirmSecond.
					if (outCycle!= null) {
						outCycle.confirmFirst();
						outCycle.confirmSecond();
					}
					
					// close() interrupts this sleep, and the resulting InterruptedException ends
					// the loop.
					sleep(reloadTime);
					if(Thread.interrupted() && this.isInterrupted()) {
						break;
					}
				}
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/** 
	 * Properties가 Modify된 시간과 현재 시간을 비교하기 위한 임시 객체 
	 */
	private long loadedModified = -1;
	
	/**
	 * Reload 시간 default를 60초로 한다. 
	 */
	private long reloadTime = 60000;
	
	/** The properties. */
	private Properties properties;
		
	/** Thread */
	private ReloadThread reloadThread;

	/** properties 파일 */
	private File file;
	
	/** properties load 여부 */
	private boolean loaded = false;

	/** 파일명 */
	private String filePath = null;
	
	/** 파일 내용에 대한 Character Set */
	private String charSet = null;

	/** 원 파일을 배치할 디렉토리가 지정되어 있을 경우 수정시 원본을 백업한다. */
	private String backupDirectory = null;
	
	/** Log Load 에 의한 레벨 설정 제한 여부(로그 레벨 변경 로드시 시작 및 이후 변경 불가 설정용 */
	private boolean logSkip = false;
	
	/** 각 property를 저장해 두는 Store */
	private PropertyStore store = new PropertyStore();
	
	/** properties 파일이 갱신되었을때 추가적으로 처리할 객체 */
	private PropertiesOutCycle outCycle = null; 
	/**
	 * Properties 파일의 경로를 설정한다.
	 * @param filePath
	 */
	public void setPropertyFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	/**
	 * Properties 파일이 변경되었을 때 변경전의 파일을 백업하기 위한 Directory를
	 * 설정한다.
	 * @param backupDirectory
	 */
	public void setBackupDirectory(String backupDirectory) {
		this.backupDirectory = backupDirectory;
	}
	
	/**
	 * 파일내용에 대한 Character set을 설정한다.
	 * @param charSet
	 */
	public void setPropertyCharSet(String charSet) {
		this.charSet = charSet;
	}
	
	public void setListAttributesKeyWord(String[] listKeywords){
		store.setListKeywords(listKeywords);
	}
	/**
	 * 그룹을 아루는 그룹명을 설정한다.<br>
	 * 그룹명을 갖는 속성들과 그룹명에 대한 identity key값을 설정한다. 서버의 그룹명이 시퀀스로 되어있고 
	 * host와 port가 속성으로 되어 있다면 다음과 같이 설정하면 그룹명으로 리스트를 가져올 수 있다.
	 * setGroupAttributyKeyWord("server", "sequence"); 그룹명과 identity key값을 어떤 그룹에 적용할 것인가에 대한 prefix를 입력한다.
	 * 
	 * @param prefix
	 * @param idKey
	 */
	public void setGroupAttributyKeyWord(String prefix, String idKey) {
		this.store.setGroupKeyword(prefix, idKey);
	}
	
	/**
	 * {@link PropertiesOutCycle}을 구현한 객체를 설정하면 properties 파일이 갱신되었을때 추가적으로 처리할수 있다. 
	 * @param outCycle
	 */
	public void setPropertiesOutCycle(PropertiesOutCycle outCycle) {
		this.outCycle = outCycle;
	}	
	
	/** logger skip 설정을 한상태로 load한다.
		 * 
		 * @see #load()
		 */
		public void loadLogSkip()
		{
			logSkip = true;
			load();
		}

		/**
	 * Properties 파일을 로드한다. 로드후 HashMap으로 조직하여 가지고 있고, 별도의 Thread를 이용하여 파일의 변경을 체크한다.<br>
	 * Properties파일의 변경을 탐지하기 위한 Thread만을 시작한다. 설정은 모두 한 이후에 이용한다.<br>
	 */
	public void load() {
		// All setters must be called before this, because the thread reads them. The thread starts
		// only for an existing regular file. Otherwise loaded stays false and every getter waits
		// the full five seconds.
		file = new File(filePath);
		if(file.isFile() && file.exists()) {
			reloadThread = new ReloadThread();
			// As a daemon, this thread does not keep the JVM alive.
			reloadThread.setDaemon(true);
			reloadThread.start();
			System.out.println(filePath + " [Load start]");
		} else {
			System.out.println(filePath + " 파일이 존재하지 않습니다.");  
		}
	}
	
	/**
	 * Properties Thread를 종료한다.
	 */
	@SuppressWarnings("deprecation")
	public void close() {
		try {
            if(reloadThread != null) {
            	reloadThread.interrupt();
            	System.out.println(filePath + " [Load stop]");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Properties 파일이 Loading되는 시간동안 외부에서 단일 속성을 가져 올 경우 
	 * 파일로딩 전에 데이터를 가져와도 값을 가져올 수 있도록 기다리게 한다.
	 */
	private void waitForLoad() {
		// Waits in 100 ms steps at most 50 times (about 5 s), then returns whether or not loading
		// finished. An interrupt returns at once.
		if(!loaded) {
			int cnt = 0;
			try {
				while(true) {
					cnt++;
					Thread.sleep(100);
					if(loaded) {
						break;
					}
					if(cnt >= 50) {
						// 5초 뒤면 리턴
						break;
					}				
				}
			} catch(InterruptedException e) {
				return;
			}
		}
	}
	
	/**
	 * 단일한 속성의 값을 가져온다.
	 * 
	 * @param name 속성명
	 * @return String 속성의 값
	 */
	public String getSingleProperty(String name) {
		waitForLoad();
		// Returns null if the name is absent or nothing has loaded yet.
		synchronized(store) {
			return store.getSingle(name);
		}
	}
	
	/**
	 * 묶음으로 정해진 속성들의 리스트 값을 가져온다.
	 * 
	 * @param listKeywordName 리스트로 구성된 속성명의 식별자
	 * @param propName 리스트로 구성된 속성의 구분자 
	 * @return String 속성의 값
	 */
	public String getListProperty(String listKeywordName, String propName)
	{
		waitForLoad();
		// An unknown list name makes the store throw NullPointerException.
		synchronized(store) {
			return store.getListValue(listKeywordName, propName);
		}
	}

	/**
	 * 묶음으로 정해진 한 속성들의 리스트 값 전체를 가져온다.
	 * 
	 * @param listKeywordName 리스트로 구성된 속성명의 식별자
	 * @return HashMap 속성
	 */
	public HashMap getListProperties(String listKeywordName)
	{
		waitForLoad();
		synchronized(store) {
			return store.getList(listKeywordName);
		}
	}

	/**
	 * 묶음으로 정해진 한 속성들의 리스트 값 전체를 정해진 속성의 Key값으로 정렬된 객체로 리턴한다.
	 * 
	 * @param listKeywordName 리스트로 구성된 속성명의 식별자
	 * @return Object[] 속성
	 */
	public Object[] getSortListProperties(String listKeywordName)
	{
		waitForLoad();		
		// Only the key names are returned, sorted by keyStringSort. An unknown list name fails
		// here with a null list.
		HashMap list;
		synchronized(store) {
			list = store.getList(listKeywordName);
		}
		Set keys = list.keySet();
		Object[] arr = keys.toArray();			
		Arrays.sort(arr, CollectionUtil.keyStringSort);	
		
		return arr;
	}	
	
	/**
	 * 그룹명 형의 속성 중 그룹 식별자 key의 값이 groupKeywordName인 그룹의 속성들을 리턴한다.<br>
	 * 값이 비어 있는 속성은 제외된다.<br>
	 * Ex) <br>
	 * server.0.sequence=0<br>
	 * server.0.port=7890<br>
	 * <br>
	 * setGroupAttributyKeyWord("server", "sequence") 설정 후 getGroupProperties("0")의 결과 값<br>
	 * Hash[sequence:0, port:7890]<br>
	 * 
	 * @param groupKeywordName 그룹 식별자의 값
	 * @return HashMap 그룹의 속성
	 */
	public HashMap getGroupProperties(String groupKeywordName)
	{
		waitForLoad();		
		synchronized(store) {
			return store.getGroup(groupKeywordName);
		}
	}
	
	/**
	 * Properties 객체를 리턴한다.
	 * @return Properties
	 */
	public Properties getProperties(){
		waitForLoad();
		// Stays null if the file never loaded.
		return properties;
	}
	
	public String toString() {
		return store.toString();
	}

}
