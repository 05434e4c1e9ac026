/*
 * Refreshes the locally held announcement set from the test server and saves it. The constructor
 * takes the AnnouncementSet to fill, which must not be null, and an optional callback. run calls
 * getAllAnnouncements, which posts a request for the current language and has
 * AnnouncementModelNetSerialization fill the set from the reply. Only if that call returns without
 * a URL or I/O error does run stamp the update time, save announcements to disk through the shared
 * AnnouncementModel, and report true. getAnnouncementRevision sends a second request of the same
 * shape that returns a revision number, and run does not call it.
 */
package com.quaratra.survey.model;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class ServerGetAnnouncementsAction implements Runnable {
	
	private static final String TAG = "ServerGetAnnouncementsAction";
	private static final boolean DEBUG = true;
	/**
	 * Both values come from ServerConfiguration defaults and are shared by the two request methods
	 * below.
	 */
	private static final int connectTimeout = ServerConfiguration.DEFAULT_SERVER_CONNECTION_TIMEOUT;
	private static final int readBufferSize = ServerConfiguration.DEFAULT_READ_BUFFER_SIZE;
	private AnnouncementModel.AnnouncementUpdateCallback mCallback;
	/**
	 * Passed to the response parser together with each reply, so the caller's own set object is
	 * the one being filled.
	 */
	private AnnouncementSet mAnnouncements;

	public ServerGetAnnouncementsAction(AnnouncementSet a, AnnouncementModel.AnnouncementUpdateCallback c) {	
		if(DEBUG)
			Log.i(TAG,"-ServerGetAnnouncementsAction");
		// Rejected here because run and getAllAnnouncements use the set without a null check.
		if (a == null)
			throw new IllegalArgumentException();
		
		mAnnouncements = a;
		mCallback = c;
	}
	
	public void run() {

		boolean result = false;
		if(DEBUG)
			Log.i(TAG,"-run");
		String serverUrlString = ServerConfiguration.TEST_SERVER_URL;

		try {
				// The order matters: the timestamp and the disk save happen only after the fetch
				// returns normally, so a failed fetch leaves the stored update time as it was.
				getAllAnnouncements(serverUrlString);
				mAnnouncements.setLastUpdateTimeToNow();
					 AnnouncementModel.getSharedInstance(
					 AnnouncementModel.pApp).saveAnnouncementsToDisk();
			//done
			result = true;
        	
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		// result is false when any step in the try threw MalformedURLException or IOException; the
		// callback runs in either case.
		if(mCallback!=null)
			mCallback.announcementsUpdated(result);
	}
	
	/**
	 * Posts the revision query from AnnouncementModelNetSerialization as a JSON form field and
	 * returns the number the serializer reads from the reply; a null url throws
	 * IllegalArgumentException, and network errors pass to the caller.
	 */
	private static long getAnnouncementRevision(String url) throws MalformedURLException, IOException 
	{
		if(DEBUG)
			Log.i(TAG,"-getAnnouncementRevision");
		if (url == null)
			throw new IllegalArgumentException();
		long result;
		String dataToSend = AnnouncementModelNetSerialization.getAnnouncementRevisionString();
		if(DEBUG)
        	Log.d(TAG,"dataToSend:"+dataToSend);
            // POST the data to the server
        	URL urlObj = new URL(url);
        	HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
        	connection.addRequestProperty("Content-type","application/x-www-form-urlencoded");
        	connection.setRequestMethod("POST");
        	connection.setConnectTimeout(connectTimeout); 
        	connection.setDoOutput(true); // use the connection for output data (data written to server)
            connection.setDoInput(true); // use the connection for input also (data read from server)
            
            StringBuffer data = new StringBuffer();
  		    // The body is JSON=<request text>, the same form-field wrapping used by the other
  		    // form-encoded actions.
  		    data.append("JSON").append("=").append(dataToSend);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(out);
            pw.write(data.toString());
            pw.flush();
            
            // Read back the response from the server
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[readBufferSize];
            // The loop ends only when read returns -1, so replies longer than the buffer are
            // collected in several chunks.
            int readCount = in.read(buf);
            while (readCount != -1) {
            	sb.append(buf, 0, readCount);
            	readCount = in.read(buf);
            }
            pw.close();
            in.close();
            
        	String serverResponse = sb.toString();   
     
            Log.d(TAG,"serverResponse:"+serverResponse);
            
			result = AnnouncementModelNetSerialization.announcementRevisionFromResponse(serverResponse);

		return result;
	}
	
	/**
	 * Posts a request for all announcements in the configured language and passes the full reply,
	 * together with mAnnouncements, to the serializer; URL and I/O errors pass up to run, which
	 * then reports false.
	 */
	private void getAllAnnouncements(String url) throws MalformedURLException, IOException 
	{
		if(DEBUG)
			Log.i(TAG,"-getAllAnnouncements");
		if (url == null)
			throw new IllegalArgumentException();
		if(DEBUG)
        	Log.d(TAG,"-serverUrlString:"+url);

			// get the data
        	URL urlObj = new URL(url);
        	HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
        	connection.addRequestProperty("Content-type","application/x-www-form-urlencoded");
        	connection.setRequestMethod("POST");
        	connection.setConnectTimeout(connectTimeout); 
        	connection.setDoInput(true); // use the connection for input also (data read from server)
        	connection.setDoOutput(true); // use the connection for output data (data written to server)
        	
            // The language code is read each time this method runs, so a change in
            // ServerConfiguration applies on the next refresh.
            String dataToSend = AnnouncementModelNetSerialization.getAllAnnouncementsStringWithLanguage(ServerConfiguration.getLanguageCode());

            Log.d(TAG,"-dataToSend:"+dataToSend);
            
            StringBuffer data = new StringBuffer();
  		    data.append("JSON").append("=").append(dataToSend);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF8");
            PrintWriter pw = new PrintWriter(out);
            pw.write(data.toString());
            pw.flush();

            // Read back the response from the server
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
            StringBuilder sb = new StringBuilder();
            char buf[] = new char[readBufferSize];
            int readCount = in.read(buf);
            while (readCount != -1) {
            	sb.append(buf, 0, readCount);
            	readCount = in.read(buf);
            }
            // The writer is closed only after the reply has been read; getInputStream has already
            // sent the request, so closing it later does not delay the exchange.
            pw.close();
            in.close();
            
            String serverResponse = sb.toString();
            Log.d(TAG,"-serverResponse:"+serverResponse);
        	
            AnnouncementModelNetSerialization.fillAnnouncementsFromResponse(serverResponse, mAnnouncements);
	}

  
}
