/*
 * Carries one device calendar's id, display and account names, linked calendar id, color,
 * visibility and read-only state as a Serializable bean. String setters skip null, so those fields
 * stay non-null; the id starts at -1 and visible starts true until set.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

public class DeviceCalendarDataEntry implements Serializable {
	
	/**
	 * Pinned so Java serialization uses this id rather than one computed from the class's fields
	 * and methods.
	 */
	private static final long serialVersionUID = -1193823881746835227L;
	
	private int		deviceCalendarId	= -1;
	private String	displayName			= "";
	private String	accountName			= "";
	private String	googleCalendarId	= "";
	private boolean	visible				= true;
	private int		calendarColor		= 0;
	private boolean isReadOnly			= false;

	public boolean isReadOnly() {
		return isReadOnly;
	}

	/**
	 * Named setIsReadOnly while the getter is isReadOnly, so JavaBeans introspection, which
	 * expects setReadOnly, does not pair them as one property.
	 */
	public void setIsReadOnly(boolean isReadOnly) {
		this.isReadOnly = isReadOnly;
	}

	public int getCalendarColor() {
		return this.calendarColor;
	}

	public void setCalendarColor( int calendarColor ){
		this.calendarColor = calendarColor;
	}
	
	public int getDeviceCalendarId() {
		return this.deviceCalendarId;
	}


	public void setDeviceCalendarId( int deviceCalendarId ) {
		this.deviceCalendarId = deviceCalendarId;
	}


	public String getDisplayName() {
		return this.displayName;
	}


	public void setDisplayName( String displayName ) {
		if( displayName != null )
			this.displayName = displayName;
	}


	public String getAccountName() {
		return this.accountName;
	}


	public void setAccountName( String accountName ) {
		if( accountName != null )
			this.accountName = accountName;
	}


	public String getGoogleCalendarId() {
		return this.googleCalendarId;
	}


	public void setGoogleCalendarId( String googleCalendarId ) {
		if( googleCalendarId != null )
			this.googleCalendarId = googleCalendarId;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public void setVisible( boolean visible ) {
		this.visible = visible;
	}


}
