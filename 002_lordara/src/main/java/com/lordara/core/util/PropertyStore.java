package com.lordara.core.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Sorts keys into plain, list and group properties. load fills the raw maps, and build copies them
 * into the maps the getters read.
 */
final class PropertyStore {
	/**
	 * 기본 구성 속성 리스트
	 */
	private HashMap plainProps = new HashMap();
	
	/**
	 * 처리로 구성한 속성 리스트
	 */
	private HashMap enumProps = new HashMap();

	/**
	 * 처리로 구성한 그룹명을 가진 속성 리스트
	 */
	private HashMap groupProps = new HashMap();
	
	/**
	 * 기본 구성 속성 리스트
	 */
	private HashMap rawPlain = new HashMap();
	
	/**
	 * 처리로 구성할 속성 리스트
	 */
	private HashMap rawEnum = new HashMap();

	/**
	 * 처리로 구성할 그룹명을 가진 속성 리스트
	 */
	private HashMap rawGroup = new HashMap();
	
	/**
	 * 처리해야 할 리스트 식별자들 리스트
	 */
	private String[] listKeywords = null;

	/**
	 * Log의 경로를 관리하기 위함 Logger 속성들은 제외한다.
	 */
	private String logPrefix = "inilog4j.";
	
	/**
	 * 그룹명을 가진 속성을 기술하기 위한 접두어
	 */
	private String groupPrefix;
	
	/**
	 * 그룹명의 식별자를 기술하기 위한 key
	 */
	private String groupKey;
	
	public final void setListKeywords(String[] listKeywords) {
		this.listKeywords = listKeywords;
	}
	
	public final void setGroupKeyword(String groupPrefix, String key) {
		this.groupPrefix = groupPrefix;
		this.groupKey = key;
	}	
	
	/**
	 * 로드된 객체를 초기화 한다.
	 */
	public final void clear() {
		// Only the raw maps are reset. Getters keep seeing the previous build until build runs.
		this.rawPlain = new HashMap();
		this.rawEnum = new HashMap();
		this.rawGroup = new HashMap();
	}
	
	/**
	 * 설정된 Character Set으로 속성 값을 변환하여 분류한다.
	 * @param props
	 * @param charSet
	 * @throws UnsupportedEncodingException
	 */
	public final void load(Properties props, String charSet) throws UnsupportedEncodingException {
		// Load
		Enumeration e = props.keys();  
		while(e.hasMoreElements()) {  
			// pull out the key and value from this iteration   
			String key = (String)e.nextElement();	
			String value = props.getProperty( key );
			if(!StringUtil.isNullEmpty( charSet )) {
				// Properties.load reads bytes as ISO-8859-1, so re-encoding to those bytes and
				// decoding with charSet recovers text stored in that charset.
				String enc = new String( value.getBytes("ISO-8859-1"), charSet);
				classify(key, enc);
			} else {
				classify(key, value);
			}
		}
	}
	
	public final void build(){
		this.plainProps = new HashMap();
		this.plainProps.putAll(rawPlain);
		
		this.enumProps = new HashMap();
		this.enumProps.putAll(rawEnum);
		
		this.groupProps = new HashMap();
		Iterator itr = rawGroup.keySet().iterator();
		while(itr.hasNext()) {
			String groupName = (String)itr.next();
			HashMap props = (HashMap)rawGroup.get(groupName);
			// Groups are keyed by the value of their groupKey property, so server.0.sequence=0
			// files group "server.0" under "0". A group lacking that property lands under null,
			// and groups sharing an id overwrite each other.
			String groupId = (String)props.get(groupKey);
			
			HashMap newHash = new HashMap();
			Iterator keys = props.keySet().iterator();			
			while(keys.hasNext()) {
				String key = (String)keys.next();
				String value = (String)props.get(key);	
				// Empty or null values are left out of the published group.
				if( !StringUtil.isNullEmpty(value) )
					newHash.put(key, value);			
			}
			groupProps.put(groupId, newHash);
		}
	}
		
