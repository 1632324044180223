/*
 * Holds one inbox delivery as plain fields with getters and setters and no logic. InboxFragment
 * fills title, subject, delId, isRead, timestamp and img from each inbox entry; the other fields
 * stay at their defaults unless code elsewhere sets them. Counts and times are kept as strings
 * exactly as given and are never parsed here.
 */
package com.peldatro.hootloop;

public class InboxItem {

    private String title;
    private String subject;
    private String img;
    private String delId;
    private String text;
    private String audio;
    /**
     * A boxed Boolean that stays null until setIsRead is called; using it unboxed, as in a boolean
     * condition, throws NullPointerException in that case.
     */
    private Boolean isRead;
    private String timestamp;
    private String blurBackground;

    /**
     * These counts are stored as strings and are never converted to numbers in this class.
     */
    private String followers;
    private String opens;
    private String totalListens;
    private String uniqueListens;
    private String delTime;
    /**
     * Read and written through getAudioDuration and setAudioDuration; its default is 0.
     */
    private int duration;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDelId() {
        return delId;
    }

    public void setDelId(String delId) {
        this.delId = delId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getBlurBackground() {
        return blurBackground;
    }

    public void setBlurBackground(String blurBackground) {
        this.blurBackground = blurBackground;
    }

    public String getFollowers() {
        return followers;
    }

    public void setFollowers(String followers) {
        this.followers = followers;
    }

    public String getOpens() {
        return opens;
    }

    public void setOpens(String opens) {
        this.opens = opens;
    }

    public String getTotalListens() {
        return totalListens;
    }

    public void setTotalListens(String totalListens) {
        this.totalListens = totalListens;
    }

    public String getUniqueListens() {
        return uniqueListens;
    }

    public void setUniqueListens(String uniqueListens) {
        this.uniqueListens = uniqueListens;
    }

    public void setAudioDuration(int duration) {
        this.duration = duration;
    }

    public int getAudioDuration() {
        return duration;
    }

    /**
     * Stored in delTime; it is kept apart from timestamp, which InboxFragment fills from
     * published_at.
     */
    public void setDeliveryTime(String dateTime) {
        delTime = dateTime;
    }

    public String getDeliveryTime() {
        return delTime;
    }
}
