package kg.mobilnik.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED and hands the message text (parts joined) to
 * the bound listener, which picks the code out of it.
 */
public class SMSReceiver extends BroadcastReceiver {
    private static SmsReceiveListener listener;

    public interface SmsReceiveListener {
        boolean OnSmsReceived(String sms);
    }

    /**
     * Only one listener is kept; null unbinds it.
     */
    public static void bindListener(SmsReceiveListener smsReceiveListener) {
        listener = smsReceiveListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (listener == null || messages == null) return;
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) body.append(message.getMessageBody());
        listener.OnSmsReceived(body.toString());
    }
}