	/**
	 * 로드된 속성을 분석하여 단일속성, 리스트속성, 그룹속성으로 분리한다.
	 * @param key
	 * @param value
	 */
	private void classify(final String key,final String value)
	{
		boolean isClassified = false;
		/** 그룹속성이 설정된 경우 처리 */
		if ( groupPrefix != null && key.indexOf( groupPrefix ) >= 0 ) {
			String parts[] = key.split("[.]");
			if ( parts.length == 3 ) {
				isClassified = true;
				HashMap group = null;
				String groupName = key.substring(0, key.lastIndexOf("."));
				String groupProp = key.substring(key.lastIndexOf(".")+1, key.length());
				if ( rawGroup.containsKey(groupName) ) {
					group = (HashMap)rawGroup.get(groupName);
				} else {
					group = new HashMap();
				}
				group.put(groupProp, value);
				rawGroup.remove(groupName);
				rawGroup.put( groupName , group );
			}
		}
		
		if ( !isClassified && listKeywords != null ) {
			for(int i=0; i<listKeywords.length; i++) {
				// The first matching keyword wins. The keyword may appear anywhere in the key,
				// which needs exactly two parts: "SSO.CN" goes into list "SSO" as "CN".
				if ( key.indexOf( listKeywords[i] ) >= 0 ) {
					String parts[] = key.split("[.]");
					if ( parts.length == 2 ) {
						isClassified = true;
						HashMap list = null;
						String listName = key.substring(0, key.lastIndexOf("."));
						String listProp = key.substring(key.lastIndexOf(".")+1, key.length());
						if ( rawEnum.containsKey(listName) ) {
							list = (HashMap)rawEnum.get(listName);
						} else {
							list = new HashMap();
						}
						list.put(listProp, value);
						rawEnum.remove(listName);
						rawEnum.put( listName , list );
						break;
					}
				}
			}
		}

		if ( !isClassified ) {
			// Logger 것만 제외한다...
			if ( key.indexOf(logPrefix) >= 0  ) {
				return;
			}
			rawPlain.put(key, value);
		}
	}
	
	/**
	 * 기본 속성의 값을 가져온다.
	 * @param propName
	 * @return String
	 */
	public final String getSingle(String propName)
	{
		return (String)this.plainProps.get(propName);
	}
	
	/**
	 * 리스트 속성의 값을 가져온다.
	 * @param listName
	 * @param propName
	 * @return String
	 */
	public final String getListValue(String listName, String propName)
	{
		HashMap list = (HashMap)this.enumProps.get(listName);
		// Throws NullPointerException when listName is not a known list.
		return (String)list.get(propName);
	}
	
	/**
	 * 리스트 속성뭉치를 가져온다.
	 * @param listName
	 * @return HashMap
	 */
	public final HashMap getList(String listName)
	{
		return (HashMap)this.enumProps.get(listName);
	}
	
	/**
	 * 그룹된 속성명묶음에 대한 속성의 값들을 가져온다.
	 * @param groupName
	 * @return HashMap
	 */
	public final HashMap getGroup(String groupName)
	{
		return (HashMap)this.groupProps.get(groupName);
	}
	
	/**
	 * Properties 객체를 String 으로 변경하여 반환한다.
	 * @return String
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		if(plainProps.size() > 0) {
			buffer.append("#기본형 속성\n");
			Iterator itr = plainProps.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				buffer.append(key).append("=");
				buffer.append(plainProps.get(key)).append("\n");
			}
		}
		if(enumProps.size() > 0) {
			buffer.append("#열거형 속성\n");
			Iterator itr = enumProps.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				buffer.append(key).append("=");
				buffer.append(enumProps.get(key)).append("\n");
			}
		}
		if(groupProps.size() > 0) {
			buffer.append("#그룹형 속성\n");
			Iterator itr = groupProps.keySet().iterator();
			while(itr.hasNext()) {
				String key = (String)itr.next();
				buffer.append(key).append("=");
				buffer.append(groupProps.get(key)).append("\n");
			}
		}		
		return buffer.toString();
	}	
}
