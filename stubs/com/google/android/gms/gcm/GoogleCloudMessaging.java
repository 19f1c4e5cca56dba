// Stand-in for the GCM push service of Google Play services (not served here): registration
// gives a new ID for this app, and message types are read from the intent as delivered.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	
	private final Context context;
	
	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}
	
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}
	
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
	
	public String register(String... senderIds) throws IOException {
		if(senderIds.length == 0 || senderIds[0].isEmpty()) throw new IOException("INVALID_SENDER");
		return context.getPackageName() + ":" + senderIds[0] + ":" + UUID.randomUUID();
	}
}
