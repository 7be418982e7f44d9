package com.briritix.ca.browsers;

/**
 * Class representing a button that will be used as part of attribute details view.
 * Note: This class is used internally by the classes which implements AdditionalDetailsCreatable
 * interface.
 */
public abstract class AttributeButton {
	private byte[] data;
	
	/**
	 * Keeps the given array itself, not a copy, so later changes by the caller show through.
	 */
	public AttributeButton(byte[] data) {
		this.data = data;
	}

	public abstract boolean enableDisable();

	public abstract void doAction();

	public abstract String getText();

	public abstract String getToolTipText();
}
