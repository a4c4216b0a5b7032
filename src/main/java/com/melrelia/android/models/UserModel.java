/*
 * Plain holder with four String fields, each with a getter and setter. Nothing is checked or
 * defaulted, so every field reads null until it is set.
 */
package com.melrelia.android.models;

/**
 * One blocked user as the server lists it.
 */
public class UserModel {
	private String userid;
	private String name;
	private String profilepic;
	private String sourcenumber;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfilepic() {
		return profilepic;
	}

	public void setProfilepic(String profilepic) {
		this.profilepic = profilepic;
	}

	public String getSourcenumber() {
		return sourcenumber;
	}

	public void setSourcenumber(String sourcenumber) {
		this.sourcenumber = sourcenumber;
	}

}
