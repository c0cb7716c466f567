package com.lordara.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** 
 * 다양한 타입의 값을 하나의 HashMap으로 관리하는 클래스.
 * 내부적으로 java.util.HashMap을 가지고 있으며, 
 * Boolean, Integer, String, byte[] 등을 하나의 HashMap으로 관리하기 위한 용도로 사용된다. 
 */ 
public class IniSafeData
{
	public HashMap mData;
	
	public IniSafeData() {
		mData = new HashMap();
	} // end IniSafeData().
	
	
	public void setString(String Key, String Value) {
		mData.put(Key, Value);
	} // end setString().
	
	public String getString(String Key) {
		return (String)(mData.get(Key));
	} // end getString().
	
	
	public void setArrayString(String Key, String[] Value) {
		mData.put(Key, Value);
	} // end setArrayString().
		
	public String[] getArrayString(String Key) {
		return (String[])mData.get(Key);
	} // end getArrayString().
	
	
	public void setBytes(String Key, byte[] Value) {
		mData.put(Key, Value);
	} // end setBytes().

	public byte[] getBytes(String Key) {
		return (byte[])(mData.get(Key));
	} // end getBytes().
	

	public void setInteger(String Key, Integer Value) {
		mData.put(Key, Value);
	} // end setInteger().
	
	public Integer getIntger(String Key) {
		return (Integer)(mData.get(Key));
	} // end getIntger().
	

	public void setFloat(String Key, Float Value) {
		mData.put(Key,Value);
	} // end setFloat().

	public Float getFloat(String Key) {
		return (Float)(mData.get(Key));
	} // end getFloat().
	
	
	public void setLong(String Key, Long Value) {
		mData.put(Key, Value);
	} // end setLong().
	
	public Long getLong(String Key) {
		return (Long)(mData.get(Key));
	} // end getLong().
	

	public void setDouble(String Key, Double Value) {
		mData.put(Key, Value);
	} // end setDouble().
	
	public Double getDouble(String Key) {
		return (Double)(mData.get(Key));
	} // end getDouble().
	
	
	public void setBoolean(String Key, Boolean Value) {
		mData.put(Key, Value);
	} // end setBoolean().
	
	public Boolean getBoolean(String Key) {
		return (Boolean)(mData.get(Key));
	} // end getBoolean().
	
	
	public void setObject(String Key, Object Value) {
		mData.put(Key, Value);
	} // end setObject().

	public Object getObject(String Key) {
		return mData.get(Key);
	} // end getObject().
	
	
	public void remove(String Key) {
		mData.remove(Key);
	} // end remove().


	public HashMap getData() {
		return mData;
	} // end getData().
	

	public ArrayList getArrayList() {
		return new ArrayList(mData.values());
	} // end getArrayList().
	
	
	public String toString() {
		StringBuffer result = new StringBuffer();
		
		Iterator iter = mData.keySet().iterator();
		String key;
		Object value;
		
		while (iter.hasNext()) {
			key = (String)iter.next();
			value = mData.get(key);
			
			result.append(key).append("=").append(value).append("\n");
		} // end while().
		
		return result.toString();
	} // end toString().
	
} // end IniSafeData.
