/*
 * Holds one call-log record: the other party's profile details, the source and destination
 * numbers, call timing, and the read, push and direction flags. Each of the 27 private fields is a
 * String or Boolean with a plain getter and setter. There is no constructor logic, validation or
 * derived value, so a new instance has every field null and changes only through its setters.
 */
package com.melrelia.android.models;

/**
 * This model represents a packet on the server. A packet is a call log message pushed from one user to another user.
 *
 */
public class Packet {
    /**
     * These fields describe the party on the other side of the call. Nothing here ties them to
     * sourceNumber or destinationNumber, so callers must keep them consistent.
     */
    private String otherUserName;
    private String otherUserId;
    private String otheruserEmail;
    private String otheruserProfilePic;
    private String otheruserCountryCode;
    private String otheruserOrganization;

    /**
     * Phone numbers are kept as String, which preserves any leading plus sign or zeros exactly as
     * they were set.
     */
    private String sourceNumber;
    private String destinationNumber;
    private String destinationContactName;

    /**
     * Duration and both timestamps are opaque text with no parsing or format check here, so the
     * caller must parse them first before any arithmetic or sorting.
     */
    private String callDuration;
    private String timeOfCallStart;
    private String timeOfPush;

    /**
     * The flags use boxed Boolean, so an unset flag reads as null rather than false. An if on
     * getIsRead() before any set throws NullPointerException on unboxing.
     */
    private Boolean isRead;
    private Boolean isPushed;
    private String webPacketId;
    private Boolean isOutGoing;
    /**
     * The count is text too. For example, "3" + 1 concatenates to "31", so convert with
     * Integer.parseInt before adding.
     */
    private String otherUserLogCount;
    private String timeSince;
    private String otherUserWebName;
    private String otherUserWebId;
    private String otherUserNumber;
    private String otherUserLastSeen;
    private String otherUserStatus;
    /**
     * This is stored apart from destinationNumber, and nothing in this class joins the two, so the
     * caller must assemble a full number.
     */
    private String destinationNumberCountryCode;
    /**
     * The two profile-picture flags are independent: each may be true, false or null, and no rule
     * here links them to each other or to otheruserProfilePic.
     */
    private Boolean hasLocalProfilePic;
    private Boolean hasWebProfilePic;
    private String uniqueCode;

    public String getOtherUserName() {
        return otherUserName;
    }

    public void setOtherUserName(String otherUserName) {
        this.otherUserName = otherUserName;
    }

    public String getOtherUserId() {
        return otherUserId;
    }

    public void setOtherUserId(String otherUserId) {
        this.otherUserId = otherUserId;
    }

    /**
     * The getter spelling follows the field's lowercase "user", unlike getOtherUserName, so
     * callers must match this exact casing.
     */
    public String getOtheruserEmail() {
        return otheruserEmail;
    }

    public void setOtheruserEmail(String otheruserEmail) {
        this.otheruserEmail = otheruserEmail;
    }

    public String getOtheruserProfilePic() {
        return otheruserProfilePic;
    }

    public void setOtheruserProfilePic(String otheruserProfilePic) {
        this.otheruserProfilePic = otheruserProfilePic;
    }

    public String getOtheruserCountryCode() {
        return otheruserCountryCode;
    }

    public void setOtheruserCountryCode(String otheruserCountryCode) {
        this.otheruserCountryCode = otheruserCountryCode;
    }

    public String getOtheruserOrganization() {
        return otheruserOrganization;
    }

    public void setOtheruserOrganization(String otheruserOrganization) {
        this.otheruserOrganization = otheruserOrganization;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public String getDestinationContactName() {
        return destinationContactName;
    }

    public void setDestinationContactName(String destinationContactName) {
        this.destinationContactName = destinationContactName;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(String callDuration) {
        this.callDuration = callDuration;
    }

    public String getTimeOfCallStart() {
        return timeOfCallStart;
    }

    public void setTimeOfCallStart(String timeOfCallStart) {
        this.timeOfCallStart = timeOfCallStart;
    }

    public Boolean getIsPushed() {
        return isPushed;
    }

    /**
     * Stores the value as given, and passing null returns the flag to its unset state.
     */
    public void setIsPushed(Boolean isPushed) {
        this.isPushed = isPushed;
    }

    public String getWebPacketId() {
        return webPacketId;
    }

    public void setWebPacketId(String webPacketId) {
        this.webPacketId = webPacketId;
    }

    public String getOtherUserLogCount() {
        return otherUserLogCount;
    }

    public void setOtherUserLogCount(String otherUserLogCount) {
        this.otherUserLogCount = otherUserLogCount;
    }

    public String getOtherUserWebName() {
        return otherUserWebName;
    }

    public void setOtherUserWebName(String otherUserWebName) {
        this.otherUserWebName = otherUserWebName;
    }

    public String getOtherUserWebId() {
        return otherUserWebId;
    }

    public void setOtherUserWebId(String otherUserWebId) {
        this.otherUserWebId = otherUserWebId;
    }

    public String getOtherUserNumber() {
        return otherUserNumber;
    }

    public void setOtherUserNumber(String otherUserNumber) {
        this.otherUserNumber = otherUserNumber;
    }
    public String getTimeOfPush() {
        return timeOfPush;
    }

    public void setTimeOfPush(String timeOfPush) {
        this.timeOfPush = timeOfPush;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    /**
     * Returns null when the flag was never set, so use Boolean.TRUE.equals(getIsOutGoing()) for a
     * null-safe test.
     */
    public Boolean getIsOutGoing() {
        return isOutGoing;
    }

    public void setIsOutGoing(Boolean isOutGoing) {
        this.isOutGoing = isOutGoing;
    }

    public String getTimeSince() {
        return timeSince;
    }

    public void setTimeSince(String timeSince) {
        this.timeSince = timeSince;
    }

    public String getOtherUserLastSeen() {
        return otherUserLastSeen;
    }

    public void setOtherUserLastSeen(String otherUserLastSeen) {
        this.otherUserLastSeen = otherUserLastSeen;
    }

    public String getOtherUserStatus() {
        return otherUserStatus;
    }

    public void setOtherUserStatus(String otherUserStatus) {
        this.otherUserStatus = otherUserStatus;
    }

    public String getDestinationNumberCountryCode() {
        return destinationNumberCountryCode;
    }

    public void setDestinationNumberCountryCode(String destinationNumberCountryCode) {
        this.destinationNumberCountryCode = destinationNumberCountryCode;
    }

    public Boolean getHasLocalProfilePic() {
        return hasLocalProfilePic;
    }

    public void setHasLocalProfilePic(Boolean hasLocalProfilePic) {
        this.hasLocalProfilePic = hasLocalProfilePic;
    }

    public Boolean getHasWebProfilePic() {
        return hasWebProfilePic;
    }

    public void setHasWebProfilePic(Boolean hasWebProfilePic) {
        this.hasWebProfilePic = hasWebProfilePic;
    }

    /**
     * The code is stored without any uniqueness check. The class does not override equals or
     * hashCode, so two packets with the same code still compare by object identity.
     */
    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }
}
