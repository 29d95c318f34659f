package gsg.satnhue.musical.dhol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XMLParser {

	/**
	 * An HTTP GET of url. Returns the body, or null when the request fails or the server answers
	 * with an error status.
	 */
	public String getXmlFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 gives null without reading a body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Reads until the stream ends; the body is decoded as UTF-8 whatever charset the
			// server names.
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
