package com.teltario.sitd.tool;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogUtils {
    public static int[] ALL_TYPE = {
        Calls.OUTGOING_TYPE,
        Calls.INCOMING_TYPE,
        Calls.MISSED_TYPE
    };
    public static int[] INCOMING_TYPE = {
        Calls.INCOMING_TYPE
    };
    public static int[] OUTGOING_TYPE = {
        Calls.OUTGOING_TYPE
    };
    public static int[] MISSED_TYPE = {
        Calls.MISSED_TYPE
    };

    public static class PhoneCall {
        public String number;
        public String name;
        public int type;
        public long date;
        public long contactId;
        public long id;

        public String toString() {
            return number + " "+name+":"+contactId+" " + getCallTypeLabel(type) + " " + date;
        }
    };

    public static String getCallTypeLabel(int type) {
        String typeImportant = "";
        switch (type) {
        case Calls.MISSED_TYPE:
            typeImportant = "missed_call";
            break;
        case Calls.OUTGOING_TYPE:
            typeImportant = "outgoing_call";
            break;
        case Calls.INCOMING_TYPE:
            typeImportant = "incoming_call";
            break;
        }
        return typeImportant;
    }
    public static List<PhoneCall> getUnansweredCall(Context context, Set<Long> importantContactsIds) {
        List<PhoneCall> calls = new ArrayList<PhoneCall>();

        // Unread missed calls or outgoing calls whose "block" column is one of the given ids;
        // only the missed calls are returned.
        final String columnBlockVip = "block";

        String[] projection = new String[] {
            Calls.NUMBER,
            Calls.TYPE,
            Calls.DATE,
            Calls.CACHED_NAME,
            Calls.CACHED_NUMBER_TYPE,
            columnBlockVip,
            Calls._ID
        };
        String where = columnBlockVip + " IN(" + TextUtils.join(",",importantContactsIds) + ") AND ( (type="+Calls.MISSED_TYPE+" AND is_read=0) OR type="+Calls.OUTGOING_TYPE+")";
        Cursor cursor = context.getContentResolver().query(Calls.CONTENT_URI, projection, where, null, "date desc");

        if (cursor != null) {
            try {
                Set<String> calledBack = new HashSet<String>();
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    int type = cursor.getInt(1);
                    if (type == Calls.OUTGOING_TYPE) {
                        calledBack.add(number);
                    } else if (type == Calls.MISSED_TYPE && !calledBack.contains(number)) {
                        PhoneCall call = new PhoneCall();
                        call.number = number;
                        call.type = type;
                        call.date = cursor.getLong(2);
                        call.name = cursor.getString(3);
                        call.contactId = cursor.getLong(5);
                        call.id = cursor.getLong(6);
                        calls.add(call);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return calls;
    }
}
