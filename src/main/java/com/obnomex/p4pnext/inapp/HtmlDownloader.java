package com.obnomex.p4pnext.inapp;

import com.obnomex.p4pnext.AppConfig;
import com.obnomex.p4pnext.util.HttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Stores the response for a message as index.html in that message's folder.
 */
class HtmlDownloader extends Thread {
	InappMessage message;
 
    public HtmlDownloader(InappMessage message) {
    	this.message = message;
    }
 
    // Thread mode. 
    public void run() {
        FileOutputStream fos = null;
        File downFile = null;
        try {
        	File dir = message.getDirectory();
			if (!dir.isDirectory())
				dir.mkdirs();
        	downFile = new File(dir, "index.html");
			if (!downFile.exists()) downFile.createNewFile();
			fos = new FileOutputStream(downFile);
			Response response = HttpClient.getDefaultClient().newCall(new Request.Builder()
				.url(message.getText())
				.addHeader("User-Agent", AppConfig.instance.getUserAgent())
				.build()).execute();
			InputStream stream = response.body().byteStream();
            boolean complete = copyStream(stream, fos);
            response.body().close();
            if (!complete) throw new java.io.IOException("download cut off");
        } catch (Throwable e) {
        	// No file is better than a partial one: the next getIndexUrl downloads it again.
        	if (downFile != null) downFile.delete();
        }
        finally {
        	// The stream is closed on every path, including after a failed request.
        	if (fos != null) try { fos.close(); } catch (Throwable e) {}
        }
    }
 
    // Sync/async mode. 
    public void download(boolean async) {  
        if(async) 
        	// Do not care when it will finish. 
        	this.start(); 
        else  
        	// Caller will wait until it finishes. 
        	this.run(); 
    }
 
    /**
     * Copies in 1024-byte chunks until read returns -1. A read or write error ends the copy and
     * returns false.
     */
    public static boolean copyStream(InputStream is, OutputStream os) { 
        final int buffer_size = 1024;  
        try { 
            byte[] bytes = new byte[buffer_size]; 
            for(;;) { 
              int count = is.read(bytes, 0, buffer_size); 
              if(count == -1) 
                  break; 
              os.write(bytes, 0, count); 
            } 
        } catch(Exception ex) { return false; } 
        return true;
    } 
}
