package com.alrafen.communicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's server, at the setting server_url.
 */
public class Webservice {

	public interface RegistrationListener {
		void onSuccess(String code);

		void onError(String error);
	}

	private static final String[] LOG_FIELDS = { "mobile_no", "imei", "from", "to", "duration", "date", "type", "log_type" };

	/**
	 * Sends a log with its recording: the fields in the query, the file's bytes as the body.
	 * Returns the server's reply, [{"result":true}] when the log is stored.
	 */
	public static String uploadLogsOnServer(String mobileNo, String imei, String from, String to, String duration,
			String date, String type, String logType, String filePath) throws IOException {
		byte[] recording = read(new FileInputStream(filePath));
		String fields = fields(mobileNo, imei, from, to, duration, date, type, logType);
		return post("/uploadLogs?" + fields, "application/octet-stream", recording);
	}

	/**
	 * Asks the server to delete a log; its reply [{"result":...,"message":"..."}] goes to the
	 * listener before this returns.
	 */
	public static void deleteLogsOnServer(String mobileNo, String imei, String from, String to, String duration,
			String date, String type, String logType, RegistrationListener listener) throws IOException, JSONException {
		String fields = fields(mobileNo, imei, from, to, duration, date, type, logType);
		String reply = post("/deleteLogs", "application/x-www-form-urlencoded", fields.getBytes("UTF-8"));
		JSONObject result = new JSONArray(reply).getJSONObject(0);
		if (result.getBoolean("result")) {
			listener.onSuccess(result.getString("message"));
		} else {
			listener.onError(result.getString("message"));
		}
	}

	private static String fields(String... values) throws IOException {
		StringBuilder fields = new StringBuilder();
		for (int i = 0; i < LOG_FIELDS.length; i++) {
			fields.append(i == 0 ? "" : "&").append(LOG_FIELDS[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(values[i]), "UTF-8"));
		}
		return fields.toString();
	}

	private static String post(String path, String contentType, byte[] body) throws IOException {
		String server = Constants.pref(AlraFenApp.app).getString("server_url", "http://127.0.0.1:8080");
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			return new String(read(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
