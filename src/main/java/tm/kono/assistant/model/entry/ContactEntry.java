/*
 * Holds one contact's details as a mutable bean whose strings start empty and whose lists start
 * empty, so a new entry can be read without null checks. Each String and list setter ignores null
 * and keeps the previous value, so those getters never return null; the int fields take any value
 * unchecked.
 */
package tm.kono.assistant.model.entry;

import java.util.ArrayList;

public class ContactEntry {
	
	/**
	 * Starts at -1 until a caller sets it; setDataType stores any int without checking it.
	 */
	private int		dataType		= -1;
	private String	id				= "";
	private String	updated			= "";
	private String	givenName		= "";
	private String	familyName		= "";
	private String	imageLink		= "";
	/**
	 * The getter returns this list itself, not a copy, so adding to the returned list changes the
	 * entry. setEmailAddress keeps the caller's list by reference, and phoneNumberText works the
	 * same way.
	 */
	private ArrayList<String> emailAddress = new ArrayList<String>();
	private ArrayList<String> phoneNumberText = new ArrayList<String>();
	private String	organizationName	= "";
	/**
	 * Starts at zero; setHitCount stores any int, including negative ones.
	 */
	private int		hitCount		= 0;
	private String	name			= "";
	
	public String getName(){
		return this.name;
	}

	public void setName( String name ){
		if( name != null ) this.name = name;
	}

	public int getHitCount() {
		return this.hitCount;
	}

	public void setHitCount( int hitCount ) {
		this.hitCount = hitCount;
	}

	public int getDataType(){
		return this.dataType;
	}

	public void setDataType( int dataType ){
		this.dataType = dataType;
	}


	public String getId() {
		return this.id;
	}

	public void setId( String id ) {
		if( id != null )
			this.id = id;
	}

	public String getUpdated() {
		return this.updated;
	}

	public void setUpdated( String updated ) {
		if( updated != null )
			this.updated = updated;
	}
	
	public String getGivenName() {
		return this.givenName;
	}

	public void setGivenName( String givenName ) {
		if( givenName != null )
			this.givenName = givenName;
	}

	public String getFamilyName() {
		return this.familyName;
	}

	public void setFamilyName( String familyName ) {
		if( familyName != null )
			this.familyName = familyName;
	}
	
	public String getImageLink() {
		return this.imageLink;
	}

	public void setImageLink( String imageLink ) {
		if( imageLink != null )
			this.imageLink = imageLink;
	}

	public ArrayList<String> getEmailAddress() {
		return this.emailAddress;
	}

	public void setEmailAddress( ArrayList<String> emailAddress ) {
		if( emailAddress != null )
			this.emailAddress = emailAddress;
	}

	public ArrayList<String> getPhoneNumberText() {
		return this.phoneNumberText;
	}

	public void setPhoneNumberText( ArrayList<String> phoneNumberText ) {
		if( phoneNumberText != null )
			this.phoneNumberText = phoneNumberText;
	}
	
	public String getOrganizationName() {
		return this.organizationName;
	}

	public void setOrganizationName( String organizationName ) {
		if( organizationName != null )
			this.organizationName = organizationName;
	}

}
