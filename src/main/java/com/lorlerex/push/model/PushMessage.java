/*
 * Holds one push notification's delivery id, inbox id, text and rich flag. They are filled from
 * string extras of an Android Bundle, from a Gson JsonObject through JsonHelper, or from explicit
 * values. The object can be serialized as a whole.
 */
package com.lorlerex.push.model;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.melrotia.common.JsonHelper;

import java.io.Serializable;

public class PushMessage implements Serializable
{

 
	/**
	 * Fixed so that instances serialized earlier still deserialize after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 2614566183197371519L;
	
	int deliveryId;
	int inboxId;
	private boolean rich;
	private String message;
	
	public PushMessage(Bundle extras)
	{
		
		deliveryId = getInteger(extras, "d_id");
		inboxId = getInteger(extras, "i_id");
		
		message = extras.getString("m");
			// Only the exact string "true" makes the message rich; "1", "TRUE" or none give false.
			rich = getBoolean(extras, "rich");
			
			
	}
	
	public PushMessage(int deliveryId, int inboxId, String message, boolean rich)
	{
		this.deliveryId = deliveryId;
		this.inboxId = inboxId;
		this.message=message;
		this.rich=rich;
	}
	
	public PushMessage(JsonObject jo)
	{
		parseJson(jo);
	}
	
	/**
	 * Absent or non-primitive keys leave the ids at 0, rich false and message null; unlike the
	 * Bundle path, an empty "m" also becomes null.
	 */
	public void parseJson(JsonObject jo)
	{
			deliveryId = JsonHelper.getPrimitiveJsonIntValue(jo, "d_id");
			inboxId = JsonHelper.getPrimitiveJsonIntValue(jo, "i_id");
			message = JsonHelper.getPrimitiveJsonStringValue(jo, "m");
	rich = JsonHelper.getPrimitiveJsonBooleanValue(jo,"rich");

	}
	
	/**
	 * Missing and non-numeric extras both end as 0, since parseInt throws NumberFormatException
	 * for null as well as for text such as "12a".
	 */
	private int getInteger(Bundle bundle, String key)
	{
		String value = bundle.getString(key);
		int valueInteger;
		try {
			valueInteger = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			valueInteger = 0;
		}
		
		return valueInteger;
	}
	
	private boolean getBoolean(Bundle bundle, String key)
	{
		String value = bundle.getString(key);

		return "true".equals(value);
	}
	
	
	public int getDeliveryId()
	{
		return deliveryId;
	}
	
	public void setDeliveryId(int value)
	{
		deliveryId = value;
	}
	
	public int getInboxId()
	{
		return inboxId;
	}
	
	public void setInboxId(int value)
	{
		inboxId = value;
	}


	public boolean isRich() {
		return rich;
	}


	public void setRich(boolean rich) {
		this.rich = rich;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
