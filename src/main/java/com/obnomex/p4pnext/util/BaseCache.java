/*
 * Keeps int-keyed byte blocks in an in-memory HashMap and writes them all at once to one file.
 * save serializes the map, seals it with AES-GCM under a fresh 12-byte IV and overwrites the file.
 * load reverses this through readFile, where any failure gives null. Nothing reaches disk until
 * save, and with autoLoad off nothing is read until load, isValid or verify runs. Most public
 * methods are synchronized on the instance.
 */
package com.obnomex.p4pnext.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted store of int-keyed blocks in one file. Strings and booleans are kept as blocks too.
 * The file is the IV followed by the blocks sealed with AES-GCM under the caller's key, so a
 * wrong key or a damaged file does not load.
 */
public class BaseCache {
	private static final int IV_SIZE = 12;

	private final File file;
	/**
	 * Used directly as the AES key, so it must be 16, 24 or 32 bytes long, or cipher fails and
	 * save and load report failure.
	 */
	private final byte[] key;
	private final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
	/**
	 * Set after a successful load or save and cleared by a failed verify, which lets getBlock
	 * reload the file when autoLoad is on.
	 */
	private boolean loaded = false;
	private boolean autoLoad = false;

	/**
	 * The file is named name in the application's private files folder.
	 */
	public BaseCache(Context context, String name, byte[] key) {
		this(new File(context.getFilesDir(), name).getAbsolutePath(), key);
	}

	public BaseCache(String path, byte[] key) {
		this.file = new File(path);
		this.key = key;
	}

	/**
	 * With create, the folder that holds the file is made if it is missing.
	 */
	public void init(boolean create) {
		File dir = file.getParentFile();
		if (create && dir != null && !dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * With autoLoad the stored blocks are read now, and again before any read while none are
	 * loaded.
	 */
	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
		if (autoLoad && !loaded) {
			load();
		}
	}

	public synchronized void putBlock(int id, byte[] data) {
		// Stores the array itself without copying, so later changes the caller makes to it show up
		// in the cache.
		blocks.put(id, data);
	}

	/**
	 * Returns null when nothing is stored under id.
	 */
	public synchronized byte[] getBlock(int id) {
		// A failed load leaves loaded false, so every later read tries the file again.
		if (autoLoad && !loaded) {
			load();
		}
		return blocks.get(id);
	}

	public synchronized void putString(int id, String value) {
		// A null value removes the block, so getString then returns the default.
		if (value == null) {
			blocks.remove(id);
		} else {
			putBlock(id, value.getBytes(StandardCharsets.UTF_8));
		}
	}

	public synchronized String getString(int id, String defaultValue) {
		byte[] data = getBlock(id);
		return data == null ? defaultValue : new String(data, StandardCharsets.UTF_8);
	}

	public synchronized boolean has(int id) {
		return getBlock(id) != null;
	}

	public synchronized void remove(int id) {
		blocks.remove(id);
	}

	public synchronized void putBoolean(int id, boolean value) {
		// Example: true is stored as the single byte 1; getBoolean reads any non-zero single byte
		// as true and any other length as the default.
		putBlock(id, new byte[] { (byte) (value ? 1 : 0) });
	}

	public synchronized boolean getBoolean(int id, boolean defaultValue) {
		byte[] data = getBlock(id);
		return data == null || data.length != 1 ? defaultValue : data[0] != 0;
	}

	/**
	 * Removes every block from memory; the file changes on the next save.
	 */
	public synchronized void clear() {
		blocks.clear();
	}

	/**
	 * Writes all blocks to the file, replacing what it held. Returns false on any failure.
	 */
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Layout: a 4-byte count, then for each block a 4-byte id, a 4-byte length and the
			// bytes; readFile reads them in the same order.
			out.writeInt(blocks.size());
			for (Map.Entry<Integer, byte[]> e : blocks.entrySet()) {
				out.writeInt(e.getKey());
				out.writeInt(e.getValue().length);
				out.write(e.getValue());
			}
			byte[] iv = new byte[IV_SIZE];
			// A new IV on every save, since AES-GCM must never reuse an IV with the same key.
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bos.toByteArray());
			// The parent folder is made only after encryption has succeeded.
			init(true);
			// Opening truncates the file, and it is rewritten whole.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(iv);
				fos.write(sealed);
			} finally {
				fos.close();
			}
			// Memory now matches the file, so autoLoad will not reload over it.
			loaded = true;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Replaces the blocks in memory with the stored ones. Returns false, and keeps the blocks in
	 * memory, when the file is missing, damaged or sealed under another key.
	 */
	public synchronized boolean load() {
		Map<Integer, byte[]> read = readFile();
		if (read == null) {
			return false;
		}
		// Cleared only after a full successful read, so a failure keeps the current blocks.
		blocks.clear();
		blocks.putAll(read);
		loaded = true;
		return true;
	}

	/**
	 * True when the stored file opens with this key; it is loaded if it was not yet.
	 */
	public synchronized boolean isValid() {
		// Once loaded, returns true without touching the file, even if the file has changed since.
		return loaded || load();
	}

	/**
	 * Checks that the file still opens with this key. When it does not, the blocks in memory are
	 * dropped, so nothing from another key or a damaged file is used.
	 */
	public synchronized boolean verify() {
		// Decrypts the file only to test it; on success the blocks in memory are left as they are.
		if (readFile() != null) {
			return true;
		}
		blocks.clear();
		loaded = false;
		return false;
	}

	private Map<Integer, byte[]> readFile() {
		try {
			// A missing file gives null, the same as a damaged one.
			if (!file.isFile()) {
				return null;
			}
			byte[] raw = Files.readAllBytes(file.toPath());
			byte[] iv = new byte[IV_SIZE];
			// A file shorter than 12 bytes makes arraycopy throw, which is caught and gives null.
			System.arraycopy(raw, 0, iv, 0, IV_SIZE);
			// GCM checks the tag in doFinal, so a wrong key or any altered byte throws here and
			// readFile returns null.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(raw, IV_SIZE, raw.length - IV_SIZE);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			Map<Integer, byte[]> read = new HashMap<Integer, byte[]>();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				int id = in.readInt();
				// The length comes from the decrypted data, so a corrupt count or length ends in
				// an exception and null.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				read.put(id, data);
			}
			return read;
		} catch (Throwable e) {
			return null;
		}
	}

	private Cipher cipher(int mode, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128-bit tag length and the mode must stay the same for save and readFile, or stored
		// files stop opening.
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
