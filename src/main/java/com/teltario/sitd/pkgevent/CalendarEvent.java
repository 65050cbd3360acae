/*
 * Models a calendar entry as a card. It builds a CalendarEvent from knowledge-graph triples, from
 * a JSON record, or from a CalendarManager Event, writes it to and reads it from JSON, and renders
 * it both as an in-app list card and as a home-screen widget RemoteViews. Every rendering path
 * starts from getCardType, which maps the int state, the start time and the RenderingStrategy to
 * one CardType ordinal. That ordinal then picks the layouts, line limits, appendix rows and widget
 * height. A non-null startDate marks an all-day event, and the ordered attendee set, with the
 * organizer first when one is given, feeds the cached contact-attendee list that participant cards
 * and click intents use.
 */
package com.teltario.sitd.pkgevent;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.teltario.amax.acm.calendar.Attendee;
import com.teltario.amax.acm.calendar.CalendarManager;
import com.teltario.amax.acm.calendar.Event;
import com.teltario.pentagram.Triple;
import com.teltario.sitd.tool.ContactUtils;
import com.teltario.sitd.tool.Formatter;
import com.teltario.sitd.tool.ImageUtils;
import com.teltario.sitd.tool.TimeFormatUtil;
import com.teltario.sitd.whatsnext.Logger;
import com.teltario.sitd.whatsnext.R;
import com.teltario.sitd.whatsnext.SKUFinder;
import com.teltario.sitd.whatsnext.view.CountDownView;
import com.teltario.sitd.whatsnext.view.EventCountDownView;
import com.teltario.sitd.whatsnext.view.EventParticipantRow;
import com.teltario.sitd.whatsnext.view.OnExpandOrCollapseIndicatorClickListener;
import com.teltario.sitd.whatsnext.widget.WhatsNextWidgetProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every constructor goes through the no-argument one and setType is overridden, so the inherited
 * type of these cards is always 3.
 */
public class CalendarEvent extends EventInfo implements Dismissable, Cloneable {

    /**
     * Calendar events content URI plus a trailing slash; it is stripped from an event URI to leave
     * the trailing id text.
     */
    static final String FILTER_CALENDAR_URL = CalendarContract.Events.CONTENT_URI.toString() + "/";
    /**
     * Not final: getEventDurationFontSize overwrites it from an integer resource on every call, so
     * the initial 8 only holds until the first measurement.
     */
    public static int MINIMUM_DP = 8;  /* lower bound when shrinking the widget date font */
    /**
     * Seven hours in milliseconds: 7 × 60 × 60 × 1000 = 25,200,000.
     */
    public static long EARLY_EVENT_START_BEFORE = 7 * 60 * 60 * 1000L;
    /**
     * Built lazily by getContactAttendess or replaced by initialContactAttendess; once non-null it
     * is not rebuilt when attendees change afterwards.
     */
    private List<String> contactAttendees;

    /**
     * Mods grouped by their field; addMod appends to the per-field list, toJSON writes the map
     * under "mod" only when it is non-empty, and toEvent restores it.
     */
    private Map<Mod.Field, List> modifications = new HashMap<Mod.Field, List>();
    /**
     * Plain int code read by getCardType: 4 can give the late-with-participant card, 3 and 5 the
     * cancelled card, 6 and 7 the anniversary card, and any other value falls through to the
     * time-based checks.
     */
    int state = 0;

    /**
     * description holds the note text; content is written only by the widget anniversary branch.
     */
    String
            location = null
            , title = null
            , content = null
            , description = null
            ;
    /**
     * Ordered attendee strings; null is reported as a new empty set by getAttendees.
     */
    Set<String> attendees = null;

    /**
     * Organizer id with the resource namespace prefix removed by the constructor; null or empty
     * counts as organized by the device itself.
     */
    String organizer = null;

    /**
     * Epoch milliseconds; for all-day events these hold the local start of day of startDate and
     * endDate.
     */
    long eventStartTime = 0;
    long eventEndTime = 0;
    /**
     * Zone id; toEvent asks CalendarManager for it when the stored value is missing or empty.
     */
    String timezone = null;

    /**
     * A non-null startDate is the only thing isAllDay checks.
     */
    LocalDate startDate;
    LocalDate endDate;

    public String getTimeZone() {
        return timezone;
    }
    public void setTimeZone(String zone) {
        timezone = zone;
    }

    /**
     * Collects only triples whose subject equals blankNodeUri. Single-valued properties keep the
     * last matching triple, participants accumulate in order, and location defaults to an empty
     * string. Time objects must be Long and all other values String, or the casts throw
     * ClassCastException. Date strings, when present, later override the times in the constructor.
     */
    public static CalendarEvent create(String blankNodeUri, List<Triple> triples) {

        String subject = null;
        String note = null;
        String location = "";

        String organizer = null;
        String startDate = null;
        String endDate = null;
        long startTime = 0;
        long endTime = 0;

        List<String> attendees = new ArrayList<>();

        for (Triple triple : triples) {
            final String fullQualitifedEventUri = blankNodeUri;

            if (triple.subject.equals(fullQualitifedEventUri)) {
                if (triple.property.equals("http://echo.teltario.com/pkg/schema#hasSubject")) {
                    subject = (String) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#hasParticipant")) {
                    // Each participant triple adds one entry; a repeated participant stays in this
                    // list and is merged later by the constructor's LinkedHashSet.
                    attendees.add((String) triple.object);
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#hasNote")) {
                    note = (String) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#hasLocation")) {
                    location = (String) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#startTime")) {
                    startTime = (Long) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#endTime")) {
                    endTime = (Long) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#hasOrganizer")) {
                    organizer = (String) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#startDate")) {
                    startDate = (String) triple.object;
                } else if (triple.property.equals("http://echo.teltario.com/pkg/schema#endDate")) {
                    endDate = (String) triple.object;
                }
            }
        }

        return new CalendarEvent(blankNodeUri, subject, note, location, startDate, endDate, startTime, endTime, organizer, attendees);
    }

    /**
     * Returns null when the JSON has no "event" key. Participants arrive as one string whose
     * resource namespace prefix is removed before EventParser splits it. The time zone is not read
     * from the JSON but looked up through CalendarManager by the event URI.
     */
    public static CalendarEvent create(Context context, JSONObject jsonObj) {
        String uri = jsonObj.optString("event", null);
        if (uri != null) {
            final String participantsValue = jsonObj.optString("participants");
            List<String> participants = Collections.emptyList();
            // optString without a default gives an empty string for a missing key, so the empty
            // check leaves participants as the empty list.
            if (participantsValue != null && !participantsValue.isEmpty()) {
                participants = EventParser.parseParticipants(participantsValue.replace("http://echo.teltario.com/pkg/resource/", ""));
            }

            CalendarEvent tmp = new CalendarEvent(uri, jsonObj.optString("title", null), jsonObj.optString("note", null), jsonObj.optString("location", null),
                    jsonObj.optString("startDate", null), jsonObj.optString("endDate", null), jsonObj.optLong("start", 0), jsonObj.optLong("end", 0),
                    jsonObj.optString("organizer", null), participants);
            String timezone = CalendarManager.getInstance(context).getTimeZone(uri);
            tmp.setTimeZone(timezone);
            return tmp;
        }
        return null;
    }

    public CalendarEvent() {
        type = 3;
    }

    /**
     * When a start or end date string is given it is parsed as a Joda LocalDate and replaces
     * startTime or endTime with the start of that day in the default zone; with a start date and
     * no end date, only startTime is replaced and endTime keeps the passed value. The
     * event-specific and the inherited start and end fields receive the same values, and the title
     * is written to both title fields.
     */
    public CalendarEvent(String blankNodeUri, String subject, String note, String location, String startDate, String endDate, long startTime, long endTime, String organizer, Collection<String> attendees) {
        this();

        if (startDate != null) {
            this.startDate = LocalDate.parse(startDate);
            startTime = this.startDate.toDateTimeAtStartOfDay().getMillis();
        }

        if (endDate != null) {
            this.endDate = LocalDate.parse(endDate);
            endTime = this.endDate.toDateTimeAtStartOfDay().getMillis();
        }

        // The URI has to be set before the log line, because getEventId parses it.
        setEventUri(blankNodeUri);
        Logger.d(this, "Parsed Event Id: " + getEventId());

        setTitle(subject);
        setEventTitle(subject);
        setDescription(note);
        setLocation(location);
        setEventStartTime(startTime);
        setStartTime(startTime);
        setEventEndTime(endTime);
        setEndTime(endTime);

        if (organizer != null) {
            organizer = organizer.replace("http://echo.teltario.com/pkg/resource/", "");
            setOrganizer(organizer);
        }

        // The organizer is added first, so it is the first element the LinkedHashSet yields and a
        // duplicate in attendees is dropped: organizer a with attendees [b, a] gives [a, b]. An
        // empty organizer is left out, and a null attendee collection leaves the field null.
        if (attendees != null) {
            LinkedHashSet<String> tmpAttendees = new LinkedHashSet<>();
            if (organizer != null && !organizer.isEmpty()) {
                tmpAttendees.add(organizer);
            }
            tmpAttendees.addAll(attendees);
            Logger.d("attendee list: " + tmpAttendees);
            setAttendees(tmpAttendees);
        }
    }

