package com.melrelia.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

/**
 * The other phones, through the server's HTTP API as the app calls it. A user is an array
 * {userid, key, number, second number...}.
 */
public class Phone {

	static final String BASE = "http://localhost:18080";

	/** Logs a new phone in with a HEAD as the app does, the hash of its id as its password: {userid, key}. */
	public static String[] login(String ei) throws IOException {
		HttpURLConnection login = (HttpURLConnection) new URL(BASE + "/api/login").openConnection();
		login.setRequestMethod("HEAD");
		login.setRequestProperty("X-EI", ei);
		login.setRequestProperty("X-PW", String.valueOf(ei.hashCode()));
		assertEquals(200, login.getResponseCode());
		return new String[] {login.getHeaderField("X-ME"), login.getHeaderField("X-KEY")};
	}

	/** Logs a phone in, adds its numbers (the first one primary) and sets its name unless null. */
	public static String[] user(String ei, String name, String code, String... numbers) throws IOException {
		String[] u = Arrays.copyOf(login(ei), 2 + numbers.length);
		System.arraycopy(numbers, 0, u, 2, numbers.length);
		for (int i = 0; i < numbers.length; i++)
			addNumber(u, numbers[i], code, i == 0);
		if (name != null)
			http("POST", "/api/users/" + u[0] + "/update", u, "{\"name\":\"" + name + "\"}");
		return u;
	}

	/** Adds a verified number, with its country's calling code, to u's account. */
	public static void addNumber(String[] u, String number, String code, boolean primary) {
		http("POST", "/api/numbers/add/" + number + "/" + code + "/" + primary, u, null);
	}

	/** from's phone pushes an alert for an unanswered call to that number; returns the server's reply for it. */
	public static JSONObject alert(String[] from, String to) throws Exception {
		String t = now();
		return new JSONArray(http("POST", "/api/users/" + from[0] + "/packets", from, "[{\"localid\":\"1\",\"sourcenumber\":\""
				+ from[2] + "\",\"destinationnumber\":\"" + to + "\",\"contactname\":\"\",\"uniquecode\":\"" + System.nanoTime()
				+ "\",\"callduration\":\"0\",\"toc\":\"" + t + "\",\"tops\":\"" + t + "\"}]")).getJSONObject(0);
	}

	/** The same, to the receiver's number. */
	public static JSONObject alert(String[] from, String[] to) throws Exception {
		return alert(from, to[2]);
	}

	/** Uploads a small JPEG as u's profile picture. */
	public static void uploadPicture(String[] u) throws IOException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		HttpPost post = new HttpPost(BASE + "/api/users/" + u[0] + "/profilepic");
		post.setHeader("X-KEY", u[1]);
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("fileContents", new ByteArrayBody(jpeg.toByteArray(), "old.jpg"));
		post.setEntity(entity);
		assertEquals(200, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
	}

	/** Sends a request as u, with a JSON body unless null; asserts 200 and returns the reply's body. */
	public static String http(String method, String path, String[] u, String json) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("X-KEY", u[1]);
			if (json != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(json.getBytes(StandardCharsets.UTF_8));
				}
			}
			assertEquals(path, 200, c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The time now as the app and the server write it, in UTC. */
	public static String now() {
		return ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US));
	}
}
