/*
 * Keeps up to capacity messages in memory and persists them through BaseCache as block 1: a count
 * followed by each message in InappMessage's serialized form. Adding past capacity evicts the
 * smallest ids first and deletes their downloaded folders. The list is sorted by descending id
 * after load and after each add. load and save are synchronized; add, contains and the getters are
 * not.
 */
package com.obnomex.p4pnext.inapp;

import com.obnomex.p4pnext.util.BaseCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MessageCache extends BaseCache {
    private final int capacity;
    private List<InappMessage> messages = new ArrayList<InappMessage>();

    public MessageCache(String cachePath, byte[] secKey, int capacity) {
        super(cachePath, secKey);
        this.setAutoLoad(true);
        this.capacity = capacity;
    }

    /**
     * The list is cleared first, so a failed base load leaves it empty; a parse error partway
     * keeps the messages read so far and returns false.
     */
    @Override
    public synchronized boolean load() {
    	boolean result = false;
    	
    	messages.clear();
        if (super.load()) {
            try {
                /* sectors */
                byte[] msgSec = getBlock(1);
                // A missing block means nothing was saved yet, and still counts as a successful
                // load.
                if (msgSec != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(msgSec));
                    int messageCount = in.readInt();
                    for (int i = 0; i < messageCount; i++) {
                        InappMessage message = new InappMessage(in);
                        messages.add(message);
                    }
                }
                
                Collections.sort(messages, COMPARATOR);
                result = true;
            } catch (Throwable e) {
                //ignore
            }

        }
        return result;
    }

    @Override
    public synchronized boolean save() {
    	boolean result = false;
    	try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(messages.size());
			for (InappMessage message : messages) {
				message.writeTo(data);
			}
			// The whole list is rewritten into block 1 each time; an error in serializing or in
			// BaseCache.save returns false.
			putBlock(1, out.toByteArray());
			result = super.save();
		} catch (Throwable e) {
			// ignore
		}
    	return result;
    }
    
    // Orders messages by descending id.
    static final Comparator<InappMessage> COMPARATOR = new Comparator<InappMessage>() {
	    public int compare(InappMessage a, InappMessage b) {
	    	return b.getMessageId() - a.getMessageId();
	    }
	};
	
	/**
	 * Evicts the message with the smallest id together with its HTML folder; with an empty list it
	 * does nothing.
	 */
	private void removeOldest(){
		InappMessage oldest = null;
		for (InappMessage message: messages){
			if (oldest == null || oldest.getMessageId() > message.getMessageId())
				oldest = message;
		}
		if (oldest != null) {
			messages.remove(oldest);
			deleteRecursive(oldest.getDirectory(), true);
		}
	}

	/**
	 * No duplicate check is made here, so callers test contains first. With capacity 100 and ids 1
	 * to 100 stored, adding id 101 evicts id 1.
	 */
	public void add(InappMessage msg) {
		while (messages.size()+1 > capacity){
			removeOldest();
		}
		messages.add(msg);
		Collections.sort(messages, COMPARATOR);
	}
	
	public boolean contains(InappMessage msg) {
		return messages.contains(msg);
	}
	
	public List<InappMessage> getUnconfirmed() {
		List<InappMessage> result = new ArrayList<InappMessage>();
		for (InappMessage message : messages){
			if (!message.isConfirmed())
				result.add(message);
		}
		return result;
	}
	
	public List<InappMessage> getUnsynced() {
		List<InappMessage> result = new ArrayList<InappMessage>();
		for (InappMessage message : messages){
			if (message.isConfirmed() && !message.isSynced())
				result.add(message);
		}
		return result;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it alter what save writes.
	 */
	public List<InappMessage> getAll() {
		return messages;
	}
	
	@Override
	public void clear(){
		messages = new ArrayList<InappMessage>();
		this.save();
	}

	/**
	 * Deletes the contents of dir depth-first. With autodelRoot the result is whether dir itself
	 * was deleted, otherwise whether every child was. Returns false when dir is missing, is not a
	 * directory, or anything throws.
	 */
	public static boolean deleteRecursive(File dir, boolean autodelRoot) {
		boolean result = false;
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				boolean success = true;
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							if (!deleteRecursive(files[i], true)) {
								success = false;
							}
						} else {
							if (!files[i].delete()) {
								success = false;
							}
						}
					}
				}
				
				if (autodelRoot) {
					result = dir.delete();
				} else {
					result = success;
				}
			}
			
		} catch (Throwable e) {
			// ignore
		}
		return result;
	}
}
