/*
 * Holds one in-app message: its id, text, format and type, plus the confirmed and synced flags
 * that SyncTask sets. Equality and hashing use only the id, so the cache treats two messages with
 * the same id as one. The DataInput constructor and writeTo must read and write fields in the same
 * order, which the block stored by MessageCache depends on. For HTML messages the text is the URL
 * of a page that HtmlDownloader saves into a folder named after the id.
 */
package com.obnomex.p4pnext.inapp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

public class InappMessage {
	private int messageId;		//int
	private String text;		//utf
	private String format;		//utf
	private String type;		//utf
	private boolean confirmed;	//bool
	private boolean synced;		//bool
	
	private File indexFile;
	
	public InappMessage(int messageId, String messageText, String format, String type) {
		this.messageId = messageId;
		this.text = messageText;
		this.format = format;
		this.type = type;
		confirmed = false;
		synced = false;
	}

	/**
	 * Reads fields in exactly the order writeTo writes them; changing either order makes
	 * previously saved caches unreadable.
	 */
	public InappMessage(DataInput in) throws IOException {
		messageId = in.readInt();
		text = in.readUTF();
		format = in.readUTF();
		type = in.readUTF();
		confirmed = in.readBoolean();
		synced = in.readBoolean();
	}

	/**
	 * writeUTF fails on a string whose encoded form exceeds 65535 bytes, and MessageCache.save
	 * then returns false for the whole list.
	 */
	public void writeTo(DataOutput o) throws IOException {
		o.writeInt(messageId);
		o.writeUTF(text);
		o.writeUTF(format);
		o.writeUTF(type);
		o.writeBoolean(confirmed);
		o.writeBoolean(synced);
	}

	public Integer getMessageId() {
		return messageId;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + messageId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InappMessage other = (InappMessage) obj;
		if (messageId != other.messageId)
			return false;
		return true;
	}
	
	public String getIndexUrl(){ //TODO check for unexpected characters and deleting still in use files
		String result = null;
		if (indexFile == null)
			indexFile = new File(InappManager.getInstance().getCacheDir().getAbsolutePath()+"/"+messageId+"/"+"index.html");
		if (indexFile.exists()){
			result = "file://"+indexFile.getAbsolutePath();
		} else {
			if (getType().equals("HTML")) {
				HtmlDownloader downloader = new HtmlDownloader(this);
				downloader.download(true);
			}
		}
		return result;
	}
	
	/**
	 * This is the folder holding indexFile; HtmlDownloader writes index.html here and MessageCache
	 * deletes it when it evicts the message.
	 */
	public File getDirectory(){
		return new File(InappManager.getInstance().getCacheDir().getAbsolutePath()+"/"+messageId+"/");
	}

	@Override
	public String toString() {
		return "InappMessage [mId=" + messageId + ", mMessgeText=" + text + ", mFormat=" + format + ", mType=" + type
				+ ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
	}
	
}