    public CalendarEvent(String blankNodeUri, String subject, String note, String location, long startTime, long endTime, String organizer, Collection<String> attendees) {
        this(blankNodeUri, subject, note, location, null, null, startTime, endTime, organizer, attendees);
    }

    /**
     * Returns null when no URI is passed and event.id is not positive. With a missing URI and a
     * positive id, the URI becomes the events content URI, a slash and the id. Times stay 0 when
     * event.time is null. Attendees come from findAttendeesWithoutSelf and become contact URIs by
     * appending each attendee id to the contacts content URI.
     */
    public static CalendarEvent create(Event event, String eventUri, Context context) {
        CalendarEvent ret = null;
        if ((eventUri == null || eventUri.isEmpty()) && event.id > 0) {
            eventUri = CalendarContract.Events.CONTENT_URI.toString() + "/" + event.id;
        }

        if (eventUri != null) {
            if (event.id <= 0) {
                Long.getLong(eventUri.replace("http://echo.teltario.com/pkg/resource/event", "")
                        .replace(FILTER_CALENDAR_URL, "").split("-")[0], 0L).longValue();
            }

            long startTime = 0;
            long endTime = 0;
            if (event.time != null) {
                startTime = event.time.getStartMillis();
                endTime = event.time.getEndMillis();
            }

            List<String> attendees = new ArrayList<>();
            List<Attendee> attendeeStructures = CalendarManager.getInstance(context).findAttendeesWithoutSelf(event);
            if (attendeeStructures != null) {
                for (Attendee attendee : attendeeStructures) {
                    attendees.add(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(attendee.id))
                            .toString());
                }
            }

            ret = new CalendarEvent(eventUri, event.title, event.description, event.location, startTime, endTime,
                    event.organizer, attendees);
            ret.setTimeZone(event.timezone.getID());
        }
        return ret;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Takes the last path segment of the event URI and keeps the text before the first '-', which
     * separates a recurring instance suffix: a segment 42-3 gives 42. A URI with no path segment,
     * or a segment that is not a number, yields -1.
     */
    public long getEventId() {
        Uri uri = Uri.parse(getEventUri());
        String eventId = uri.getLastPathSegment();

        // Remove the recurring indicator
        if (eventId != null) {
            eventId = eventId.split("-")[0];
        } else {
            eventId = "-1";
        }

        long event_id = -1;
        try {
            event_id = Long.valueOf(eventId);
        } catch (NumberFormatException e) {
            Log.d( "CalendarEvent", ">> Parse id error!" );
        }

        return event_id;
    }

    public String getLocation() {
        // Null is reported as an empty string.
        return location == null ? "" : location;
    }

    public CalendarEvent setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The empty set returned for null is a new object, so anything added to it is not kept on the
     * event.
     */
    public Set<String> getAttendees() {
        return attendees == null ? new HashSet<String>() : attendees;
    }

    public void setAttendees(Set<String> attendees) {


        this.attendees = attendees;
    }

