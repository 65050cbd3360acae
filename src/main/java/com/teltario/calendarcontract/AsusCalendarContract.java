/*
 * Holds EventInfo, a Parcelable record of a raw contact id, an event type and an event date.
 * writeToParcel writes them as long, int, long, and CREATOR reads them back in that same order, so
 * the two methods must change together.
 */
package com.teltario.calendarcontract;

import android.os.Parcel;
import android.os.Parcelable;

public class AsusCalendarContract {
    public static class EventInfo implements Parcelable {

        public static Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator<EventInfo>() {

            @Override
            public EventInfo[] newArray(int size) {
                return (new EventInfo[size]);
            }

            @Override
            public EventInfo createFromParcel(Parcel source) {
                // Fields are filled directly from the parcel in write order; reading them in any
                // other order would put the bytes into the wrong fields.
                EventInfo eventInfo = new EventInfo();
                eventInfo.mRawContactId = source.readLong();  
                eventInfo.mEventType = source.readInt();
                eventInfo.mEventDate  = source.readLong();
                return eventInfo;           
            }

        };

        private long mRawContactId;
        private int mEventType; 
        private long mEventDate;

        public String toString(){
            StringBuilder sb = new StringBuilder();
            sb.append(" rawcontact id = ").append(mRawContactId);
            sb.append(" event type = ").append(mEventType);
            sb.append(" event date = ").append(mEventDate);
            return sb.toString();            
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(mRawContactId);
            dest.writeInt(mEventType);
            dest.writeLong(mEventDate);
        }

    }
}
