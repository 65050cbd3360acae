package com.teltario.sitd.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.sitd.whatsnext.Logger;

import java.util.List;
import java.util.Set;

public class SmsUtils {
    public static class SmsInfo {
        public String smsUri;
        public String senderNumber;
        public String body;

        public String toString() {
            return smsUri + " " + senderNumber + " " + body;
        }
    };
    
    public static boolean hasUnreadSms(Context context, Set<Long> vipContactsIds){
        boolean vipSmsUnread = false;
        Uri uri = Uri.parse("content://sms");
        String projection[] = { "_id", "date", "address" };
        String where = "read!='1'";
        Cursor cursor = context.getContentResolver().query(uri, projection, where, null, null);
        if(cursor != null)
        {
            try{
                while (cursor.moveToNext()) {
                    String senderNumber = cursor.getString(2);
                    List<Long> ids = ContactUtils.getContactIDForPhoneNumber(context, senderNumber);
                    if(findImportant(vipContactsIds,ids)){
                        vipSmsUnread = true;
                        break;
                    }
                }
            }
            catch(Exception e){
                Logger.d("SmsContent","SmsContent getCurrentUnreadSmsIds NG");
            }
            finally{
                cursor.close();
            }
        }
        return vipSmsUnread;
    }
    private static boolean findImportant(Set<Long> vipContactsIds, List<Long> ids) {
        boolean findId = false;
        for (Long l : ids) {
            if (vipContactsIds.contains(l)) {
                findId = true;
                break;
            }
        }
        return findId;
    }

}
