package com.lordara.core.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Two-step use: load or putEntry sorts keys into the entry maps, then build copies them into the
 * property maps the getters read. Getters see nothing until build has run.
 */
public final class IniConfig
{
	/** The basic props. */
	public HashMap basicProps  = new HashMap();			
	
	/** The enum props. */
	public HashMap enumProps   = new HashMap();							
	
	/** The group props. */
	public HashMap groupProps  = new HashMap();		
	
	/** The basic entries. */
	public HashMap basicEntries  = new HashMap();			
	
	/** The enum entries. */
	public HashMap enumEntries   = new HashMap();							
	
	/** The group entries. */
	public HashMap groupEntries  = new HashMap();				
	
	/** The enum prefixes. */
	public String[] enumPrefixes = null;									 
	
	/** The excluded prefix: log4j 설정 정보가 포함되어 있는 key prefix. */
	public String excludedPrefix = "inilog4j."; 
	
	/** The group prefix. */
	public String groupPrefix;
	
	/** The name key. */
	public String nameKey;
    
     
    /** 
     * enumeration prefix를 등록한다.
     * 
     * @param sections 섹션 정보
     */
    public final void setEnumPrefixes(String[] sections)
    {
        // The array is kept as given, so the caller's later changes to it affect how keys are
        // classified.
        this.enumPrefixes = sections;       
    }
    
    /** 
	 * Group 프로퍼티를 가져올 때의 key설정.
	 * 
	 * @param groupPrefix 그룹 접두어
	 * @param groupNameKey 그룹 이름 키
	 */
	public final void setSectionKeys(String groupPrefix, String groupNameKey)
	{
		// Must be set before load, or no key is treated as a group key. The value stored under
		// groupNameKey becomes the group id in build.
		this.groupPrefix = groupPrefix;
		this.nameKey     = groupNameKey;		
	}
	
	/**
	 * entry정보를 지운다.
	 */
	public final void clearEntries()
	{
		// Only the entry maps are cleared; the results of the last build stay readable until build
		// runs again.
		this.basicEntries = new HashMap();
        this.enumEntries  = new HashMap();
        this.groupEntries = new HashMap();
	}
	
	/**
     * Load entries into HashMap.
     * 
     * @param props property 목록
     * @param ini_charset 설정파일 charset
     * @throws UnsupportedEncodingException UnsupportedEncodingException
     */
	public final void load(Properties props, String ini_charset) throws UnsupportedEncodingException
    {
		for(Enumeration keys = props.keys(); keys.hasMoreElements();)
		{
			String key = (String)keys.nextElement();
			String val = props.getProperty(key);
					
			// Properties.load from a stream decodes as ISO-8859-1, so taking those bytes back and
			// decoding them in ini_charset recovers text written in that charset. An unknown
			// charset name throws partway through, leaving earlier keys already stored.
			if (!StringUtil.isNullEmpty(ini_charset))
				putEntry(key, new String(val.getBytes("ISO-8859-1"), ini_charset)); // 설정한 ini_charset으로 변환
			else
				putEntry(key, val);
		}
    }
    
    /**
     * HashMap 생성.
	 */
	public final void build()
    {
        HashMap basicProp;
        HashMap enumProp;
        HashMap groupProp;
        
        // basic properties 
        basicProp = new HashMap();
        // Maps are replaced, not cleared, so maps returned earlier by getters keep their old
        // contents. putAll copies references, so the inner enum maps are shared with enumEntries.
        this.basicProps = basicProp;
        basicProp.putAll(this.basicEntries);
        
        // enum properties
        enumProp = new HashMap();        
        this.enumProps = enumProp;
        enumProp.putAll(this.enumEntries);
        
        // group properties
        groupProp = new HashMap();
        this.groupProps = groupProp;         
        Set      keyset = null;
        
        for (Iterator keysAll = this.groupEntries.keySet().iterator(); keysAll.hasNext();)
        {
            HashMap groupEntry = (HashMap)this.groupEntries.get((String)keysAll.next());
            // The group id is the nameKey value. A group without one is stored under null, and two
            // groups with the same id overwrite each other in HashMap iteration order.
            String group_id = (String)groupEntry.get(this.nameKey);
            
            HashMap subKeyProp = new HashMap();
            keyset = groupEntry.keySet();
            
            for (Iterator keys = keyset.iterator(); keys.hasNext();)
            {
            	String subKey = (String)keys.next();
            	String value = (String)groupEntry.get(subKey);
            	
            	// Null or empty values are dropped from group maps only; basic and enum entries
            	// keep them.
            	if(!StringUtil.isNullEmpty(value))
            		subKeyProp.put(subKey, value);
            }
            
            groupProp.put(group_id, subKeyProp);
        }
    }
    
