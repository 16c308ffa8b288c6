package com.ralririo.cmp.signalworkshop;

/**
 * Gson target for the message envelope; Data is not mapped, and fields absent from the JSON stay
 * null.
 */
public class MsgHeader {
	static public int[] STATE_TRANSITION_ID = {2, 0, 1, 7};
	
	//types for msgs to obtain the values of generic attributes
	static public int[] INT_ATTR_ID	= {4, 0, 0, 1};
    static public int[] DOUBLE_ATTR_ID = {4, 0, 0, 2};
    static public int[] BOOL_ATTR_ID = {4, 0, 0, 3};
    static public int[] STRING_ATTR_ID = {4, 0, 0, 4};
    static public int[] GET_ATTR_ID = {4, 0, 0, 18};
    
    //types for msgs indicating an error in generic message processing
    static public int[] GENERIC_ERROR_MESSAGE_ID = {5, 0, 0, 1};
    static public int[] GENERIC_EXCEPTION_MESSAGE_ID = {6, 0, 0, 1};
    
    //types for msgs exchanged with the Forwarder component
    static public int[] FORWARDER_STARTED_ID = {9, 1, 0, 1};
    static public int[] FORWARDER_STOPPED_ID = {9, 1, 0, 2};
    static public int[] FORWARDER_GET_SERVICES_ID = {9, 1, 0, 3};
    static public int[] FORWARDER_ALL_SERVICES_ID = {9, 1, 0, 4};
    static public int[] FORWARDER_SERVICE_ADDED_ID = {9, 1, 0, 5};
    static public int[] FORWARDER_SERVICE_REMOVED_ID = {9, 1, 0, 6};
    static public int[] FORWARDER_GET_SUBSCRIPTIONS_ID = {9, 1, 0, 7};
    static public int[] FORWARDER_ALL_SUBSCRIPTIONS_ID = {9, 1, 0, 8};
    static public int[] FORWARDER_SUBSCRIPTION_ADDED_ID = {9, 1, 0, 9};
    static public int[] FORWARDER_SUBSCRIPTION_REMOVED_ID = {9, 1, 0, 10};
    
    //These fields match the fields in the JSON messages.
	//E.g., {"MessageID": [X, X, X, X], "SenderID":["xxx"], "DestID":["xxx"], "MsgUUID":"xxx", "Data":{...}}
    public int[] MessageID;
    public String[] SenderID;
    public String[] DestID;
    public String MsgUUID;
    
    /**
     * Matches only when the length and every element are equal, e.g. {4,0,0,2} against {4,0,0,2}.
     */
    public boolean msgIdEqual(int[] otherMsgId) {
    	if(otherMsgId.length != MessageID.length) return false;
    	
    	for(int i = 0; i < MessageID.length; i++) {
    		if(MessageID[i] != otherMsgId[i]) return false;
    	}
    	
    	return true;
    }
    
    /**
     * The message must carry SenderID with no null entries; otherwise this throws instead of
     * returning false.
     */
    public boolean hasSenderId(String str) {
    	for(String sender : SenderID) if(sender.equals(str)) return true;
    	return false;
    }
}
