// Stand-in for Google Cloud Messaging and its server: a registration id is made from the app's
// package and the sender ids, and an empty sender id is refused as the server refuses it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		for (String senderId : senderIds) {
			if (TextUtils.isEmpty(senderId)) {
				throw new IOException("INVALID_SENDER");
			}
		}
		if (senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		// Same inputs always give the same id and nothing goes online; real GCM gets the id from
		// its server.
		String key = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes()).toString();
	}
}
