package com.ralririo.cmp.signalworkshop;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;

import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

/**
 * Stand-in for the Signal Workshop service, not the service itself: a websocket endpoint on "/"
 * that runs the Forwarder handshake with a client and holds one center frequency, which GET_ATTR
 * reads and a STATE_TRANSITION wrapping a DOUBLE_ATTR sets. All other messages are ignored.
 * Arguments: [port (9024)] [starting center frequency (0.0)].
 */
@ServerEndpoint("/")
public class SignalWorkshopStub {

	//Tyrus makes one endpoint instance per connection; the value is shared by all of them.
	static volatile double centerFreq = 0.0;

	@OnOpen
	public void onOpen(Session session) throws IOException {
		session.getBasicRemote().sendText(ApiClient.forwarderStartedMsg);
	}

	@OnMessage
	public void onMessage(Session session, String messageStr) throws IOException {
		Gson gson = new Gson();
		JsonObject msg = JsonParser.parseString(messageStr).getAsJsonObject();
		MsgHeader msgHdr = gson.fromJson(msg, MsgHeader.class);
		if(msgHdr.msgIdEqual(MsgHeader.FORWARDER_STARTED_ID)) {
			session.getBasicRemote().sendText(ApiClient.getServicesMsg);
			session.getBasicRemote().sendText(ApiClient.getSubscriptionsMsg);
		}
		else if(msgHdr.msgIdEqual(MsgHeader.GET_ATTR_ID) && Arrays.asList(msgHdr.DestID).contains("CenterFrequency")) {
			JsonObject reply = new JsonObject();
			reply.add("MessageID", gson.toJsonTree(MsgHeader.DOUBLE_ATTR_ID));
			reply.add("SenderID", msg.get("DestID"));
			reply.add("DestID", msg.get("SenderID"));
			JsonObject data = new JsonObject();
			data.addProperty("d", centerFreq);
			reply.add("Data", data);
			session.getBasicRemote().sendText(reply.toString());
		}
		else if(msgHdr.msgIdEqual(MsgHeader.STATE_TRANSITION_ID)) {
			JsonObject param = msg.getAsJsonObject("Data").getAsJsonArray("param").get(0).getAsJsonObject();
			if(gson.fromJson(param, MsgHeader.class).msgIdEqual(MsgHeader.DOUBLE_ATTR_ID)) {
				centerFreq = param.getAsJsonObject("Data").get("d").getAsDouble();
				System.out.println("Center frequency set to " + centerFreq);
			}
		}
	}

	static Server start(int port) throws DeploymentException {
		Server server = new Server("localhost", port, "/", null, SignalWorkshopStub.class);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9024;
		if(args.length > 1) centerFreq = Double.parseDouble(args[1]);
		start(port);
		System.out.println("Signal Workshop stand-in on ws://localhost:" + port + ", center frequency " + centerFreq + "; Ctrl+C stops it");
		Thread.currentThread().join();
	}
}