    /* extract the first contact from attendees and render a bitmap photo for the contact */
    public Bitmap getFirstAttendeeBitmap(Context context, int photoType) {
        // Opens the contacts provider photo stream for the first contact attendee. photoType 0
        // picks the _170 default avatar and any other value the _72 one; the default is used both
        // when there is no contact attendee and when the contact has no photo stream.
        Bitmap bitmap = null;
        if (!getContactAttendess().isEmpty()) {
            String firstContact = getContactAttendess().get(0);

            Uri uri = Uri.parse(firstContact);

            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

            if (input != null) {
                try {
                    bitmap = BitmapFactory.decodeStream(input);
                } finally {
                    // Closing in finally releases the stream even if decoding throws.
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (photoType == 0)
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_170);
                else
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_72);
            }

        } else {
            if (photoType == 0)
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_170);
            else
                bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar_72);
        }

        return bitmap;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    /**
     * Returns null rather than an empty set for a null or empty array; an element that fails to
     * read is logged and skipped, and duplicates collapse while the first-seen order is kept.
     */
    static Set<String> jsonToSet(JSONArray json) {
        Set<String> set = null;
        if (json != null && json.length() > 0) {
            set = new LinkedHashSet<String>();

            for (int i = 0; i < json.length(); i++) {
                try {
                    set.add(json.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.e("CalendarEvent", e.toString());
                }
            }
        }

        return set;
    }

    /**
     * Writes the inherited card fields and the event fields with the keys toEvent reads back. The
     * LocalDate values are written through their string form, and JSONObject.put removes a key
     * whose value is null, so a timed event carries no startDate, endDate or null-valued keys.
     */
    public String toJSON() {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("type", type)
                    .put("contactUri", contactUri)
                    .put("name", name)
                    .put("hint", hint)
                    .put("eventUri", eventUri)
                    .put("eventTitle", eventTitle)
                    .put("eventName", eventName)

                    .put("state", state)
                    .put("startTime", getStartTime())
                    .put("endTime", getEndTime())
                    .put("location", location)
                    .put("title", title)
                    .put("organizer", organizer)
                    .put("attendees", new JSONArray(attendees == null ? Collections.emptyList() : attendees))

                    .put("eventStartTime", eventStartTime)
                    .put("eventEndTime", eventEndTime)

                    .put("startDate", startDate)
                    .put("endDate", endDate)
                    .put("timezone", timezone)
            ;

            if (!modifications.isEmpty()) {
                jsObj.put("mod", Mod.toJson(modifications));
            }

        } catch (JSONException e) {
            Logger.d(  ">> Exception: " + e.getMessage() );
            e.printStackTrace();
        }

        return jsObj.toString();
    }

    /**
     * Rebuilds an event from toJSON output. Missing string keys become empty strings through
     * optString rather than null, and attendees stay null when the array is missing or empty.
     * Malformed JSON is logged and the partly filled event is still returned.
     */
    public static CalendarEvent toEvent(String jsonStr, Context context) {
        Logger.d(CalendarEvent.class, jsonStr);
        CalendarEvent event = new CalendarEvent();
        try {
            JSONObject jsObj = new JSONObject(jsonStr);
            event.type = EventInfo.getType(jsonStr);
            event.contactUri = jsObj.optString("contactUri");
            event.name = jsObj.optString("name");
            event.eventUri = jsObj.optString("eventUri");
            event.eventTitle = jsObj.optString("eventTitle");
            event.eventName = jsObj.optString("eventName");
            event.state = jsObj.optInt("state");
            event.setStartTime(jsObj.optLong("startTime"));
            event.setEndTime(jsObj.optLong("endTime"));
            event.location = jsObj.optString("location");
            event.title = jsObj.optString("title");
            event.hint = jsObj.optString("hint");
            event.organizer = jsObj.optString("organizer");
            event.attendees = jsonToSet(jsObj.optJSONArray("attendees"));
            event.eventStartTime = jsObj.optLong("eventStartTime");
            event.eventEndTime = jsObj.optLong("eventEndTime");
            event.timezone      = jsObj.optString("timezone");

            String modStr = jsObj.optString("mod", null);
            if (modStr != null && !modStr.isEmpty()) {
                // Mods are restored only when a non-empty "mod" string exists; otherwise the empty
                // map from the field initializer stays.
                event.modifications = Mod.fromJson(modStr);
            }

            // The null default matters here: an absent key leaves startDate null, so the event
            // stays a timed event.
            String date = jsObj.optString("startDate", null);
            if (date != null)
                event.startDate = LocalDate.parse(date);

            date = jsObj.optString("endDate", null);
            if (date != null)
                event.endDate = LocalDate.parse(date);

            // An empty or missing zone is filled from CalendarManager using the restored event
            // URI.
            if (event.timezone == null || event.timezone.isEmpty()) {

                CalendarManager calendarManager = CalendarManager.getInstance(context);
                event.timezone = calendarManager.getTimeZone(event.eventUri);
            }
        } catch (JSONException e) {
            Logger.e("CalendarEvent", e.getMessage());
            e.printStackTrace();
        }

        return event;
    }

    /**
     * The argument is ignored; the type stays 3.
     */
    @Override
    protected EventInfo setType(final int type) {
        this.type = 3;
        return this;
    }


    /**
     * All-day events are formatted by Formatter from the two LocalDate values; timed events go
     * through DateUtils. The date part is added only when showDate is true and
     * useFixedAbbrevFormat is false, so passing true for the latter gives a time-only range.
     */
    public String getDateRangeString(Context ctx, boolean showDate, boolean useFixedAbbrevFormat) {
        int flag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;

        if (!useFixedAbbrevFormat && showDate) {
            flag |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        }

        String timeRange = null;

        if (isAllDay()) {
            timeRange = Formatter.formatAllDayRange(ctx, startDate, endDate);
        } else {
            // After formatting, a 0 directly followed by one digit and a colon is removed, so
            // 09:30 becomes 9:30 while 10:30 stays unchanged because its 0 is followed by the
            // colon itself.
            timeRange = DateUtils.formatDateRange(ctx, getEventStartTime(), getEventEndTime(),
                    flag);

            // drop the leading zero of the hour
            timeRange = timeRange.replaceAll("([0])([0-9])(:)", "$2$3");
            // work around the KitKat date range formatting issue
            if (TimeFormatUtil.isKitKatIssue(getEventStartTime(), getEventEndTime())) {
                // The substring from TimeFormatUtil is used as a regular expression and every
                // match is removed from the range.
                String foundStr = TimeFormatUtil.getKitKatIssueRegular(ctx, getEventStartTime(), getEventEndTime());
                timeRange = timeRange.replaceAll(foundStr, "");
            }
        }

        return timeRange;
    }


    @Override
    public String toString() {
        return "CalendarEvent [modifications=" + modifications + ", state="
                + state + ", location=" + location + ", title=" + title
                + ", content=" + content + ", description=" + description
                + ", attendees=" + attendees + ", organizer=" + organizer
                + ", eventStartTime=" + eventStartTime + ", eventEndTime="
                + eventEndTime + ", startDate=" + startDate + ", endDate="
                + endDate + ", timezone=" + timezone + ", contactAttendees="
                + contactAttendees + "]";
    }

    /**
     * The card whose index equals firstCountCardIndex is treated as countdown-capable, which can
     * turn an ordinary event into the countdown layout. Anniversary cards go to their own renderer
     * before any view work. A new holder is built only when needToInflateFromLayout asks for it;
     * after that the holder stored as the view tag is rebound with title, location and time range.
     */
    @Override
    public View renderAsAppCard(View convertView, Context ctx, final int currentIndex,  final OnExpandOrCollapseIndicatorClickListener onCardClickListener, boolean isExpand, int firstCountCardIndex, TimestampType withTimestamp) {
        boolean firstCountdownAble;

        /* display the time left on the first countdownable card */
        if (currentIndex == firstCountCardIndex) {
            firstCountdownAble = true;
        } else {
            firstCountdownAble = false;
        }
        if (getCardType(firstCountdownAble) == CardType.ANNIVERSARY_CONCISE.ordinal()) {
            return renderAppBirthdayCard(ctx, convertView, firstCountdownAble, withTimestamp);
        }

        if (needToInflateFromLayout(convertView, firstCountdownAble)) {
            // The late-with-participant type needs its own outer layout and a LateEventCardHolder,
            // because the binding below casts the holder by that type.
            if (getCardType(firstCountdownAble) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()) {
                convertView = View.inflate(ctx, R.layout.cardview_whatsnext_app_event_checkout_layout, null);
            } else {
                convertView = View.inflate(ctx, R.layout.cardview_whatsnext_app_layout, null);
            }

            setViewTag(convertView, firstCountdownAble);
            ViewHolder holder = null;

            if (getCardType(firstCountdownAble) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()) {
                holder = new LateEventCardHolder();

            } else {
                holder = new ViewHolder();
            }

            // The timeline stub is inflated only when a timestamp is wanted; showTimeStamp records
            // that countDown was set so binding can use it.
            if (withTimestamp != TimestampType.NONE) {

                ViewStub timeline = (ViewStub) convertView.findViewById(R.id.stub_timeline);

                holder.countDown = (CountDownView) ((CountDownView) timeline.inflate().findViewById(R.id.timestamp));

                holder.showTimeStamp = true;
            }

            holder.textTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.textHint = (TextView) convertView.findViewById(R.id.text_hint);
            holder.layoutBody = (ViewGroup) convertView.findViewById(R.id.layout_body);
            holder.separateLine = convertView.findViewById(R.id.line);
            holder.actionButton = (ImageButton) convertView.findViewById(R.id.btn);
            holder.customCard = (ViewStub) convertView.findViewById(R.id.card_list_item_stub);
            holder.interval = (TextView) convertView.findViewById(R.id.interval);

            holder.timelineIndicator = convertView.findViewById(R.id.dot);
            holder.timelineTopConnector = convertView.findViewById(R.id.line_top);

            // The sub layout follows the card type and is inflated into the stub; which extra
            // views are looked up depends on which layout was chosen.
            int cardLayoutResId = getSubLayoutResId(firstCountdownAble);
            holder.customCard.setLayoutResource(cardLayoutResId);
            View subView = holder.customCard.inflate();

            if (cardLayoutResId == R.layout.countdown_card) {
                holder.compundEventCountDown = (EventCountDownView) subView.findViewById(R.id.countdown_component);
            } else if (cardLayoutResId == R.layout.card_event_participant) {
                LateEventCardHolder lateEventHolder = (LateEventCardHolder) holder;
                lateEventHolder.eventParticipant = (EventParticipantRow) subView.findViewById(R.id.event_participant_row);
                lateEventHolder.expandChildBtn = (ImageButton) subView.findViewById(R.id.expand_child_btn);
                // The card index is kept under a keyed tag so the click handler reports the index
                // from the latest bind, which is refreshed again below.
                lateEventHolder.expandChildBtn.setTag(R.id.expand_child_btn, currentIndex);
                lateEventHolder.expandChildBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onCardClickListener != null && v != null) {
                            // The expand button hides itself on click before the listener is told
                            // which card to expand.
                            v.setVisibility(View.GONE);
                            onCardClickListener.onExpandIndicatorClicked((Integer) v.getTag(R.id.expand_child_btn));
                            v.setTag(v.getTag(R.id.expand_child_btn));
                        }
                    }
                });

            } else if (cardLayoutResId == R.layout.taipei_layout_group_events_time) {
                holder.fullInterval = (TextView) convertView.findViewById(R.id.text_time_interval);
            }

            convertView.setTag(holder);
        }

        ViewHolder holder = ((ViewHolder) convertView.getTag());

        if (holder.showTimeStamp) {
            holder.countDown.setBase(getEventStartTime());
        }

        // An empty title falls back to a default card title string.
        holder.textTitle.setText(getEventTitle().isEmpty() ? ctx.getString(R.string.whatsnext_widget_app_card_title) : getEventTitle());
        holder.textHint.setText(this.getLocation() != null ? this.getLocation() : "");

        // Time-only range, because useFixedAbbrevFormat is true.
        String dateString = getDateRangeString(ctx, false, true);
        holder.interval.setText(dateString);

        // For late cards the first contact attendee fills the participant row, the expand button
        // shows only with more than one contact attendee while collapsed, the interval view is
        // reused for the location, and the hint shows the late-pickup label.
        if (holder instanceof LateEventCardHolder) {
            LateEventCardHolder lateEventHolder = (LateEventCardHolder) holder;
            if (!getContactAttendess().isEmpty()) {
                lateEventHolder.eventParticipant.setContactUri(getContactAttendess().get(0));
            } else {
                lateEventHolder.eventParticipant.setVisibility(View.GONE);
            }
            lateEventHolder.expandChildBtn.setVisibility(getContactAttendess().size() > 1 && !isExpand ? View.VISIBLE : View.GONE);
            lateEventHolder.expandChildBtn.setTag(currentIndex);
            lateEventHolder.expandChildBtn.setTag(R.id.expand_child_btn, currentIndex);

            final String hintContent = ctx.getString(R.string.late_pickup_label);
            try {
                // The limits here come from getTitleMaxLine and friends, which give 1 for the
                // title and interval and 99 for the hint on a late card.
                if (getTitleMaxLine() == 1) {
                    holder.textTitle.setSingleLine(true);
                } else {
                    holder.textTitle.setSingleLine(false);
                }
                holder.textTitle.setMaxLines(getTitleMaxLine());

                if (getIntervalMaxLine() == 1) {
                    holder.interval.setSingleLine(true);
                } else {
                    holder.interval.setSingleLine(false);
                }
                holder.interval.setMaxLines(getIntervalMaxLine());
                holder.interval.setText(this.getLocation());

                if (getHintMaxLine() == 1) {
                    holder.textHint.setSingleLine(true);
                } else {
                    holder.textHint.setSingleLine(false);
                }
                holder.textHint.setMaxLines(getHintMaxLine());
                holder.textHint.setText(hintContent);
            } catch (Exception e) {

            }
        }

        /* hide the hint text view when it is empty */
        holder.textHint.setVisibility(holder.textHint.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);



        holder.interval.setVisibility(View.VISIBLE);


        // True once the event has started or when it is at least 10 minutes away. The isBeforeNow
        // test must come first: a Joda Interval throws when its end is before its start, and the
        // short circuit keeps a past start from reaching it.
        boolean startTimeFirst = new DateTime(getEventStartTime()).isBeforeNow()
                || new Interval(DateTime.now(), new DateTime(getEventStartTime())).toDuration().getStandardMinutes() >= 10;

        // Cards other than the first countdown card always show the start time; the first one
        // shows it unless the event starts within the next 10 minutes.
        boolean showStartTime = !(currentIndex == firstCountCardIndex) || startTimeFirst;

        // On countdown layouts the interval row is hidden whenever the start time is to be shown
        // and visible otherwise.
        if (holder.compundEventCountDown != null) {
            holder.compundEventCountDown.setAllDayString(isAllDay() ? dateString : null);
            holder.compundEventCountDown.setDueDate(getEventStartTime(), getEventEndTime(), (currentIndex == firstCountCardIndex));
            if (showStartTime) {
                holder.interval.setVisibility(View.GONE);
            } else {
                holder.interval.setVisibility(View.VISIBLE);
            }
        }

        if (holder.fullInterval != null) {
            holder.fullInterval.setText(isAllDay() ? dateString : getDateRangeString(ctx, false, true));
            if (showStartTime) {
                holder.interval.setVisibility(View.GONE);
            } else {
                holder.interval.setVisibility(View.VISIBLE);
            }
        }

        // The early-morning card's alarm button starts a fixed clock activity with an extra
        // selecting tab 1, in a new task.
        if (getSubLayoutResId(firstCountdownAble) == R.layout.card_early_morning_meeting) {
            convertView.findViewById(R.id.alarm_setter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intentAlarm = new Intent();
                    intentAlarm.setClassName("com.teltario.deskclock", "com.teltario.deskclock.DeskClock");
                    intentAlarm.putExtra("deskclock.select.tab", 1);
                    intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intentAlarm);
                }
            });
        }

        // Cancelled cards colour title, hint and interval orange.
        if (getSubLayoutResId(firstCountdownAble) == R.layout.card_event_cancelled) {
            holder.interval.setTextColor(ctx.getResources().getColor(R.color.basic_orange));
            holder.textTitle.setTextColor(ctx.getResources().getColor(R.color.basic_orange));
            holder.textHint.setTextColor(ctx.getResources().getColor(R.color.basic_orange));
        }

        // Applied last, so it replaces the per-type title limit set above for late cards.
        holder.textTitle.setMaxLines(2);

        return convertView;
    }

    /**
     * Renders a birthday or anniversary card.
     */
    private View renderAppBirthdayCard(final Context context, View convertView, boolean showTimeline, TimestampType withTimestamp) {
        // A layout is inflated only when no view is passed; a passed view must already carry a
        // ViewHolder tag from this birthday layout.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.cardview_whatsnext_app_layout_birthday, null);

            ViewHolder holder = new ViewHolder();

            if (withTimestamp != TimestampType.NONE) {
                ViewStub stub = (ViewStub) convertView.findViewById(R.id.stub_timeline);
                holder.countDown = (CountDownView) ((CountDownView) stub.inflate().findViewById(R.id.timestamp));
                holder.showTimeStamp = true;
            }

            holder.countDown = (CountDownView) convertView.findViewById(R.id.timestamp);
            holder.textTitle = (TextView) convertView.findViewById(R.id.text_title);
            holder.textHint = (TextView) convertView.findViewById(R.id.text_hint);
            holder.layoutBody = (ViewGroup) convertView.findViewById(R.id.layout_body);
            holder.separateLine = convertView.findViewById(R.id.line);
            holder.actionButton = (ImageButton) convertView.findViewById(R.id.activity_time_card_action_btn);
            holder.interval = (TextView) convertView.findViewById(R.id.interval);
            holder.timelineIndicator = convertView.findViewById(R.id.dot);
            holder.timelineTopConnector = convertView.findViewById(R.id.line_top);
            convertView.setTag(holder);
        }

        ViewHolder holder = ((ViewHolder) convertView.getTag());

        if (holder.showTimeStamp) {
            holder.countDown.setBase(getEventStartTime());
        }

        holder.textTitle.setText(getEventTitle());
        holder.textHint.setText(this.getLocation() != null ? this.getLocation() : "");

        // Kept hidden; the interval text is set but not shown on this card.
        String dateString = DateUtils.formatDateRange(context, getEventStartTime(), getEventEndTime(), DateUtils.FORMAT_SHOW_TIME);
        holder.interval.setText(dateString);
        holder.interval.setVisibility(View.GONE);
        // The click opens the calendar month view at the event day. withZoneRetainFields keeps the
        // local date and time fields but reads them as UTC, so local midnight turns into UTC
        // midnight of the same date, the form all-day calendar times use.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == null || v.getContext() == null) {
                    return;
                }

                DateTime celebrationTime = new DateTime(getEventStartTime()).withZoneRetainFields(DateTimeZone.UTC);
                Uri uri = Uri.parse("content://com.android.calendar/time/" + celebrationTime.getMillis());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                i.putExtra("VIEW", "MONTH");
                i.putExtra("ISALLDAY", true);
                v.getContext().startActivity(i);
            }
        });

        // State 6 maps to celebration kind 12 and any other state to 13; the holiday name template
        // is chosen by the same test.
        boolean isBirthDayCard = getCardType(showTimeline) == CardType.ANNIVERSARY_CONCISE.ordinal();
        if (isBirthDayCard) {
            holder.textTitle.setText(getCelebrationHint(context, state == 6 ? 12 : 13, getEventStartTime(), getEventTitle(), false));
            holder.textHint.setText(getCelebrationHintContent(context, state == 6 ? 12 : 13, getEventStartTime(), getEventTitle(), false));

            /* holiday name and month/day */
            TextView holidayNameView = (TextView) convertView.findViewById(R.id.holiday_name);
            String holidayNameText = String.format (context.getString(getState() == 6 ? R.string.cardview_whatsnext_app_layout_anniversary_birthdat_name : R.string.cardview_whatsnext_app_layout_birthdat_name), getEventTitle());
            holidayNameView.setText(holidayNameText);
            TextView holidayDateView = (TextView) convertView.findViewById(R.id.holiday_date);
            // Month and day without leading zeros, in the default locale.
            SimpleDateFormat sdf = new SimpleDateFormat ( "M/d", Locale.getDefault() );
            holidayDateView.setText(sdf.format(getEventStartTime()));
        } else {
            holder.textTitle.setMaxLines(2);
        }

        return convertView;
    }

    @Override
    public int getAppendixCardCount() {

        /* append cards only for the late card when the event has more than one attendee */
        if (getCardType(false) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal() &&
                getContactAttendess().size() > 1) {
            // Capped at three: two contact attendees give 2, five give 3.
            int tmp = getContactAttendess().size() <= 3 ? getContactAttendess().size() : 3;
            return tmp;
        }
        return 0;
    }

    @Override
    public int getAppendixCardType(int atCardIndex) {
        // All appendix rows but the last are type 0 and the last is type 1; with a count of 3,
        // indexes 0 and 1 give 0 and index 2 gives 1.
        return atCardIndex < getAppendixCardCount() - 1 ? 0 : 1;
    }

    /**
     * Builds the cache once from the attendee set. The first attendee is always kept, whatever its
     * form, and after it only entries starting with the contacts content URI; empty strings are
     * skipped. Example: attendees [organizer id, contacts URI, email string] give [organizer id,
     * contacts URI].
     */
    public List<String> getContactAttendess() {
        if (contactAttendees == null) {
            contactAttendees = new ArrayList<String>();

            if (!getAttendees().isEmpty()) {
                boolean firstAttendee = false;
                for (String attendee : ((String[]) getAttendees().toArray(new String[getAttendees().size()]))) {
                    if (!firstAttendee || attendee.startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                        firstAttendee = true;
                        if (!attendee.isEmpty()) {
                            contactAttendees.add(attendee);
                        }
                    }
                }
            }
        }

        return contactAttendees;
    }


    public List<String> initialContactAttendess(Context context) {
        // Replaces the cache with the URIs ContactUtils resolves from all attendees.
        contactAttendees = ContactUtils.getContactURIsFromAttendees(context, 3, getAttendees().toArray(new String[getAttendees().size()]));
        return contactAttendees;
    }

    @Override
    public View getAppendixCardAtChildPos(final int parentPos, int childPos, boolean isAppendixCard, View convertView, Context ctx, final OnExpandOrCollapseIndicatorClickListener onCardClickListener) {

        // Normal rows read childPos + 1 because the first contact attendee is already shown on the
        // parent card, so childPos must stay below the list size minus one.
        if (!isAppendixCard) {  /* Normal Row */

            String eventHostUri = getContactAttendess().get(childPos + 1);
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.collapse_row_event_participants, null);
            }

            ((EventParticipantRow) convertView.findViewById(R.id.expand_row_participant)).setContactUri(eventHostUri);

        } else {  /* Collapse Row */

            // The click listener is attached only when the row is created; the parent position tag
            // is refreshed on every bind, so a reused row reports its current parent.
            if (convertView == null) {
                convertView = View.inflate(ctx, R.layout.collapse_row_indicate, null);
                convertView.findViewById(R.id.collapse_indicator).setTag(R.id.collapse_indicator, parentPos);
                convertView.findViewById(R.id.collapse_indicator).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCardClickListener.onCollapseIndicatorClicked((Integer) v.getTag(R.id.collapse_indicator));
                    }
                });
            }
            convertView.findViewById(R.id.collapse_indicator).setTag(R.id.collapse_indicator, parentPos);
        }

        return convertView;
    }

    @Override
    public int getCardType(boolean shouldHaveCountDown) {
        // Checks run in a fixed order and the first match wins: late (state 4, not forced
        // ordinary, starting no later than 15 minutes from now, 900,000 ms), cancelled (3 or 5),
        // anniversary (6 or 7), early tomorrow, then countdown or ordinary by the argument. A
        // state 4 event that fails the late test continues down the chain.
        RenderingStrategy strategy = RenderingStrategy.getStrategy();

        if (state == 4 && !strategy.renderAsOrdinaryEvent(this) && getEventStartTime() <= System.currentTimeMillis() + 15 * 60 * 1000) { // the event starts within 15 mins or has started
            return CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal();
        } else if (state == 5 || state == 3) {
            return CardType.EVENT_CANCELLED.ordinal();
        } else if (state == 6 || state == 7) {
            return CardType.ANNIVERSARY_CONCISE.ordinal();
        } else if (isTomorrowEarlyEvent(strategy.getEarlyEventCuttingPoint()) && !strategy.renderAsOrdinaryEvent(this)) {
            return CardType.EVENT_EARLY.ordinal();
        } else {
            return shouldHaveCountDown ? CardType.EVENT_COUNT_DOWN.ordinal() : CardType.EVENT_ORDINARY.ordinal();
        }
    }


    @Override
    public boolean onCardClick(Context context) {

        // Opens the event only when a row with this id still exists in the calendar provider;
        // otherwise nothing starts and false is returned.
        boolean isEventExist = false;

        String[] SCHEDULED_PROJECTION = {
                CalendarContract.Events._ID,
        };

        ContentResolver cr = context.getContentResolver();

        // The id is concatenated into the selection; -1 from an unparsable URI matches no row.
        Cursor query = cr.query(CalendarContract.Events.CONTENT_URI, SCHEDULED_PROJECTION, CalendarContract.Events._ID + " = " + getEventId(), null, null);

        if (query != null) {
            try {
                if (query.moveToNext()) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, getEventId());
                    i.setData(uri);

                    // All-day begin and end are re-read as UTC with the same wall-clock fields
                    // before being passed, matching how all-day calendar times are kept at UTC
                    // midnight.
                    if (isAllDay()) {
                        DateTime startTime = new DateTime(getEventStartTime());
                        DateTime endTime = new DateTime(getEventEndTime());

                        startTime.withZoneRetainFields(DateTimeZone.UTC);
                        i.putExtra("beginTime", startTime.withZoneRetainFields(DateTimeZone.UTC).getMillis());
                        i.putExtra("endTime", endTime.withZoneRetainFields(DateTimeZone.UTC).getMillis());
                        i.putExtra("allDay", isAllDay());
                    } else {
                        i.putExtra("beginTime", getEventStartTime());
                        i.putExtra("endTime", getEventEndTime());
                    }
                    isEventExist = true;
                    context.startActivity(i);

                }

            } finally {
                query.close();
            }
        }
        /* false when the event no longer exists */
        return isEventExist;
    }


    /**
     * Groups day offsets; TODAY and TOMORROW share one branch and differ only in the day word
     * passed to the string.
     */
    private enum CELEBRATION_TIMING {
        TODAY,
        TOMORROW,
        NEAR_FETURE,
    }
    /**
     * Picks a string by day distance and celebration kind. The day count is taken between local
     * midnights, so 1 is tomorrow, above 1 is later, and 0 or a past date stays TODAY. Kinds other
     * than 12 and 13 give an empty string. The long form passes the day word and source, the short
     * form fewer arguments.
     */
    public static String getCelebrationHint(Context context, int eventState, long celebrationTime, String source, boolean useShortText) {

        final DateTime celebration = new DateTime(celebrationTime);

        CELEBRATION_TIMING timing = CELEBRATION_TIMING.TODAY;
        String timeText = context.getString(R.string.calendar_whatsnext_widget_time_frame_today);

        // Truncating both times to midnight makes any time tomorrow count as 1: an event tomorrow
        // at 00:30 and one at 23:00 both give 1.
        int diffDay = Days.daysBetween(DateTime.now().withMillisOfDay(0), celebration.withMillisOfDay(0)).getDays();

        if( diffDay == 1 ) {
            timing = CELEBRATION_TIMING.TOMORROW;
            timeText = context.getString(R.string.calendar_whatsnext_widget_time_frame_tomorrow);
        }
        else if( diffDay > 1 ) {
            timing = CELEBRATION_TIMING.NEAR_FETURE;
        }

        switch (timing) {

            case TODAY:
            case TOMORROW:

                if (useShortText == false) {
                    if (eventState == 13) {
                        return context.getString(2131165402, timeText, source);
                    }
                    else if (eventState == 12) {
                        return context.getString(2131165406, timeText, source);
                    }
                }
                else {
                    if (eventState == 13) {
                        return context.getString(2131165399);
                    }
                    else if (eventState == 12) {
                        return context.getString(2131165401, source);
                    }
                }

                return "";

            case NEAR_FETURE:

                if (useShortText == false) {
                    if (eventState == 13) {
                        return context.getString(2131165404, source);
                    }
                    else if (eventState == 12) {
                        return context.getString(2131165408, source);
                    }
                }
                else {
                    if (eventState == 13) {
                        return context.getString(2131165398);
                    }
                    else if (eventState == 12) {
                        return context.getString(2131165400, source);
                    }
                }

                return "";

            default:

                return "";
        }
    }

    /**
     * Same day classification as getCelebrationHint but only the long form; the default branch
     * covers the later-date case.
     */
    public static String getCelebrationHintContent(Context context, int eventState, long celebrationTime, String source, boolean useShortText) {
        final DateTime celebration = new DateTime(celebrationTime);

        CELEBRATION_TIMING timing = CELEBRATION_TIMING.TODAY;
        String timeText = context.getString(R.string.calendar_whatsnext_widget_time_frame_today);

        int diffDay = Days.daysBetween(DateTime.now().withMillisOfDay(0), celebration.withMillisOfDay(0)).getDays();

        if( diffDay == 1 ) {
            timing = CELEBRATION_TIMING.TOMORROW;
            timeText = context.getString(R.string.calendar_whatsnext_widget_time_frame_tomorrow);
        }
        else if( diffDay > 1 ) {
            timing = CELEBRATION_TIMING.NEAR_FETURE;
        }

        switch (timing) {

            case TODAY:
            case TOMORROW:
                if (eventState == 13) {
                    return context.getString(2131165403, timeText, source);
                }
                else if (eventState == 12) {
                    return context.getString(2131165407, timeText, source);
                }

                return "";


            default:
                if (eventState == 13) {
                    return context.getString(2131165405, source);
                }
                else if (eventState == 12) {
                    return context.getString(2131165409, source);
                }

                return "";

        }


    }

    /**
     * Maps the card type to its sub layout; any type not named here, which includes ordinary, uses
     * the grouped events time layout.
     */
    private int getSubLayoutResId(boolean isFirst) {
        return getCardType(isFirst) == CardType.EVENT_CANCELLED.ordinal() ? R.layout.card_event_cancelled :
                getCardType(isFirst) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal() ? R.layout.card_event_participant :
                        getCardType(isFirst) == CardType.ANNIVERSARY_CONCISE.ordinal() ? R.layout.card_anniversary :
                                getCardType(isFirst) == CardType.EVENT_EARLY.ordinal() ? R.layout.card_early_morning_meeting :
                                        getCardType(isFirst) == CardType.EVENT_COUNT_DOWN.ordinal() ? R.layout.countdown_card : R.layout.taipei_layout_group_events_time;
    }

    public long getEventStartTime() {
        return eventStartTime;
    }

    public void setEventStartTime(long eventStartTime) {
        this.eventStartTime = eventStartTime;
    }

    public long getEventEndTime() {
        return eventEndTime;
    }

    public void setEventEndTime(long eventEndTime) {
        this.eventEndTime = eventEndTime;
    }

    public boolean isAllDay() {
        return startDate != null;
    }

    /**
     * Creates the list for a field on first use, so mods of one field stay in insertion order.
     */
    public <T> void addMod(Mod<T> mod) {
        List<Mod<?>> mods = modifications.get(mod.field);
        if (mods == null) {
            mods = new ArrayList<Mod<?>>();
            modifications.put(mod.field, mods);
        }

        mods.add(mod);
    }

    public <T> List<Mod<T>> getMods(Mod.Field<T> field) {
        // Null for a field with no mods.
        return modifications.get(field);
    }

    /**
     * True only for a timed event whose start is on tomorrow's local date, at or after 01:00 and
     * before the cutting point in milliseconds of the day. With a cutting point of 25,200,000
     * (07:00), a start at 06:30 (23,400,000) qualifies, while 00:30 fails because its hour is 0.
     */
    private boolean isTomorrowEarlyEvent(long earlyEventCuttingPoint) {
        boolean earlyMorningEvent = false;

        if (!isAllDay()) {
            DateTime eventTime = new DateTime(getEventStartTime());
            final boolean isEventTomorrow = Days.daysBetween(DateTime.now().withMillisOfDay(0).plusDays(1), eventTime.withMillisOfDay(0)).getDays() == 0;
            final boolean isEarlyEvent = eventTime.getHourOfDay() >= 1 && eventTime.getMillisOfDay() < earlyEventCuttingPoint;

            earlyMorningEvent = isEventTomorrow && isEarlyEvent;
        }

        return earlyMorningEvent;
    }

    public boolean isOrganizedByMyself(Context context) {
        // A null or empty organizer, or one equal ignoring case to a fixed device label, counts as
        // self-organized.
        return organizer == null || organizer.isEmpty() || organizer.equalsIgnoreCase("ASUS Device");
    }

    /** Checks whether the contact behind the uri has data of the given MIME type (phone or email). **/
    public static boolean checkPhoneOrEmailById(Context context, String mimeType, String eventUri) {
        // Reports whether the contact behind the URI's last segment has a data row of the asked
        // MIME type.
        boolean isMatch = false;

        Uri uri = Uri.parse(eventUri);
        String contactIdOrEmail = uri.getLastPathSegment();

        // A last segment that is not all digits is taken as an email address: it matches the email
        // type, never the phone type, and any other type still goes to the query.
        if (!TextUtils.isDigitsOnly(contactIdOrEmail)) {
            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                return true;
            } else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                return false;
            }
        }

        // Reads the photo, phone and email data rows of the contact id; the loop checks every row
        // for the asked type.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, ContactsContract.Data.DATA15, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3}, ContactsContract.Data.CONTACT_ID + "=? AND (" + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')", new String[]{contactIdOrEmail}, null);
        if (cursor == null) {
            return isMatch;
        }

        try {
            while (cursor.moveToNext()) {
                final String mimetype = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                if (mimetype.equals(mimeType)) {
                    isMatch = true;
                }
            }
        } finally {
            cursor.close();
        }
        return isMatch;
    }

    /**
     * Views looked up once per inflated card and stored as the view tag, so rebinding a recycled
     * view skips the lookups.
     */
    static class ViewHolder extends CardHolder {
        ViewGroup layoutBody = null;
        TextView textTitle = null;
        TextView textHint = null;
        ListView listEvent = null;
        View separateLine = null;
        ImageButton actionButton = null;
        Button btnFunction = null;

        ViewStub customCard = null;
        EventCountDownView compundEventCountDown = null;
        TextView interval = null;
        TextView fullInterval = null;
    }

    /**
     * Adds the participant row and expand button used only by the late-with-participant layout.
     */
    private static class LateEventCardHolder extends ViewHolder {

        EventParticipantRow eventParticipant;

        ImageButton expandChildBtn;
    }
    /**
     * Title limit by card type: cancelled, anniversary and early give 0, late gives 1, all others
     * 99; callers turn on single-line mode when the result is 1.
     */
    private int getTitleMaxLine(){
        int maxLine = 0;
        if(getCardType(false) != CardType.EVENT_CANCELLED.ordinal()){
            if(getCardType(false) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()){
                maxLine = 1;
            }else if(getCardType(false) == CardType.ANNIVERSARY_CONCISE.ordinal()){
                maxLine = 0;
            }else if(getCardType(false) == CardType.EVENT_EARLY.ordinal()){
                maxLine = 0;
            }else{
                maxLine = 99;
            }
        }
        return maxLine;
    }
    private int getIntervalMaxLine(){
        int maxLine = 0;

        if(getCardType(false) != CardType.EVENT_CANCELLED.ordinal()){
            if(getCardType(false) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()){
                maxLine = 1;

            }else if(getCardType(false) == CardType.ANNIVERSARY_CONCISE.ordinal()){
                maxLine = 0;
            }else if(getCardType(false) == CardType.EVENT_EARLY.ordinal()){
                maxLine = 0;
            }else{
                maxLine = 99;
            }
        }
        return maxLine;
    }
    /**
     * Same pattern as the title limit, except that late cards get 99 lines for the hint.
     */
    private int getHintMaxLine(){
        int maxLine = 0;

        if(getCardType(false) != CardType.EVENT_CANCELLED.ordinal()){
            if(getCardType(false) == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()){
                maxLine = 99;
            }else if(getCardType(false) == CardType.ANNIVERSARY_CONCISE.ordinal()){
                maxLine = 0;
            }else if(getCardType(false) == CardType.EVENT_EARLY.ordinal()){
                maxLine = 0;
            }else{
                maxLine = 99;
            }
        }
        return maxLine;
    }

    /**
     * Passes the event URI to EventParser's delete-record flag.
     */
    @Override
    public void onDismissed(Context context) {

        /* tag the event uri in the delete-event list */

        EventParser.setDeleteEventRecordFlag(context, getEventUri());
    }

    @Override
    public RemoteViews renderAsWidgetCard(Context context, int position, boolean isFirst, boolean shouldRenderTimeline) {

        // The body comes from the card type; the time frame is then added with the inherited start
        // time and the caller's timeline flag.
        RemoteViews rv = renderWidgetCard(context);

        return addTimeFrameToRemoteView(context, rv, this.getStartTime(), shouldRenderTimeline);
    }

    /**
     * The type comes from getCardType(false), so the countdown type is never picked here, and any
     * type not listed leaves rv null. The anniversary branch overwrites this object's content
     * field.
     */
    private RemoteViews renderWidgetCard(Context context) {
        RemoteViews rv = null;

        // The ordinal indexes CardType.values(), so the ordinals from getCardType must follow the
        // enum order. Using false means the countdown type is never chosen here.
        CardType cardType = CardType.values()[getCardType(false)];
        switch (cardType) {
            case ANNIVERSARY_CONCISE: {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.widget_card_anniversary);

                // State 6 gives celebration kind 12 and any other state 13, the same mapping as
                // the in-app card.
                int celebrationType = state == 6 ? 12 : 13;
                // The content text is also stored on this object.
                content = getCelebrationHintContent(context, celebrationType, getEventStartTime(), getEventTitle(), false);
                rv.setTextViewText(R.id.content, content );
                String hintTitle = getCelebrationHint(context, celebrationType, getEventStartTime(), getEventTitle(), false);
                rv.setTextViewText(R.id.text_title, hintTitle);

                // Month/day with the English locale, whereas the in-app birthday card uses the
                // default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("M/d", Locale.ENGLISH);
                rv.setTextViewText(R.id.anniv_date_text, sdf.format(getEventStartTime()));

                Intent highlighDayInMonthViewIntent = new Intent(Intent.ACTION_VIEW);
                // Local day fields reinterpreted as UTC, as in the in-app card, so the month view
                // highlights the same date.
                DateTime celebrationTime = new DateTime(getEventStartTime()).withZoneRetainFields(DateTimeZone.UTC);
                Uri uri = Uri.parse("content://com.android.calendar/time/" + celebrationTime.getMillis());
                highlighDayInMonthViewIntent.setData(uri);
                highlighDayInMonthViewIntent.putExtra("VIEW", "MONTH");
                highlighDayInMonthViewIntent.putExtra("ISALLDAY", true);
                highlighDayInMonthViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                rv.setOnClickFillInIntent(2131755123, highlighDayInMonthViewIntent);

                break;
            }
            case EVENT_EARLY: {
                rv = new RemoteViews(context.getPackageName(),
                        R.layout.widget_card_early_morning_meeting);
                // An empty or null title falls back to the default card title.
                rv.setTextViewText(R.id.text_title,
                        title != null && !title.isEmpty() ? title : context.getString(R.string.whatsnext_widget_app_card_title));
                rv.setTextViewText(2131755132,
                        context.getString(R.string.morning_meeting_content));

                Intent intentAlarm = new Intent();
                intentAlarm.setClassName("com.teltario.deskclock", "com.teltario.deskclock.DeskClock");
                intentAlarm.putExtra("deskclock.select.tab", 1);
                intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                rv.setOnClickFillInIntent(2131755133, intentAlarm);

                break;
            }
            case EVENT_CANCELLED:
                // Cancelled widget cards use the same title fallback and add fixed emoji and label
                // strings.
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_card_event_cancelled);
                rv.setTextViewText(R.id.text_title, title != null && !title.isEmpty() ? title : context.getString(R.string.whatsnext_widget_app_card_title));
                rv.setTextViewText(R.id.emoji, context.getString(R.string.widget_emoji_20));
                rv.setTextViewText(2131755131, context.getString(R.string.widget_cancelled_item));
                break;
            // When there is no contact attendee or the strategy asks for an ordinary rendering,
            // this case has no break and falls through into EVENT_ORDINARY.
            case EVENT_LATE_WITH_PARTICIPANT:
                // without contact attendees, render it as an ordinary event
                if(!getContactAttendess().isEmpty() && !RenderingStrategy.getStrategy().renderAsOrdinaryEvent(this)) {
                    String firstContact = null;
                    try {
                        // The shown name comes from the number at the end of the first contact
                        // attendee; when that part is not numeric the first raw attendee string is
                        // shown instead.
                        String[] attendeesArray = getContactAttendess().get(0).split("/");
                        long attendee_id = Long.parseLong(attendeesArray[attendeesArray.length - 1]);
                        firstContact = ContactUtils.getName(context, attendee_id);
                    } catch (Exception e) {
                        firstContact = getAttendees().iterator().next();
                    }

                    rv = new RemoteViews(context.getPackageName(),
                            R.layout.widget_card_event_participant);
                    rv.setTextViewText(R.id.name, firstContact);
                    rv.setTextViewText(R.id.text_title, getEventTitle());
                    rv.setTextViewText(2131755125, String.format(context.getString(R.string.late_pickup_label), firstContact));
                    rv.setBitmap(R.id.contact_photo, "setImageBitmap", getFirstAttendeeBitmap(context, 0));
                    String firstContactUriOrEmailString = getContactAttendess().get(0);
                    // Defaults to email. A contact with phone data switches to a call on
                    // voice-capable devices, or otherwise to SMS on messaging-capable ones, where
                    // the action stays ACTION_SENDTO and only the URI scheme changes. The codes
                    // 1000 call, 1001 mail and 1002 SMS are used below only to choose the scheme.
                    int iconres = R.drawable.widget_card_mail_icon;
                    int action = 1001;
                    String action_str = Intent.ACTION_SENDTO;
                    if (checkPhoneOrEmailById(context, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, getContactAttendess().get(0))) {
                        if (SKUFinder.isVoiceCapable(context)) {
                            iconres = R.drawable.widget_card_phone_icon;
                            action = 1000;
                            action_str = Intent.ACTION_CALL;
                        }
                        else if (SKUFinder.isMessagingCapable(context)) {
                            iconres = R.drawable.widget_card_sms_icon;
                            action = 1002;
                        }

                    }
                    rv.setImageViewResource(R.id.method, iconres);

                    // The contact id comes from the URI when it is a contacts URI, otherwise from
                    // the first contact matching it as an email; -1 means none was found.
                    Long attendeeId = -1L;

                    if (firstContactUriOrEmailString.startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                        Uri uri = Uri.parse(firstContactUriOrEmailString);
                        attendeeId = Long.parseLong(uri.getLastPathSegment());
                    } else {
                        List<Long> contactIds = ContactUtils.getContactForEmail(context, firstContactUriOrEmailString);
                        if (!contactIds.isEmpty()) {
                            attendeeId = contactIds.get(0);
                        }
                    }

                    String curretPhoneNumber;
                    Uri callCmd;
                    // Mail uses the contact's first email, or the raw string when no contact was
                    // found; call and SMS use the contact's first phone number.
                    if(action == 1001) {
                        if (attendeeId != -1) {
                            curretPhoneNumber = ContactUtils.getFirstEmailAddress(context, attendeeId);
                        } else {
                            curretPhoneNumber = firstContactUriOrEmailString;
                        }
                        callCmd = Uri.parse("mailto:" + curretPhoneNumber);
                    } else {
                        curretPhoneNumber = ContactUtils.getFirstPhoneNumber(context, attendeeId);
                        if(Intent.ACTION_CALL.equals(action_str)){
                            callCmd = Uri.parse("tel:" + curretPhoneNumber);
                        }else {
                            callCmd = Uri.parse("smsto:" + curretPhoneNumber);
                        }
                    }
                    // Both click intents are set only when an address was found; otherwise neither
                    // icon gets a fill-in intent.
                    if(!TextUtils.isEmpty(curretPhoneNumber)) {

                        Intent callIntent = new Intent();
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        callIntent.setAction(action_str);
                        callIntent.setData(callCmd);

                        rv.setOnClickFillInIntent(R.id.method, callIntent);

                        Intent quickCon;
                        // A known contact opens its quick-contact card; an unknown one opens
                        // show-or-create with the same mailto, tel or smsto URI.
                        if(attendeeId != -1) {
                            quickCon = new Intent("com.android.contacts.action.QUICK_CONTACT").addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, attendeeId.toString());
                            quickCon.setData(contactUri);
                            quickCon.putExtra("mode", 1);
                            quickCon.putExtra("extra_exclude_mimes", (String[]) null);
                        } else {
                            quickCon = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT);
                            quickCon.setData(callCmd);
                        }
                        rv.setOnClickFillInIntent(R.id.contact_photo, quickCon);
                    }

                    break;
                }
            case EVENT_ORDINARY:

                // Picks the single- or double-line layout from the measurement, then sets the
                // shrunk font size from a second measurement with the same inputs.
                SetTimeFontSize result = getEventDurationFontSize(context, context.getResources().getInteger(R.integer.whatsnext_widget_date_font_size),
                        getEventStartTime(), getEventEndTime());
                boolean singleLine = result.singleLine;
                if (singleLine) {
                    rv = new RemoteViews(context.getPackageName(),
                            R.layout.widget_card_event_single_line);
                } else { //double line
                    rv = new RemoteViews(context.getPackageName(),
                            R.layout.widget_card_event_double_line);
                }

                rv.setTextViewTextSize(R.id.duration_time, TypedValue.COMPLEX_UNIT_DIP, getEventDurationFontSize(context, context.getResources().getInteger(R.integer.whatsnext_widget_date_font_size),
                        getEventStartTime(), getEventEndTime()).fontSize);

                rv.setTextViewText(R.id.text_title, title);
                break;
            default:
                break;
        }

        /* common settings applied on every card */
        if (rv != null) {
            // An empty location hides the hint row; otherwise it shows the location.
            if(getLocation().isEmpty()) {
                rv.setViewVisibility(R.id.hint, View.GONE);
            } else {
                rv.setTextViewText(R.id.hint, getLocation());
                rv.setViewVisibility(R.id.hint, View.VISIBLE);
            }

            if(ImageUtils.checkDoubleCellHeightMode(context)&& !TimeFormatUtil.isSingleLineTime(this.getStartTime(),this.getEndTime())
                    && (!this.isAllDay() || TimeFormatUtil.isCrossYear(this.getStartTime(),this.getEndTime()))){
                rv.setTextViewText(R.id.duration_time, getEventDurationFontSize(context, context.getResources().getInteger(R.integer.whatsnext_widget_date_font_size),
                        getEventStartTime(), getEventEndTime()).dateString);

            } else {
                rv.setTextViewText(R.id.duration_time, getEventDurationFontSize(context, context.getResources().getInteger(R.integer.whatsnext_widget_date_font_size),
                        getEventStartTime(), getEventEndTime()).dateString);
            }
        }



        return addTimeFrameToRemoteView(context, rv, this.getStartTime(), true);
    }

    /**
     * Result of one measurement: the size after shrinking, whether the range stays on one line,
     * and the text to show, with line breaks when split.
     */
    static class SetTimeFontSize {
        public int fontSize;
        public boolean singleLine;
        public String dateString;
    }

    /**
     * Measures the formatted range against the widget width. It first decides whether the range
     * spans several days, splits multi-day text at a range separator into two lines, and picks the
     * longer half for measuring. It then lowers the font size one step at a time until the text
     * fits or the minimum is reached.
     */
    private SetTimeFontSize getEventDurationFontSize(Context context, int dbFontSize, long eventStartTime, long eventEndTime) {
        final String dateString = getDateRangeString(context, false, true);

        SetTimeFontSize result = new SetTimeFontSize();

        TextView tv = new TextView(context);

        Rect bounds = new Rect();
        Paint textPaint = tv.getPaint();
        String date_str = dateString;

        DateTime startTime = new DateTime(eventStartTime);
        DateTime endTime = new DateTime(eventEndTime);
        String[] split_str;


        // For getting widget width.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WhatsNextWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // Width for the duration text, taken from WhatsNextWidgetProvider across all instances of
        // this widget.
        int width = WhatsNextWidgetProvider.getEventDurationWidth(context, appWidgetIds);

        textPaint.setTextSize(dbFontSize);

        // Not multiple days when start and end share a local date, or when the end is exactly the
        // next local midnight: 22:00 to the following 00:00 gives a day difference of 1 with end
        // equal to start midnight plus one day, so it counts as one day.
        boolean isMutipleDays = Days.daysBetween(startTime.withMillisOfDay(0),
                endTime.withMillisOfDay(0)).getDays() == 0 || (Days.daysBetween(startTime.withMillisOfDay(0),
                endTime.withMillisOfDay(0)).getDays() == 1
                && endTime.isEqual(startTime.withMillisOfDay(0).plusDays(1))) ? false : true;

        if (!isMutipleDays) {
            result.dateString = dateString;

            result.singleLine = true;
        } else if (isAllDay() && startTime.getMonthOfYear() == endTime.getMonthOfYear() &&
                startTime.getYearOfCentury() == endTime.getYearOfCentury()) {

            // All-day ranges within one month of the same year stay on one line.
            result.dateString = dateString;
            result.singleLine = true;
        } else if (dateString.indexOf(" 至 ") != -1 || dateString.indexOf(" - ") != -1 ||
                dateString.indexOf(" ~ ") != -1 || dateString.indexOf(" ～ ") != -1 ||
                dateString.indexOf(" ─ ") != -1 || dateString.indexOf(" － ") != -1 ||
                dateString.indexOf(" – ") != -1) {
            // Separators with spaces around them are tried before the bare forms, so a spaced dash
            // splits as one separator and the spaces do not end up in the parts.
            split_str = dateString.split(" 至 | - | ~ | ～ | ─ | － | – ");

            /* show start and end time in two lines */
            result.dateString = dateString.replaceAll("( 至 | - | ~ | ～ | ─ | － | – )", "$1\n");

            // Four parts means both ends carry a date and a time; they are rejoined as two lines,
            // and the longer pair sets the width to measure.
            if (split_str.length == 4) {
                result.dateString = split_str[0] + " - " + split_str[1]
                        + " -\n" + split_str[2] + " - " + split_str[3];
                date_str = (split_str[0].length() + split_str[1].length()) > (split_str[2]
                        .length() + split_str[3].length()) ? split_str[0] + " - "
                        + split_str[1] : split_str[2] + " - " + split_str[3];
            } else {
                // With two parts, the first part plus 3 characters for the separator is compared
                // with the second, and the longer string is measured.
                date_str = (split_str[0].length() + 3) > (split_str[1].length()) ? split_str[0]
                        + " 至 " : split_str[1];
            }
            result.singleLine = false;

        } else if(dateString.indexOf("至") != -1 || dateString.indexOf("-") != -1 ||
                dateString.indexOf("~") != -1 || dateString.indexOf("～") != -1 ||
                dateString.indexOf("─") != -1 || dateString.indexOf("－") != -1 ||
                dateString.indexOf("–") != -1){
            split_str = dateString.split("至|-|~|～|─|－|–");

            /* show start and end time in two lines */
            result.dateString = dateString.replaceAll("(至|-|~|～|─|－|–)", "$1\n");

            // The bare-separator case counts 1 character for the separator in the same comparison.
            date_str = (split_str[0].length() + 1) > (split_str[1].length()) ? split_str[0]
                    + "至" : split_str[1];

            result.singleLine = false;

        } else {
            result.dateString = dateString;

            result.singleLine = true;
        }

        // Read again on each call, so the minimum always follows the resource.
        MINIMUM_DP = context.getResources().getInteger(R.integer.whatsnext_widget_date_min_font_size);

        if (width <= 0) {
            Logger.e(this, "Widget width = " + width );
        }

        // Each loop step lowers the size by 1 and measures again; from 14 with a minimum of 8
        // there are at most 6 steps. A width of 0 or less keeps the loop running down to the
        // minimum for any non-empty text.
        textPaint.getTextBounds(date_str, 0, date_str.length(), bounds);
        while (bounds.width() > width && dbFontSize > MINIMUM_DP) {
            dbFontSize--;

            textPaint.setTextSize(dbFontSize);
            textPaint.getTextBounds(date_str, 0, date_str.length(), bounds);

            Logger.i(this, "text width for dp " + dbFontSize + " = " + bounds.width() + "; target = " + width );
        }

        result.fontSize = dbFontSize;
        return result;
    }

    @Override
    public int getRequiredDisplayUnitCountInWidget(boolean isFocused, Context context) {

        // Base of 2 units. Anniversary adds nothing; cancelled, late and early add 1 when focused;
        // other types add 1 only when focused and the range needs two lines.
        int size = 2;

        int cardType = this.getCardType(false);
        if (cardType == CardType.ANNIVERSARY_CONCISE.ordinal()) {
            size += 0;
        } else if (cardType == CardType.EVENT_CANCELLED.ordinal()
                || cardType == CardType.EVENT_LATE_WITH_PARTICIPANT.ordinal()
                || cardType == CardType.EVENT_EARLY.ordinal()) {
            size += isFocused ? 1 : 0;

        } else {
            SetTimeFontSize result = getEventDurationFontSize(context, context.getResources().getInteger(R.integer.whatsnext_widget_date_font_size),
                    getEventStartTime(), getEventEndTime());
            boolean singleLine = result.singleLine;
            size += isFocused && !singleLine ? 1 : 0;
        }

        return size;
    }

}
