/*
 * Uploads one file plus form fields as a multipart/form-data POST on a background thread while an
 * ongoing notification shows progress. onPreExecute posts the notification, and doInBackground
 * builds and streams the request. publishProgress drives updateNotification on the UI thread,
 * which also passes the percentage to progress listeners. onPostExecute or onCancelled then
 * removes the notification and reports to every registered callback under the upload key. Form
 * fields come from the constructor's params map, and only the first UploadSource is sent.
 */
package com.pelrivo.android.library.upload;

import org.apache.commons.lang3.StringUtils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.pelrivo.android.library.R;
import com.pelrivo.android.library.util.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Takes UploadSource inputs, publishes Integer percentages and yields an UploadResult that is null
 * whenever the upload is not accepted.
 */
public class UploadTask extends AsyncTask<UploadTask.UploadSource,Integer,UploadTask.UploadResult> {

	private static final String TAG = "UploadTask";
	
	private Context     context     = null;
	private List<UploadCallback> callbacks = null;
    private List<ProgressListener> progressListeners = null;
	private boolean     running     = false;
	
	/**
	 * The same id is used to post, update and cancel, so all three calls act on one notification.
	 */
	private int           notificationId      = 0;
	/**
	 * Builder and manager are created in showNotification; updateNotification and hideNotification
	 * depend on it having run, which onPreExecute ensures.
	 */
	private NotificationCompat.Builder notificationBuilder = null;
	private NotificationManager notificationManager = null;
	private PendingIntent pendingIntent = null;
	private CharSequence contentTitle = null;

    private String key = null;
	private String          url;
	private Map<String,String> params = null;


    public static interface ProgressListener {
        public void onProgress(int progress);
    }

    public static interface UploadCallback {
        public void onSuccess(String uploadKey, String response);
        public void onFailure(String uploadKey, String error);
        public void onCancel(String uploadKey);
    }

	public static class UploadSource {

		private File   file = null;
		private String path = null;

		public UploadSource(String filePath) {
			path = filePath;
			file = new File(path);
		}

		public String getFileName() {
			return file == null ? "camera.jpg" : file.getName();
		}

        /**
         * File.length gives 0 for a missing file, which upload treats the same as having no file
         * at all.
         */
        public double getLength() {
            return file.length();
        }

        private InputStream openStream() throws FileNotFoundException {
            return new FileInputStream(file);
        }
	}

	public class UploadResult {
		
		private String error     = null;
		private String response  = null; 
		
		public UploadResult(String error, String response) {
			this.error = error;
			this.response = response;
		}

		public String getError() {
			return error;
		}
		public String getResponse() {
			return response;
		}
		
		/**
		 * Only a non-blank error counts; upload builds results with a null error, so failures
		 * reach onPostExecute as a null result instead.
		 */
		public boolean hasError() {
			return StringUtils.isNotBlank(error);
		}
	}
	
	public UploadTask(Context ctxt, String uploadKey, Map<String,String> params, String url) {

		context             = ctxt;
        key                 = uploadKey;
		this.params         = params;
		this.url            = url;
		notificationId      = (int)(new Date().getTime()); // ms since 1970, truncated to int

        progressListeners = new ArrayList<ProgressListener>();
		callbacks = new ArrayList<UploadCallback>();
	}

	@Override
	protected void onPreExecute() {
		showNotification();
		running = true;
	}

    @Override
    protected UploadResult doInBackground(UploadSource... params) {
        return upload(params);
    }

    /**
     * Returns a result only for an accepted response; a bad status code or a caught exception
     * returns null, and so does a cancel.
     */
    protected UploadResult upload(final UploadSource... sources) {

        HttpURLConnection conn = null;
		DataOutputStream dos = null;
        UploadResult result = null;

		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// A random UUID makes it unlikely that the boundary text appears inside a field value or
		// the file bytes.
		String boundary = "0x" + UUID.randomUUID();
        int bufferSize = 10 * 1024;

		int bytesRead, bytesAvailable;

        // No sources, or an empty or missing first file, gives length 0 and takes the text-only
        // branch below.
        final double fileLength = sources == null || sources.length == 0 ? 0 : sources[0].getLength();
        // setFixedLengthStreamingMode takes the length as int
        final int fixedStreamLength   = (int)fileLength;

		try { // open a HTTP connection to the URL
            Logger.debug(TAG, "make a connection to "+ url);
			conn = (HttpURLConnection) new URL(url).openConnection();

			conn.setDoOutput(true); // Allow Outputs
			conn.setDoInput(true); // Allow Inputs
            conn.setUseCaches(false);
			conn.setRequestMethod("POST"); // Use a post method.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("Connection", "Keep-Alive"); // Keep the connection alive during upload

			StringBuffer body = new StringBuffer();
            // Each field becomes its own part: boundary line, Content-Disposition header, blank
            // line, value. For params {a=1} this appends "--<boundary>\r\nContent-Disposition:
            // form-data; name="a"\r\n\r\n1\r\n". params must not be null.
            for (Iterator<Map.Entry<String, String>> i = params.entrySet().iterator(); i.hasNext();) {

                Map.Entry<String, String> p = i.next();
				String key = p.getKey();
                String value = p.getValue();
                body.append(twoHyphens).append(boundary).append(lineEnd);
                body.append("Content-Disposition: form-data; name=\""+key+"\"").append(lineEnd);
                body.append(lineEnd);
                body.append(value).append(lineEnd);
			}

            // if there is actually a file to upload
			if (fileLength != 0) {
				body.append(twoHyphens).append(boundary).append(lineEnd);
				body.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + sources[0].getFileName() + "\"").append(lineEnd);
				body.append("Content-Type: application/octet-stream").append(lineEnd);
				body.append(lineEnd);

                String end = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;
                byte[] head = body.toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode needs the exact byte total before writing: file size plus
                // UTF-8 head bytes plus the ASCII closing boundary (46 chars with a 38-char
                // boundary). For example, a 1000-byte file with a 200-byte head declares 1246.
                conn.setFixedLengthStreamingMode(fixedStreamLength + (head.length + end.length()));

                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(head);

                long alreadyRead = 0;
                final double totalLength = fileLength + 1d; // plus "end" for progress output
                final InputStream fis = sources[0].openStream();
				bytesAvailable = Math.min(fis.available(), bufferSize);
				byte[] buffer = new byte[bytesAvailable];
				bytesRead = fis.read(buffer, 0, bytesAvailable);

                // Reads chunks of at most bufferSize (10 KB), limited by what the stream reports
                // as available, and stops early once the task is cancelled.
                while(bytesRead > 0 && !isCancelled()) {

                    dos.write(buffer, 0, bytesAvailable);

                    alreadyRead += bytesRead;
                    // Dividing by fileLength + 1 keeps this below 100. For a 1000-byte file the
                    // last chunk gives (1000/1001)*100 = 99, and 100 is only published after the
                    // response is read.
                    int progress = (int)((alreadyRead / totalLength) * 100);

                    publishProgress(progress);

                    bytesAvailable = Math.min(fis.available(), bufferSize);
                    bytesRead      = fis.read(buffer, 0, bytesAvailable);
                }
                fis.close();

                // On cancel the closing boundary is not written and no response is read below, so
                // result stays null.
                if (isCancelled()) {
                    Logger.debug("TRX", "TRX - Canceld!!");

                } else {
                    dos.writeBytes(end);
                }
			} else {
				Logger.debug("TRX", "TRX - text only ... end boundry - fertsch ...");
				// With no file, the closing boundary follows the fields at once, and the whole
				// body goes out in one write with its exact byte length.
				body.append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);
                byte[] text = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setFixedLengthStreamingMode(text.length);

                dos = new DataOutputStream(conn.getOutputStream());
                dos.write(text);
			}

