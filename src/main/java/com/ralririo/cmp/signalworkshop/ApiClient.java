package com.ralririo.cmp.signalworkshop;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

/**
 * Websocket client endpoint that talks to the Signal Workshop service
 * to get and set the center frequency.
 */

@ClientEndpoint
public class ApiClient {
	
	static void debugPrint(String str) {
	}
	
	/**
	 * Assigned by the constructor and cleared on close; the send methods dereference it directly.
	 */
	Session userSession = null;

	boolean servicesSent = false;
	boolean subscriptionsSent = false;
	/**
	 * True only once both the services reply and the subscriptions reply have been sent, in either
	 * order.
	 */
	volatile boolean clientSetup = false;

	double centerFreq = 0.0;
	/**
	 * Set with centerFreq when a reply arrives; getCenterFreq clears it before each request.
	 */
	boolean centerFreqReceived = false;
	/**
	 * Monitor for centerFreq: getCenterFreq waits on it and onMessage notifies it when a reply
	 * arrives, as onClose does when the connection closes.
	 */
	Object centerFreqObj = new Object();
	/**
	 * How long getCenterFreq waits for the reply.
	 */
	static final long replyTimeoutMs = 10000;
	

	//These strings are used to respond to the getServices and
    //getSubscriptions msgs sent by the Forwarder component.
    static final String clientId = "SVTJavaApiClient";
	static final String serverId = "SignalWorkshopService";
	/**
	 * Reply ID 9,1,0,4 equals FORWARDER_ALL_SERVICES_ID; this client offers an empty service list.
	 */
	static final String servicesReplyMsg =
			"{\n" + 
			"  \"MessageID\": [ 9, 1, 0, 4 ],\n" + 
			"  \"Data\": {\n" + 
			"    \"Services\": []\n" + 
			"  }\n" + 
			"}\n";
    
	/**
	 * Reply ID 9,1,0,8 equals FORWARDER_ALL_SUBSCRIPTIONS_ID; it subscribes to messages sent from
	 * serverId to clientId.
	 */
	static final String subscriptionsReplyMsg = 
			"{\n" +
			"  \"MessageID\": [ 9, 1, 0, 8], \n" + 
			"  \"Data\": {\n" + 
			"    \"Subscriptions\": [\n" + 
			"      {\n" + 
			"        \"MsgKey\": {\n" + 
		   "           \"MessageID\": [65535,65535,65535,65535],\n" +
			"           \"Sender\": [\"" + serverId + "\"],\n" + 
			"           \"Destination\":[\"" + clientId + "\"]\n" + 
			"        },\n" +
        	"        \"Count\":1\n" +
			"      }\n" + 
			"    ]" +
			"  }" +
			"}";
	
	//Forwarder handshake messages, followed by the Center Frequency messages for getting/setting the CF.
	static final String forwarderStartedMsg = "{" +
			"  \"MessageID\": [ 9, 1, 0, 1 ]," +
			"  \"Data\": { }" +
			"}";
	
	static final String getServicesMsg = "{" +
			"  \"MessageID\": [ 9, 1, 0, 3 ]," +
			"  \"Data\": { }" +
			"}";

	static final String getSubscriptionsMsg = "{" +
			"  \"MessageID\": [ 9, 1, 0, 7 ]," +
			"  \"Data\": { }" +
			"}";

	/**
	 * GET_ATTR_ID request; the second DestID entry names the attribute, and the reply is matched
	 * on SenderID "CenterFrequency".
	 */
	static final String getCenterFreqMsg = "{" +
			"  \"MessageID\": [ 4, 0, 0, 18]," +
			"  \"SenderID\": [ \"" + clientId + "\" ]," +
			"  \"DestID\": [\"" + serverId + "\", \"CenterFrequency\"]," +
			"  \"Data\": { }" +
			"}";

