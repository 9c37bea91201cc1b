/*
 * Describes one invitee of an event: name, type code and id, when the invitation was sent, how and
 * when it was answered, who sent it, and contact details. String setters skip null, so those
 * fields keep their previous value; the exception is setAnswer, which stores null as given.
 */
package tm.kono.assistant.model.entry;

import java.io.Serializable;

public class InviteeEntry implements Serializable{

	private static final long serialVersionUID = 6004484996631745888L;
	private String	name				= "";
	private String	toType				= "";
	private String	toId				= "";
	private String	sendDtm				= "";
	private String	answer				= "";
	private String	answerDtm			= "";
	private String	inviterEmail		= "";
	private String	inviterName			= "";

	/**
	 * These contact fields are not part of the byte form EventDataEntry writes. After decoding,
	 * only email or phoneNumber is refilled, copied from toId according to toType.
	 */
	private String	email				= "";
	private String	displayName			= "";
	private String	phoneNumber			= "";
	private String	profileUri			= "";
	/**
	 * Starts at -1; the setter stores any int unchecked.
	 */
	private int		contactDataType		= -1;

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

	
	public String getEmail() {
		return email;
	}

	public void setEmail( String email ) {
		if( email != null )
			this.email = email;
	}


	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName( String displayName ) {
		if( displayName != null )
			this.displayName = displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber( String phoneNumber ) {
		if( phoneNumber != null )
			this.phoneNumber = phoneNumber;
	}

	public String getProfileUri() {
		return profileUri;
	}

	public void setProfileUri( String profileUri ) {
		if( profileUri != null )
			this.profileUri = profileUri;
	}

	
	public int getContactDataType() {
		return contactDataType;
	}
	

	public void setContactDataType( int contactDataType ) {
		this.contactDataType = contactDataType;
	}


	public String getName() {
		return name;
	}


	public void setName( String name ) {
		if( name != null )
			this.name = name;
	}


	public String getToType() {
		return toType;
	}


	/*
	 * "K", "E":email
	 * "P":phone
	 */
	public void setToType( String toType ) {
		if( toType != null )
			this.toType = toType;
	}


	public String getToId() {
		return toId;
	}


	/**
	 * toId holds the address itself for every type: EventDataEntry copies it into email for K and
	 * E and into phoneNumber for P.
	 */
	public void setToId( String toId ) {
		if( toId != null )
			this.toId = toId;
	}


	public String getSendDtm() {
		return sendDtm;
	}


	public void setSendDtm( String sendDtm ) {
		if( sendDtm != null )
			this.sendDtm = sendDtm;
	}


	public String getAnswer() {
		return answer;
	}


	/**
	 * The only String setter in this class that stores null; a null answer then reaches
	 * EventDataEntry's byte packing unchanged.
	 */
	public void setAnswer( String answer ) {
		this.answer = answer;
	}
	

	public String getAnswerDtm() {
		return answerDtm;
	}


	public void setAnswerDtm( String answerDtm ) {
		if( answerDtm != null )
			this.answerDtm = answerDtm;
	}
	
}
