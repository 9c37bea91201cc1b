/*
 * Holds one calendar event: ids, text, start and end as epoch milliseconds, time zone strings,
 * flags, a location and a list of invitees. Times become Joda DateTime values on read through
 * toLocalTime, which keeps all-day events in UTC and moves the others into the device's default
 * zone; getBasicDate formats that start as a date. Visibility per calendar lives in
 * SharedPreferences, outside the object, under one key per calendar id. Invitees are packed into
 * bytes with ByteSerializer and unpacked in the same field order, and equality uses only id,
 * title, start and end.
 */
package tm.kono.assistant.model.entry;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import tm.kono.assistant.util.ByteDeserializer;
import tm.kono.assistant.util.ByteSerializer;

public class EventDataEntry implements Serializable, Cloneable {

	/**
	 * Pinned so Java serialization uses this id rather than one computed from the class's fields
	 * and methods.
	 */
	private static final long serialVersionUID = -8766719409125767242L;
	private String	dataType				= "";
	/**
	 * _id and title feed equals and hashCode, which call methods on them, so both must stay
	 * non-null; setId and setTitle store whatever they are given.
	 */
	private String	_id						= "";
	private String	googleEventId			= "";
	private String	googleCalendarId		= "";
	private String	title					= "";
	private String	memo					= "";
	/**
	 * Epoch milliseconds; toLocalTime reads them as a UTC instant, while equals and hashCode
	 * compare the raw numbers.
	 */
	private long 	startDateTime			= 0;
	private long 	endDateTime				= 0;
	private String	startTimeZone			= "";
	private String	endTimeZone				= "";
	/**
	 * Starts at -1; it is read and written through getInvitationId and setInvitationId, whose
	 * names drop the prefix.
	 */
	private int		konoInvitationId		= -1;
	private String	eventTimeZone			= "";
	private boolean	allDay					= false;
	private LocationEntry locationEntry 	= new LocationEntry();
	private ArrayList<InviteeEntry> inviteeEntries 	= new ArrayList<InviteeEntry>();
	private boolean	hasInviteeData			= false;
	private String	category				= "";
	private String	whatCode				= "";
	private String	who						= "";
	private boolean	reminderFlag			= false;
	private boolean	confirmFlag				= true;
	private boolean isChecked				= false;
	private boolean	inviteeFlag				= true;
	private boolean	answerFlag				= false;
	private String	answer					= "";
	private String	answerDtm				= "";
	private String	inviterEmail			= "";
	private String	inviterName				= "";
	private String	calendarDisplayName		= "";
	private boolean isReadOnlyCalendarEvent	= false;
	private String  rrule					= "";
	private String	regDtm					= "";
	private String	recurrence				= "";
	private String	recurrenceGoogleEventId	= "";
	private long 	originalStartDtm		= 0;
	private String	originalStartTz			= "";
	private boolean originalAllDay			= false;
	private boolean deleted					= false;
	private String	reminder				= "";
	private boolean locked					= false;
	private int calendarColor				= -1;
	
	/**
	 * These are compile-time constant fields, so they can be read as
	 * EventDataEntry.EventDataType.KONO without creating an instance of this inner class.
	 */
	public class EventDataType {
		
		public final static String DUMMY = "DUMMY";
		public final static String DEVICE = "DEVICE";
		public final static String GOOGLE = "GOOGLE";
		public final static String KONO = "KONO";
	
	}
	
