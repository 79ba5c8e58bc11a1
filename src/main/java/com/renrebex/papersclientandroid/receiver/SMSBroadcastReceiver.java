/*
 * Listens for incoming SMS broadcasts and pulls the first run of digits out of each message body.
 * For every PDU whose body contains digits, onReceive hands those digits to a single static
 * MessageListener and aborts the broadcast.
 */
package com.renrebex.papersclientandroid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SMSBroadcastReceiver extends BroadcastReceiver {
	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Static, so one listener is shared by every instance; setOnReceivedMessageListener must run
	 * before an SMS containing digits arrives.
	 */
	private static MessageListener mMessageListener;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {

			// 取出短信内容
			Bundle bundle = intent.getExtras();

			Object[] pdus = (Object[]) bundle.get("pdus");

			for (Object pdu : pdus) {
				SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
				String senderAddress = sms.getDisplayOriginatingAddress();

				// 获取短信内容
				String message = sms.getDisplayMessageBody();
				String msgCode = makeCode(message);
				if (!TextUtils.isEmpty(msgCode)) {
					mMessageListener.onReceived(msgCode);
					// For an ordered broadcast, this stops the message reaching lower-priority
					// receivers.
					abortBroadcast();
				}
			}
		}

	}

	/**
	 * Returns the first digit run, e.g. "code 4821, valid 5 min" gives "4821"; a body with no
	 * digits gives "", which onReceive skips.
	 */
	private String makeCode(String message) {
		String code = "";
		Pattern p = Pattern.compile("(\\d+)");
		Matcher m = p.matcher(message);
		if (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	public void setOnReceivedMessageListener(MessageListener messageListener) {
		SMSBroadcastReceiver.mMessageListener = messageListener;
	}

	public interface MessageListener {
		public void onReceived(String message);
	}
}
