/*
 * Holds the voice and facsimile numbers of a contact as plain strings.
 */
package com.ixvirix.cx.ows.api;

public class Phone {

	private String voice;
	private String facsimile;

	public String getVoice() {
		return voice;
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public String getFacsimile() {
		return facsimile;
	}

	public void setFacsimile(String facsimile) {
		this.facsimile = facsimile;
	}

}