	/**
	 * Writes under CalendarVisibleState_ plus the id, the same key getCalendarVisible reads.
	 * commit() writes to storage synchronously before returning. A null id is concatenated as the
	 * text null, and getCalendarVisible never reads that key because it returns false for null
	 * first.
	 */
	public static void setCalendarVisible( String googleCalendarId, SharedPreferences pref, boolean isVisible ) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "CalendarVisibleState_" + googleCalendarId, isVisible );
		editor.commit();
	}

	public static boolean getCalendarVisible( String googleCalendarId, SharedPreferences pref ) {
		boolean ret = true;	// off only when specified false explicitly
		
		// A null or empty id yields false without touching preferences. Because contains() is
		// checked first, a missing key is settled by the final else branch, not by the default
		// passed to getBoolean.
		if( googleCalendarId == null || googleCalendarId.isEmpty() )
			ret = false;
		else if( pref.contains( "CalendarVisibleState_" + googleCalendarId ) )
			ret = pref.getBoolean( "CalendarVisibleState_" + googleCalendarId, true );
		else
			ret = true;
		
		return ret;
	}
	
	/**
	 * Differs from the static getCalendarVisible when the id is empty: this returns true for an
	 * event with no calendar id, while the static form returns false. A null field gives false.
	 */
	@Deprecated
	public boolean isCalendarVisible( SharedPreferences pref ) {
		if( this.googleCalendarId == null ) {
			return false;
		} else {
			String googleCalendarId = this.googleCalendarId;
			if( "".equals( googleCalendarId ) )
				return true;
			else {
				return getCalendarVisible( googleCalendarId, pref );
			}
		}
	}

	public String getReminder() {
		return this.reminder;
	}

	/**
	 * Stores null as given, as several setters here do, while others such as setMemo skip null, so
	 * not every String getter is guaranteed non-null.
	 */
	public void setReminder( String reminder ) {
		this.reminder = reminder;
	}

	public boolean isLocked() {
		return this.locked;
	}

	public void setLocked( boolean locked ) {
		this.locked = locked;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public void setDeleted( boolean deleted ) {
		this.deleted = deleted;
	}

	public String getAnswer() {
		return this.answer;
	}

	public void setAnswer( String answer ) {
		this.answer = answer;
	}
	
	public String getRecurrence() {
		return this.recurrence;
	}

	public void setRecurrence( String recurrence ) {
		this.recurrence = recurrence;
	}
	
	public String getRecurrenceGoogleEventId() {
		return this.recurrenceGoogleEventId;
	}

	public void setRecurrenceGoogleEventId( String recurrenceGoogleEventId ) {
		this.recurrenceGoogleEventId = recurrenceGoogleEventId;
	}

	public long getOriginalStartDtm() {
		return this.originalStartDtm;
	}

	public void setOriginalStartDtm( long originalStartDtm ) {
		this.originalStartDtm = originalStartDtm;
	}
	
	public String getOriginalStartTz() {
		return this.originalStartTz;
	}

	public void setOriginalStartTz( String originalStartTz ) {
		this.originalStartTz = originalStartTz;
	}
	
	public boolean isOriginalAllDay() {
		return this.originalAllDay;
	}

	public void setOriginalAllDay( boolean originalAllDay ) {
		this.originalAllDay = originalAllDay;
	}

	public String getEndTimeZone() {
		return this.endTimeZone;
	}


	public void setEndTimeZone( String endTimeZone ) {
		this.endTimeZone = endTimeZone;
	}


	public String getStartTimeZone() {
		return this.startTimeZone;
	}


	public void setStartTimeZone( String startTimeZone ) {
		this.startTimeZone = startTimeZone;
	}

	public String getRegDtm() {
		return this.regDtm;
	}

	public void setRegDtm( String regDtm ) {
		this.regDtm = regDtm;
	}
	
	public String getRrule() {
		return this.rrule;
	}

	public void setRrule( String rrule ) {
		if( rrule != null )
			this.rrule = rrule;
	}


	public String getId() {
		return this._id;
	}


	public void setId( String _id ) {
		this._id = _id;
	}


	public boolean isReadOnlyCalendarEvent() {
		return this.isReadOnlyCalendarEvent;
	}


	public void setIsReadOnlyCalendarEvent( boolean isReadOnlyCalendarEvent ) {
		this.isReadOnlyCalendarEvent = isReadOnlyCalendarEvent;
	}


	public boolean isHasInviteeData() {
		return this.hasInviteeData;
	}
	
	
	public void setHasInviteeData( boolean hasInviteeData ) {
		this.hasInviteeData = hasInviteeData;
	}


	public String getCalendarDisplayName() {
		return this.calendarDisplayName;
	}


	public void setCalendarDisplayName( String calendarDisplayName ) {
		if( calendarDisplayName != null )
			this.calendarDisplayName = calendarDisplayName;
	}


	public String getMemo() {
		return this.memo;
	}


	public void setMemo( String memo ) {
		if( memo != null )
			this.memo = memo;
	}


	public String getInviterEmail() {
		return inviterEmail;
	}

	public void setInviterEmail( String inviterEmail ) {
		if( inviterEmail != null )
			this.inviterEmail = inviterEmail;
	}


	public String getInviterName() {
		return inviterName;
	}


	public void setInviterName( String inviterName ) {
		if( inviterName != null )
			this.inviterName = inviterName;
	}


	public boolean isInviteeFlag() {
		return inviteeFlag;
	}


	public void setInviteeFlag( boolean inviteeFlag ) {
		this.inviteeFlag = inviteeFlag;
	}


	public boolean isAnswerFlag() {
		return answerFlag;
	}


	public void setAnswerFlag( boolean answerFlag ) {
		this.answerFlag = answerFlag;
	}


	public String getAnswerDtm() {
		return answerDtm;
	}


	public void setAnswerDtm( String answerDtm ) {
		if( answerDtm != null )
			this.answerDtm = answerDtm;
	}


	public String getGoogleCalendarId() {
		return this.googleCalendarId;
	}


	public void setGoogleCalendarId( String googleCalendarId ) {
		if( googleCalendarId != null )
			this.googleCalendarId = googleCalendarId;
	}
	

	public String getWho() {
		return who;
	}


	public void setWho( String who ) {
		this.who = who;
	}


	public String getWhatCode() {
		return whatCode;
	}


	public void setWhatCode( String whatCode ) {
		if( whatCode != null )
			this.whatCode = whatCode;
	}


	/**
	 * getWhat and setWhat read and write the title field, the same one behind getTitle and
	 * setTitle, but only setWhat ignores null.
	 */
	public String getWhat() {
		return this.title;
	}


	public void setWhat( String what ) {
		if( what != null )
			title = what;
	}


	public boolean isReminderFlag() {
		return reminderFlag;
	}


	public void setReminderFlag( boolean reminderFlag ) {
		this.reminderFlag = reminderFlag;
	}


	public boolean isConfirmFlag() {
		return confirmFlag;
	}


	public void setConfirmFlag( boolean confirmFlag ) {
		this.confirmFlag = confirmFlag;
	}


	public String getCategory() {
		return category;
	}


	public void setCategory( String category ) {
		if( category != null )
			this.category = category;
	}


	public LocationEntry getLocationEntry() {
		return locationEntry;
	}


	public void setLocationEntry( LocationEntry locationEntry ) {
		if( locationEntry != null )
			this.locationEntry = locationEntry;
	}	


	public int getInvitationId() {
		return konoInvitationId;
	}


	public void setInvitationId( int invitationId ) {
		this.konoInvitationId = invitationId;
	}


	public int getCalendarColor() {
		return calendarColor;
	}


	public void setCalendarColor( int calendarColor ) {
		this.calendarColor = calendarColor;
	}


	public ArrayList<InviteeEntry> getInviteeEntries() {
		return inviteeEntries;
	}

	@Deprecated
	public void setInviteeEntries( ArrayList<InviteeEntry> inviteeEntries ) {
		if( inviteeEntries != null )
			this.inviteeEntries = inviteeEntries;
	}
	
	/**
	 * Recreates the list if it is null, then appends without checking for duplicates or null
	 * entries.
	 */
	public void addInviteeEntry( InviteeEntry ie ) {
		if( this.inviteeEntries == null ) {
			this.inviteeEntries = new ArrayList<InviteeEntry>();
		}
		this.inviteeEntries.add(ie);
	}
	
	/**
	 * @return the Basic-Date String(YYYYMMDD) from startdate.
	 */
    public String getBasicDate() {
		// basicDate prints yyyyMMdd in the DateTime's own zone. An all-day event starting at 0 ms
		// gives 19700101, while a timed event at the same instant on a UTC-5 device gives
		// 19691231.
		DateTimeFormatter format = ISODateTimeFormat.basicDate();
		return format.print(getLocalStartDtm());
    }
    
    /**
     * millis is epoch milliseconds taken in UTC. All-day events stay in UTC so their date does not
     * move with the device offset. Example: midnight UTC, shown as a timed event at UTC-5, becomes
     * 19:00 on the previous day.
     */
    private DateTime toLocalTime( long millis ) {
    		DateTime dt = new DateTime( millis, DateTimeZone.UTC);
	    if( !this.isAllDay() ) {
			// The zone comes from TimeZone.getDefault() on every call, so a change of device zone
			// shows on the next read while the stored millis stay the same.
			dt = dt.withZone( DateTimeZone.forID( TimeZone.getDefault().getID() ) );
		}
		return dt;
    }

	public DateTime getLocalStartDtm() {
		return toLocalTime( this.startDateTime );
	}	

	public DateTime getLocalEndDtm() {
		return toLocalTime( this.endDateTime );
    }
    
	public boolean isChecked() {
		return this.isChecked;
	}

	public void setChecked( boolean isChecked ) {
		this.isChecked = isChecked;
	}

	public boolean isAllDay() {
		return this.allDay;
	}

	public void setAllDay( boolean allDay ) {
		this.allDay = allDay;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle( String title ) {
		this.title = title;
	}

	public long getStartDtm() {
		return this.startDateTime;
	}

	public void setStartDtm( long dtstart ) {
		this.startDateTime = dtstart;
	}

	public long getEndDtm() {
		return this.endDateTime;
	}

	public void setEndDtm( long dtend ) {
		this.endDateTime = dtend;
	}

	public String getEventTimeZone() {
		return this.eventTimeZone;
	}

	public void setEventTimeZone( String eventTimeZone ) {
		if( eventTimeZone != null ) {
			this.eventTimeZone = eventTimeZone;
		}
	}

	public String getGoogleEventId() {
		return this.googleEventId;
	}

	public void setGoogleEventId( String googleEventId ) {
		if( googleEventId != null )
			this.googleEventId = googleEventId;
	}
	
	public String getDataType() {
		return this.dataType;
	}
	
	public void setDataType( String dataType ) {
		this.dataType = dataType;
	}
	
	/**
	 * Two entries match when id, title, start and end are equal. Memo, location, invitees and
	 * flags are ignored, so a copy with new notes still equals its source.
	 */
	@Override
	public boolean equals( Object o ) {
		boolean isEqual = false;
		if( o != null && o instanceof EventDataEntry ) {
			EventDataEntry oo = ((EventDataEntry)o);
			if(		this._id.equals( oo.getId() )
					&& this.title.equals( oo.getTitle() )
					&& this.startDateTime == oo.getStartDtm()
					&& this.endDateTime == oo.getEndDtm() ) {
				isEqual = true;
			}else{
				isEqual = false;
			}
		}
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// XORs the same four fields equals compares, so equal entries get equal hashes. Each (int)
		// cast keeps only the low 32 bits of a millis value, so times exactly 2^32 ms apart hash
		// alike.
		return this._id.hashCode() ^ this.title.hashCode() ^ (int)this.startDateTime ^ (int)this.endDateTime;
	}
	
	/**
	 * Packs each invitee as four strings in the order toId, name, toType, answer.
	 * setInviteeEntriesFromByteArray reads them back by those indices, so the two methods must
	 * change together. Email, phone and the other invitee fields are not written, and an empty
	 * list gives an outer array of length zero.
	 */
	public byte[] getInviteeEntriesAsByteArray() {
		String[][] all = new String[ this.inviteeEntries.size() ][];
		for( int i = 0; i < this.inviteeEntries.size(); i++ ) {
			InviteeEntry entry = this.inviteeEntries.get( i );
			all[i] = new String[] {
					entry.getToId(),
					entry.getName(),
					entry.getToType(),
					entry.getAnswer()
			};
		}
		ByteSerializer bs = new ByteSerializer();
		bs.putArrayOfStringArray(all);
		return bs.toByteArray();
	}
	
	/**
	 * Appends to the current list without clearing it, so decoding twice, or into an entry that
	 * already has invitees, repeats them. Each inner array must hold at least four items, or
	 * indexing throws.
	 */
	public void setInviteeEntriesFromByteArray( byte[] src ) {
		ByteDeserializer bd = new ByteDeserializer( src );
		String[][] asa = bd.getArrayOfStringArray();
		for( String[] sa:asa ) {
			InviteeEntry entry = new InviteeEntry();
			entry.setToId( sa[0] );
			entry.setName( sa[1] );
			entry.setToType( sa[2] );
			entry.setAnswer( sa[3] );
			// Email and phone are not in the bytes, so they are rebuilt from toId: types K and E
			// fill email, P fills phone, and any other type leaves both empty. setToType ignores
			// null, so a null type in the bytes reaches this check as the empty string.
			if( entry.getToType().equals("K") ||
				entry.getToType().equals("E") ) {
				entry.setEmail( entry.getToId() );
			}else if( entry.getToType().equals("P")) {
				entry.setPhoneNumber( entry.getToId() );
			}
			this.inviteeEntries.add( entry );
		}
	}

	/** A copy of the fields, for a screen that changes them for its own display. */
	public EventDataEntry copy() {
		// Object.clone makes a shallow copy, so the copy shares locationEntry and the
		// inviteeEntries list with the original, and adding an invitee through either shows in
		// both. Primitive and String fields can be reassigned independently.
		try {
			return (EventDataEntry) super.clone();
		} catch (CloneNotSupportedException e) {
			// This is not expected to run because the class implements Cloneable; the checked
			// exception becomes an error so copy() need not declare it.
			throw new AssertionError(e);
		}
	}
}