	/**
	 * A STATE_TRANSITION_ID message wrapping a DOUBLE_ATTR_ID value; setCenterFreq replaces the
	 * placeholder <freq>.
	 */
	static final String setCenterFreqMsg =
	"{" +
		"  \"MessageID\": [2,0,1,7]," +
		"  \"SenderID\":[\"" + clientId + "\"]," +
		"  \"DestID\":[\"" + serverId + "\"]," +
		"  \"Data\":{" + 
		"    \"event\":1," + 
		"    \"param\":[{" + 
		"      \"MessageID\":[4,0,0,2]," +
		"      \"Data\":{\"d\":<freq>}" +
		"    }]" + 
		"  }" +
	"}";

    /**
     * Callback hook for Connection open events.
     *
     * @param userSession the userSession which is opened.
     */
    @OnOpen
    public void onOpen(Session userSession) {
        debugPrint("opening websocket");
    }

    /**
     * Callback hook for Connection close events.
     *
     * @param userSession the userSession which is getting closed.
     * @param reason the reason for connection close
     */
    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        debugPrint("closing websocket");
        this.userSession = null;
        synchronized(centerFreqObj) {
        	centerFreqObj.notifyAll();
        }
    }

    /**
     * Callback hook for Message Events. This method will be invoked when the server sends a message.
     *
     * @param session the session the message arrived on
     * @param messageStr The text message
     */
    @OnMessage
    public void onMessage(Session session, String messageStr) {
    	debugPrint("Received message " +  messageStr);
    	Gson gson = new Gson();
    	// Every incoming message must carry a MessageID, or the checks below throw.
    	MsgHeader msgHdr = gson.fromJson(messageStr, MsgHeader.class);
    	
    	// Every Forwarder handshake ID starts with 9; other 9-prefixed IDs fall through
    	// unanswered.
    	if(msgHdr.MessageID[0] == 9) {
    		try {
	    		if(msgHdr.msgIdEqual(MsgHeader.FORWARDER_GET_SERVICES_ID)) {
	    			debugPrint("Sending services msg");
	    			session.getBasicRemote().sendText(servicesReplyMsg);
	    			servicesSent = true;
	    			if(subscriptionsSent) clientSetup = true;
	    		}
	    		else if(msgHdr.msgIdEqual(MsgHeader.FORWARDER_GET_SUBSCRIPTIONS_ID)) {
	    			debugPrint("Sending services msg");
	    			debugPrint(subscriptionsReplyMsg);
	    			session.getBasicRemote().sendText(subscriptionsReplyMsg);
	    			subscriptionsSent = true;
	    			if(servicesSent) clientSetup = true;
	    		}
	    		else if(msgHdr.msgIdEqual(MsgHeader.FORWARDER_STARTED_ID)) {
	    			debugPrint("Sending forwarder started msgs");
	    			//Respond to the Forwarder started message by echoing it and sending getServices and getSubscriptions messages:
	    			session.getBasicRemote().sendText(forwarderStartedMsg);
	    			session.getBasicRemote().sendText(getServicesMsg);
	    			session.getBasicRemote().sendText(getSubscriptionsMsg);
	    			debugPrint("Done sending start mesgs");
	    		}
    		}
    		catch(IOException ioe) {
    			System.out.println("onMessage caught IOException " + ioe.getMessage());
    		}
    	}
    	else if(msgHdr.msgIdEqual(MsgHeader.DOUBLE_ATTR_ID)) {
    		if(msgHdr.hasSenderId("CenterFrequency")) {
    			// Storing and notifying under the monitor makes the new value visible to the
    			// thread woken in getCenterFreq.
    			synchronized(centerFreqObj) {
		    		JsonObject jsonObj = JsonParser.parseString(messageStr).getAsJsonObject();
		    		// The reply's Data must hold a numeric "d", or this line throws.
		    		centerFreq = jsonObj.getAsJsonObject("Data").get("d").getAsDouble();
		    		centerFreqReceived = true;
		    		centerFreqObj.notifyAll();
    			}
    		}
    	}
    }

    /**
     * Callback hook for Error Events. This method will be invoked when a client encounters an error.
     *
     * @param session the session the error occurred on
     * @param thr the error
     */
    @OnError
    public void onError(Session session, Throwable thr) {
    	System.out.println("Client onError " + thr.getMessage());
    }

    /**
     * Send a text message to the server
     * @param msg the message
     */
    public void sendMessage(String msg) {
        // Asynchronous: this returns before the text is actually sent.
        this.userSession.getAsyncRemote().sendText(msg);
    }
    
    public boolean isSetup() {
    	return clientSetup;
    }
        
    /**
     * Ask the service for the current center freq and wait for the reply.
     * @throws IOException if the connection closes or no reply arrives within replyTimeoutMs
     */
    public double getCenterFreq() throws IOException {
    	try {
	    	// The request is sent while holding the monitor, and onMessage needs that monitor to
	    	// notify, so the reply cannot arrive before wait begins.
	    	synchronized (centerFreqObj) {
	    		debugPrint("Sending " + getCenterFreqMsg);
	    		centerFreqReceived = false;
				userSession.getAsyncRemote().sendText(getCenterFreqMsg);
		    	// Wait again after a spurious wakeup, until a CenterFrequency reply arrives, the
		    	// connection closes or replyTimeoutMs passes.
		    	long deadline = System.currentTimeMillis() + replyTimeoutMs;
		    	while(!centerFreqReceived && userSession != null && System.currentTimeMillis() < deadline)
		    		centerFreqObj.wait(Math.max(1, deadline - System.currentTimeMillis()));
		    	if(!centerFreqReceived) throw new IOException("No center frequency reply");
	    	}
    	}
    	catch(InterruptedException ie) {
    		// After an interrupt, the last stored value is returned, which starts as 0.0.
    		System.out.println("getCenterFreq wait interrupted " + ie.getMessage());
    	}

    	return centerFreq;
    }

    /**
     * Send a msg requesting that the center frequency be updated.
     */
    public void setCenterFreq(double freq) throws IOException {
    	// String.valueOf gives JSON-valid numbers; for example, 100.5 gives "d":100.5 and 1.5e9
    	// gives "d":1.5E9.
    	String msgStr = setCenterFreqMsg.replace("<freq>", String.valueOf(freq));
		
		debugPrint("Sending message:");
		debugPrint(msgStr);
		// Blocking send; an IOException reaches the caller.
		userSession.getBasicRemote().sendText(msgStr);
    }
    
    /**
     * Run a simple test that connects to the websocket server, obtains the
     * center frequency, updates the center frequency, and prints the results.
     */
    public static void main(String[] argv) {
    	ApiClient cfClient = null;
    	try {
    		String URIStr;
    		if(argv.length > 0) URIStr = "ws://" + argv[0] + ":9024";
    		else URIStr = "ws://localhost:9024";
    			
			cfClient = new ApiClient(new URI(URIStr));
			while(!cfClient.isSetup()) Thread.sleep(100);
			
			double centerFreq = cfClient.getCenterFreq();
	    	System.out.println("Received center frequency " + centerFreq);
	    	double newCenterFreq = centerFreq + 1.0;
	    	System.out.println("Setting center frequency to " + newCenterFreq);
	    	cfClient.setCenterFreq(newCenterFreq);
		} 
    	catch (URISyntaxException e) {
			System.out.println("Error creating URI: " + e.getMessage());
		}
    	catch(InterruptedException ie) {
    		System.out.println("Sleep interrupted!");
    	}
    	catch(IOException ioe) {
    		System.out.println("IOException " + ioe.getMessage());
    	}
    	finally {
    		// Close the session, if one is open, to release the connection and its threads.
    		Session session = (cfClient == null) ? null : cfClient.userSession;
    		try {
    			if(session != null) session.close();
    		}
    		catch(IOException ioe) {
    			System.out.println("IOException " + ioe.getMessage());
    		}
    	}
    }

	public ApiClient(URI endpointURI) {
		try {
	        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
	        // This instance is registered as the endpoint, so its callbacks update these fields;
	        // any failure is rethrown unchecked.
	        userSession = container.connectToServer(this, endpointURI);
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
	
}
