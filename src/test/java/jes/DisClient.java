/*
 * Test helper that drives the running program over HTTP and reads or writes its database over
 * JDBC. The get, post, postJson and upload helpers build requests and pass them to send, which
 * adds Basic authentication when a user is set and turns any non-200 answer into an
 * AssertionError. One HttpClient per instance keeps cookies, so calls from the same client share a
 * session. Static map, list and accounts helpers parse the JSON answers, while sql and query open
 * their own connection from jdbc.properties.
 */
package jes;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The tests' user: talks over HTTP to the running program (started by the build as jetty:run starts it)
 * and prepares its rows in the program's own database.
 */
public class DisClient {
	public static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Set with -Ddis.url; paths are appended as they are, so the base needs its trailing slash.
	 */
	private final String base = System.getProperty("dis.url", "http://127.0.0.1:8080/dis/");
	/**
	 * The CookieManager keeps whatever cookies the program sets, so later calls of this client
	 * carry the same session.
	 */
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String user;

	/** The default user of the sign-in stand-in. */
	public DisClient() {
		this(null);
	}

	/** The user that the sign-in stand-in signs in, named as the HTTP Basic user name. */
	public DisClient(String user) {
		this.user = user;
	}

	public String get(String path) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
	}

	public String post(String path, String... nameValues) throws Exception {
		StringJoiner form = new StringJoiner("&");
		// Arguments alternate name then value; an odd count fails on the last name, and a null
		// name or value fails in URLEncoder.
		for (int i = 0; i < nameValues.length; i += 2) {
			form.add(URLEncoder.encode(nameValues[i], StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
		}
		return send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())));
	}

	public String postJson(String path, Object body) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))));
	}

	/** Downloads a file (status 200 expected). */
	public byte[] download(String path) throws Exception {
		// Calls http.send directly rather than send, so no Authorization header is added here and
		// only cookies from earlier calls go along.
		HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(URI.create(base + path)).GET().build(),
				HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200) {
			throw new AssertionError(response.statusCode() + " " + response.uri());
		}
		return response.body();
	}

	/** Posts a multipart form: one file part named fileField, then the name/value fields. */
	public String upload(String path, String fileField, String fileName, byte[] file, String... nameValues) throws Exception {
		// nanoTime gives each call its own boundary, which must not appear inside the file bytes
		// or field values.
		String boundary = "----dis" + System.nanoTime();
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < nameValues.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n"
					+ nameValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	private String send(HttpRequest.Builder request) throws Exception {
		if (user != null) {
			// Basic credentials with an empty password: the name, a colon and nothing after it,
			// base64-encoded.
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)));
		}
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		// Any other status fails with the body attached for the test report, redirects included,
		// since the client does not follow them by default.
		if (response.statusCode() != 200) {
			throw new AssertionError(response.statusCode() + " " + response.uri() + "\n" + response.body());
		}
		return response.body();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> map(String json) throws Exception {
		return JSON.readValue(json, Map.class);
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> list(String json) throws Exception {
		return JSON.readValue(json, List.class);
	}

	/** An answer without its "result" entry. */
	public static Map<String, Object> withoutResult(Map<String, Object> answer) {
		// Removes in place and returns the same map, so the caller's map loses result too.
		answer.remove("result");
		return answer;
	}

	/** The template as getTemplateById.ajax answers it. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> template(String id) throws Exception {
		// Only the first element of the answer list is used; an empty list throws
		// IndexOutOfBoundsException.
		return (Map<String, Object>) list(get("getTemplateById.ajax?f=*.DIS0102&ssId=DIS&templateId=" + id)).get(0);
	}

	/** ACCT_NO of the rows, sorted. */
	@SuppressWarnings("unchecked")
	public static List<Object> accounts(Object rows) {
		// Natural-order sort: the values must be comparable to each other, and a row without
		// ACCT_NO gives null, which the sort cannot compare.
		return ((List<Map<String, Object>>) rows).stream().map(r -> r.get("ACCT_NO")).sorted().toList();
	}

	/** ACCT_NO of the rows of a grid page (commonColumnList), sorted, after checking the page's total (commonColumnListC). */
	public List<Object> accounts(String path, int total) throws Exception {
		Map<String, Object> page = map(get(path));
		// Jackson reads a small JSON number as Integer, so total is boxed to Integer for equals; a
		// Long or a string there fails the check.
		if (!Integer.valueOf(total).equals(page.get("commonColumnListC"))) {
			throw new AssertionError("total " + page.get("commonColumnListC") + " of " + path);
		}
		return accounts(page.get("commonColumnList"));
	}

	private static Connection connection() throws Exception {
		Properties p = new Properties();
		try (InputStream in = DisClient.class.getResourceAsStream("/jdbc.properties")) {
			p.load(in);
		}
		// A new connection per call, in auto-commit by JDBC default, so each statement commits as
		// it runs.
		return DriverManager.getConnection(p.getProperty("jdbc.url"), p.getProperty("jdbc.username"), p.getProperty("jdbc.password"));
	}

	/** Runs statements on the program's database, each with its own parameters: sql, params, sql, params... */
	public static void sql(Object... sqlAndParams) throws Exception {
		try (Connection c = connection()) {
			// Runs the pairs in order on one connection; a failing statement stops the rest, but
			// earlier ones stay committed.
			for (int i = 0; i < sqlAndParams.length; i += 2) {
				try (PreparedStatement ps = c.prepareStatement((String) sqlAndParams[i])) {
					Object[] params = (Object[]) sqlAndParams[i + 1];
					for (int j = 0; j < params.length; j++) {
						ps.setObject(j + 1, params[j]);
					}
					ps.execute();
				}
			}
		}
	}

	/** Rows of a query, each a list of its column values in order. */
	public static List<List<Object>> query(String sql, Object... params) throws Exception {
		List<List<Object>> rows = new java.util.ArrayList<>();
		try (Connection c = connection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int j = 0; j < params.length; j++) {
				ps.setObject(j + 1, params[j]);
			}
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					List<Object> row = new java.util.ArrayList<>();
					for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
						row.add(rs.getObject(j));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * Gathers parameters into the Object[] that sql expects after each statement; p() gives an
	 * empty array for statements without placeholders.
	 */
	public static Object[] p(Object... params) {
		return params;
	}
}
