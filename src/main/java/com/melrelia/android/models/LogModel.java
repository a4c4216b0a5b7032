package com.melrelia.android.models;

/**
 * One row of the call log with a contact.
 */
public class LogModel {
	private String packetId;
	/** Format MM/dd/yyyy hh:mm:ss a. */
	private String date;
	/** 1 = sent, 2 = received, 3 = push-notified alert. */
	private int type;
	/** Sent packets only: 1 not pushed, 2 pushed, 3 delivered, 4 pushed with no web id, 5 missed call. */
	private int status;
	private String otherNumber;

	public String getPacketId() {
		return packetId;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getOtherNumber() {
		return otherNumber;
	}

	public void setOtherNumber(String otherNumber) {
		this.otherNumber = otherNumber;
	}

}