    /**
	 * Basic 프로퍼티의 값을 가져온다.
	 * 
	 * @param key
	 * @return String
	 */
	public final String getBasic(String key)
	{
		return (String)this.basicProps.get(key);
	}
	
	/**
	 * enum 프로퍼티의 값을 가져온다.
	 * 
	 * @param groupname
	 * @param subkey
	 * @return String
	 */
	public final String getEnumValue(String groupname, String subkey)
	{
	    // An unknown groupname throws NullPointerException here, whereas getEnumMap returns null.
	    HashMap prop = (HashMap)this.enumProps.get(groupname);
		return (String)prop.get(subkey);
	}
	
	/**
	 * enum 프로퍼티의 키셋을 가져온다.
	 * 
	 * @param groupname
	 * @return HashMap
	 */
	public final HashMap getEnumMap(String groupname)
	{
		return (HashMap)this.enumProps.get(groupname);
	}
	
	/**
	 * group 프로퍼티의 맵을 가져온다.
	 * @param groupname
	 * @return HashMap
	 */
	public final HashMap getGroupMap(String groupname)
	{
		return (HashMap)this.groupProps.get(groupname);
	}
	
	/**
	 * group properties를 반환한다.
	 * 
	 * @return HashMap
	 */
	public final HashMap getGroupMaps()
	{
		return this.groupProps;
	}	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString()
    {
        StringBuffer ret = new StringBuffer();
        if (this.basicProps.size() > 0)
        {
            ret.append("#기본형 속성\n");
            for (Iterator keys = this.basicProps.keySet().iterator(); keys.hasNext();)
            {
                String key = (String)keys.next();
                ret.append(key).append("=");
                ret.append(this.basicProps.get(key)).append("\n");
            }
        }

        if (this.enumProps.size() > 0)
        {
            ret.append("#열거형 속성\n");
            for (Iterator keys = this.enumProps.keySet().iterator(); keys.hasNext();)
            {
                String key = (String)keys.next();
                ret.append(key).append("=");
                ret.append(this.enumProps.get(key)).append("\n");
            }
        }

        if (this.groupProps.size() > 0)
        {
            ret.append("#그룹형 속성\n");
            for (Iterator keys = this.groupProps.keySet().iterator(); keys.hasNext();)
            {
                String key = (String)keys.next();
                ret.append(key).append("=");
                ret.append(this.groupProps.get(key)).append("\n");
            }
        }

        return ret.toString();
    }    

	// key=value를 입수하여 key의 형식에 따라 basicEntries, enumEntries, groupEntries중에 한곳에 저장한다.
	/**
	 * entry put.
	 * 
	 * @param key keyName
	 * @param val keyValue
	 * 
	 */
	public final void putEntry(String key, String val)
	{		
		boolean flag = false;
		
		// group property인지 검사
		if (this.groupPrefix != null && key.indexOf(this.groupPrefix)>=0 && key.split("\\.").length==3)
		{			
			String groupName = key.substring(0, key.lastIndexOf("."));
			String subKeyName  = key.substring(key.lastIndexOf(".")+1, key.length());
			
			HashMap subProp;
			
			if (this.groupEntries.containsKey(groupName)) // 이미 저장된 key가 있으면	                		
				subProp = (HashMap)this.groupEntries.get(groupName);
			else	                		
				subProp = new HashMap();
			
			subProp.put(subKeyName, val);
			
			this.groupEntries.remove(groupName);
			this.groupEntries.put(groupName, subProp);
			
			flag = true;
		}
		
		// enum property인지 검사
		if(!flag && enumPrefixes != null)
		{
			int sectionlen = enumPrefixes.length;
			
			for (int i = 0; i < sectionlen; i++)
			{
				// Enum key: contains any prefix and has exactly two parts. For "mode.x", the enum
				// is "mode" and the sub-key is "x"; the first matching prefix wins.
				if (key.indexOf(enumPrefixes[i]) >=0 && key.split("\\.").length==2)
				{
					String enumName = key.substring(0, key.lastIndexOf("."));
					String subKeyName   = key.substring(key.lastIndexOf(".")+1, key.length());
					
					HashMap subProp = null;
					
					if (this.enumEntries.containsKey(enumName)) // 이미 저장된 key가 있으면	                		
						subProp = (HashMap)this.enumEntries.get(enumName);
					else	                		
						subProp = new HashMap();					
					
					subProp.put(subKeyName, val);
					
					this.enumEntries.remove(enumName);
					this.enumEntries.put(enumName, subProp);

					flag = true;
					
					break;
				}			
			}			
		}
		
		// basic property인지 검사
		if(!flag)
		{
			// Checked only after the group and enum tests, so a key containing excludedPrefix is
			// still stored if it matched one of those. Repeated keys overwrite earlier values.
			if (key.indexOf(this.excludedPrefix)>=0)
				return;
			else
				this.basicEntries.put(key, val);
		}					
	}
}
