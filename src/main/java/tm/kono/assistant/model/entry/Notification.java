/*
 * Holds one notification: the user it belongs to, a sequence number, level, handler and message,
 * links to an event, a calendar and an invitation, its read state and a location. Most String
 * setters skip null, but setCalId and setEventId store null, and setLocationEntry can replace the
 * default location with null, so those getters may return null.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

public class Notification implements Serializable{

	private static final long serialVersionUID = 6854681401230134463L;
	private boolean readFlag = false;
	private int userId = -1;
	/**
	 * userId, seq and invitatinoId all start at -1 until a setter gives them a value.
	 */
	private int seq = -1;
	private String level = "";
	private String eventId = "";
	private String calId = "";
	private String handler = "";
	private String regDateTime = "";
	
	private int		invitatinoId	= -1;
	private String 	message			= "";
	/**
	 * Both flags start false, and nothing in this class derives them from eventId or invitatinoId,
	 * so callers must set them explicitly.
	 */
	private boolean isExistEvent		= false;
	private boolean isExistInvitation	= false;
	/**
	 * Each instance gets its own empty location, so it can be read without a null check unless
	 * setLocationEntry is later given null.
	 */
	private LocationEntry locationEntry = new LocationEntry();
	
	public String getCalId() {
		return this.calId;
	}

	public void setCalId( String calId ) {
		this.calId = calId;
	}

	public LocationEntry getLocationEntry() {
		return this.locationEntry;
	}

	public void setLocationEntry( LocationEntry locationEntry ) {
		this.locationEntry = locationEntry;
	}


	public boolean isExistInvitation() {
		return this.isExistInvitation;
	}
	

	public void setExistInvitation( boolean isExistInvitation ) {
		this.isExistInvitation = isExistInvitation;
	}

	public boolean isExistEvent() {
		return this.isExistEvent;
	}
	

	public void setExistEvent( boolean isExistEvent ) {
		this.isExistEvent = isExistEvent;
	}


	public boolean isReadFlag() {
		return this.readFlag;
	}

	public void setReadFlag( boolean readFlag ) {
		this.readFlag = readFlag;
	}


	public int getUserId() {
		return this.userId;
	}


	public void setUserId( int userId ) {
		this.userId = userId;
	}


	public int getSeq() {
		return this.seq;
	}


	public void setSeq( int seq ) {
		this.seq = seq;
	}


	public String getLevel() {
		return this.level;
	}


	public void setLevel( String level ) {
		if( level != null )
			this.level = level;
	}


	public String getEventId() {
		return this.eventId;
	}


	public void setEventId( String eventId ) {
		this.eventId = eventId;
	}


	public String getHandler() {
		return this.handler;
	}


	public void setHandler( String handler ) {
		if( handler != null )
			this.handler = handler;
	}


	public String getRegDateTime() {
		return this.regDateTime;
	}


	public void setRegDateTime( String regDateTime ) {
		if( regDateTime != null )
			this.regDateTime = regDateTime;
	}
	

	public int getInvitatinoId() {
		return this.invitatinoId;
	}
	

	/**
	 * Stores any int without checking it; -1 remains when none was set.
	 */
	public void setInvitatinoId( int invitatinoId ) {
		this.invitatinoId = invitatinoId;
	}
	

	public String getMessage() {
		return this.message;
	}
	

	public void setMessage( String message ) {
		if( message != null )
			this.message = message;
	}
	
}