            dos.flush(); // flush output buffer
            dos.close(); // close dos output buffer

            if (!isCancelled()) {
                // The \A delimiter makes next() return the whole body as one token; an empty body
                // gives null.
                final Scanner in            = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                final String  response      = in.hasNext() ? in.next() : null; // none with 204
                // Any code other than 200 or 204 leaves result null, which onPostExecute reports
                // as a failure.
                final int     responseCode  = conn.getResponseCode();

                Logger.debug(TAG, "responseCode: "+responseCode);
                publishProgress(100); // report 100%

                // 200 and 204 count as a successful upload
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    result = new UploadResult(null, response);
                }

            } else {
                result = null;
            }


		} catch (MalformedURLException e) {
            Logger.error(TAG, "(url) upload error: "+ e.getMessage(), e);

		} catch (IOException e) {
            Logger.error(TAG, "(io) upload error: "+ e.getMessage(), e);

        } catch (Exception ex) {
            Logger.debug("TRX", "TRX - exception:"+ ex.getMessage());

		} finally {
			// Every catch above only logs and leaves result null; the connection is disconnected
			// in all cases.
			if (conn != null) {
				conn.disconnect();
			}
		}

        return result;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread with the values given to publishProgress, and only the first value
		// is used.
		updateNotification(progress[0]);
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after a cancel, so callbacks get onCancel and
	 * neither onSuccess nor onFailure.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		hideNotification();

        for (UploadCallback callback : callbacks){
            callback.onCancel(key);
        }
	}
	
	@Override
	protected void onPostExecute(UploadResult result) {
        // A null result, from an unaccepted status code or a caught exception, reaches callbacks
        // as the fixed error text "neq 200".
        Logger.debug(TAG, "upload successful ? : "+(result == null ? "false" : !result.hasError()));

        hideNotification();

        if (result == null || result.hasError()) {
            for (UploadCallback callback : callbacks){
                callback.onFailure(key, result == null ? "neq 200" : result.getError());
            }

        } else {
            for (UploadCallback callback : callbacks){
                callback.onSuccess(key, result.getResponse());
            }
        }
	}

    /**
     * Duplicates are ignored, so each listener gets every progress value once.
     */
    public void addProgressListener(ProgressListener progressListener) {
        if (!progressListeners.contains(progressListener)) {
            progressListeners.add(progressListener);
        }
    }

    public void removeProgressListener(ProgressListener progressListener) {
        if (progressListeners.contains(progressListener)) {
            progressListeners.remove(progressListener);
        }
    }

    /**
     * Adding the same callback twice has no effect, so each callback is told the outcome once.
     */
    public void addCallback(UploadCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(UploadCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    /**
     * Must run before updateNotification and hideNotification, which use the manager and builder
     * set here. setOngoing keeps the notification from being swiped away until hideNotification
     * cancels it.
     */
    public void showNotification() {
        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        contentTitle = context.getString(R.string.app_name);
        notificationBuilder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                                    .setContentTitle(contentTitle)
                                    .setContentText("0% complete");

        Intent notificationIntent = new Intent();
        pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Listeners are told first, then the same id is posted again, so the existing notification's
     * text is replaced, e.g. with "42% complete".
     */
    public void updateNotification(int progress) {

        for (ProgressListener listener : progressListeners){
            listener.onProgress(progress);
        }

        String progressText = progress + "% complete";
        notificationBuilder.setContentText(progressText);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Called from both onPostExecute and onCancelled, so the notification is removed however the
     * task ends.
     */
    public void hideNotification() {
        running = false;
        notificationManager.cancel(notificationId);
    }
}
