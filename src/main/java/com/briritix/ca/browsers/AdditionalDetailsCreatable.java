package com.briritix.ca.browsers;

import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.Entry;
import com.briritix.dsapigui.FieldCheckers;

import java.util.List;

/**
 * Interface to be implemented by the classes which display "Additional Details" 
 * tab as part of attribute details view.
 */
public interface AdditionalDetailsCreatable {
	public String getTitle();
	
	/**
	 * Every method except getTitle receives the same value bytes, so each value is judged on its
	 * own.
	 */
	public boolean displayGroup(byte[] data);
	
	public List<AttributeButton> createButtons(Entry entry, AttributeType attributeType, byte[] data);
	
	public String warning(byte[] data);
	
	public List<FieldCheckers> getCheckers(byte[] data, Entry entry);
}
