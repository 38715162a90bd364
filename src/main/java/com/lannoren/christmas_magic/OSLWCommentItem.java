package com.lannoren.christmas_magic;

/**
 * One user comment on a store wallpaper, as the comment list of the store returns it.
 */
public class OSLWCommentItem {
	private String username;
	private String comment;
	private int rate;
	private String ratetime;

	public OSLWCommentItem(String username, String comment, int rate, String ratetime) {
		this.username = username;
		this.comment = comment;
		this.rate = rate;
		this.ratetime = ratetime;
	}

	public String getUsername() {
		return username;
	}

	public String getComment() {
		return comment;
	}

	public int getRate() {
		return rate;
	}

	/**
	 * The date is the ratetime string exactly as it was passed in; it is never parsed or formatted
	 * here.
	 */
	public String getDate() {
		return ratetime;
	}
}
