/*
 * Stand-in for the native SIP engine libgsip and the provider's server, which can't be had here.
 * This is the server side: it loads its data from the file named by system property gsip.data
 * (default stubs/gsip/server.txt; the file describes its own format) and answers the GUI messages
 * that Engine.sendGUIMessage passes on. The JSON keys and values are the values of the app's string
 * resources, read from the file named by system property gsip.strings (default
 * src/main/res/values/strings.xml). Only the engine's thread touches this state; load() starts afresh.
 */
package gsip;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server {

	static final int PAGE = 20;
	static final Map<String, String> strings = new HashMap<String, String>();
	static final Random random = new Random();

	static String[] server;
	static String area;
	/** brand code -> name, URL, IVR number */
	static Map<String, String[]> brands;
	/** user -> password, balance */
	static Map<String, String[]> accounts;
	/** auth_user -> directory user */
	static Map<String, User> users;
	/** digits -> "answer" or "busy", hang-up seconds */
	static Map<String, String[]> numbers;
	/** the update file's URL the engine offers (code 700) after a registration; "" = none, set by a test */
	public static String update = "";

	static class User {
		String id, pin, pass, btn, name, cell, nick, device, dnd, push = "", recovery = "";
		boolean online;
		int hangup;
		/** friend auth_user -> the nick this user gave it, in rUserid order */
		TreeMap<String, String> links = new TreeMap<String, String>();
		/** the users this user lets see its name and cell */
		Set<String> approved = new HashSet<String>();
		/** numbers uploaded by MCONTACTSYNC */
		SortedSet<String> uploaded = new TreeSet<String>();
	}

	static {
		load();
	}

	public static void load() {
		try {
			String xml = new String(Files.readAllBytes(Paths.get(System.getProperty("gsip.strings",
					"src/main/res/values/strings.xml"))), "UTF-8");
			Matcher m = Pattern.compile("<string name=\"([^\"]+)\">([^<]*)</string>").matcher(xml);
			while (m.find()) {
				strings.put(m.group(1), m.group(2));
			}
			brands = new HashMap<String, String[]>();
			accounts = new HashMap<String, String[]>();
			users = new HashMap<String, User>();
			numbers = new HashMap<String, String[]>();
			update = "";
			for (String line : Files.readAllLines(Paths.get(System.getProperty("gsip.data", "stubs/gsip/server.txt")))) {
				String[] f = line.split("\\|", -1);
				if (line.startsWith("#") || f.length < 2) {
					continue;
				}
				if (f[0].equals("server")) {
					server = new String[] { f[1], f[2], f[3] };
				} else if (f[0].equals("area")) {
					area = f[1];
				} else if (f[0].equals("brand")) {
					brands.put(f[1], new String[] { f[2], f[3], f[4] });
				} else if (f[0].equals("account")) {
					accounts.put(f[1], new String[] { f[2], f[3] });
				} else if (f[0].equals("user")) {
					User u = new User();
					u.id = f[1];
					u.pin = f[2];
					u.pass = f[3];
					u.btn = f[4];
					u.name = f[5];
					u.cell = f[6];
					u.nick = f[7];
					u.device = f[8];
					u.dnd = f[9];
					u.online = f[10].equals("1");
					u.hangup = Integer.parseInt(f[11]);
					users.put(u.id, u);
				} else if (f[0].equals("link")) {
					users.get(f[1]).links.put(f[2], f[3]);
				} else if (f[0].equals("approve")) {
					users.get(f[1]).approved.add(f[2]);
				} else if (f[0].equals("number")) {
					numbers.put(f[1], new String[] { f[2], f[3] });
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("gsip: cannot read its data", e);
		}
	}

	/** The value of the app's string resource name: the key or value used on the wire. */
	static String k(String name) {
		String value = strings.get(name);
		if (value == null) {
			throw new IllegalStateException("gsip: strings.xml has no string " + name);
		}
		return value;
	}

	/** Outcome of an invite: {code, seconds after answer until the far end hangs up (0 = never)}. */
	static int[] dial(String number, String user, String pin, String pass, int isPBX) {
		String dialled = number.replaceAll("\\D", "");
		User caller = users.get(user);
		String[] account = accounts.get(user);
		boolean known = isPBX == 1 ? caller != null && caller.pin.equals(pin) && caller.pass.equals(pass)
				: account != null && account[0].equals(pass);
		User callee = users.get(dialled);
		String[] outside = numbers.get(dialled);
		if (!known || callee == caller && callee != null) {
			return new int[] { 400, 0 };
		}
		if (callee != null) {
			boolean friend = caller != null && callee.links.containsKey(caller.id);
			boolean busy = callee.dnd.equals("Y") || callee.dnd.equals("F") && !friend;
			return new int[] { busy ? 600 : 200, callee.hangup };
		}
		if (outside != null) {
			return new int[] { outside[0].equals("busy") ? 600 : 200, Integer.parseInt(outside[1]) };
		}
		return new int[] { 400, 0 };
	}

	/** The reply to a GUI message; sender is the user DraredexVoip passed with it. */
	static String reply(String sender, String request) {
		try {
			JSONObject q = new JSONObject(request);
			JSONObject r = new JSONObject();
			r.put(k("MSEQ"), q.optString("SCeq"));
			String method = q.optString(k("METHOD"));
			if (method.equals(k("MLogin"))) {
				login(q, r);
			} else if (method.equals(k("MSetting"))) {
				String[] account = accounts.get(q.optString(k("MUSER")));
				boolean ok = account != null && account[0].equals(q.optString("Token"));
				result(r, ok ? "Res_Ok" : "Res_NotFound", ok ? "" : "Unknown account.");
			} else if (method.equals(k("MHOLD")) || method.equals(k("MUNHOLD"))) {
				result(r, "Res_Ok", "");
			} else {
				User u = owner(q, sender);
				if (u == null) {
					result(r, method.equals(k("MPAGE")) ? "Res_Fail" : "Res_NotFound", "This device is not signed up.");
				} else if (method.equals(k("MUpdate"))) {
					update(q, r, u);
				} else if (method.equals(k("MPAGE"))) {
					page(q, r, u);
				} else if (method.equals(k("MGETEXTENSION")) || method.equals(k("MGETNUMBER"))) {
					list(q, r, u, method.equals(k("MGETEXTENSION")));
				} else if (method.equals(k("MCONTACTSYNC"))) {
					int found = 0;
					for (String entry : q.optString(k("fData")).split("\\|")) {
						String digits = entry.substring(entry.lastIndexOf(':') + 1).replaceAll("\\D", "");
						if (digits.length() == 0) {
							continue;
						}
						u.uploaded.add(digits);
						for (User f : users.values()) {
							if (f != u && !u.links.containsKey(f.id) && f.cell.length() >= 10 && digits.length() >= 10
									&& f.cell.endsWith(digits.substring(digits.length() - 10))) {
								u.links.put(f.id, "");
								found++;
							}
						}
					}
					r.put(k("fNewFriends"), String.valueOf(found));
					result(r, "Res_Ok", "");
				} else if (method.equals(k("MPresence"))) {
					String data = "";
					for (String id : u.links.keySet()) {
						data += users.get(id).online ? "1" : "0";
					}
					r.put(k("rCount"), String.valueOf(u.links.size()));
					r.put(k("rData"), data);
					result(r, "Res_Ok", "");
				} else if (method.equals(k("MPing"))) {
					u.online = !q.optString("Status").equals(k("PRESENSEOFF"));
					result(r, "Res_Ok", "");
				} else {
					result(r, "Res_Fail", "Unknown request.");
				}
			}
			return r.toString();
		} catch (JSONException e) {
			throw new IllegalStateException("gsip: bad GUI message " + request, e);
		}
	}

	/** MUSER, else the device id (the AuthPIN), else the user the message came with. */
	static User owner(JSONObject q, String sender) {
		String device = q.optString(k("fdevice_id"), q.optString("PIN"));
		User u = users.get(q.optString(k("MUSER")));
		for (User each : users.values()) {
			if (u == null && each.pin.equals(device)) {
				u = each;
			}
		}
		if (u == null) {
			u = users.get(sender);
		}
		if (u != null && device.length() > 0 && !device.equals(u.pin)) {
			System.out.println("gsip: device id " + device + " is not the pin of " + u.id);
		}
		return u;
	}

	/** The device is known by its imei, or by its model when it reports no imei. */
	static void login(JSONObject q, JSONObject r) throws JSONException {
		String device = q.optString("imei").length() > 0 ? q.optString("imei") : q.optString("model");
		User u = null;
		for (User each : users.values()) {
			if (each.device.equals(device)) {
				u = each;
			}
		}
		if (u == null && q.optString("create_account").equals("Y")) {
			String name = q.optString(k("fcname")).trim();
			if (name.length() == 0) {
				result(r, "Res_Fail", "Please enter your name.");
				return;
			}
			int extension = 10000;
			for (String id : users.keySet()) {
				if (id.startsWith(area)) {
					extension = Math.max(extension, Integer.parseInt(id.substring(4)));
				}
			}
			u = new User();
			u.id = area + (extension + 1);
			boolean taken = true;
			while (taken) {
				u.pin = String.valueOf(10000000 + random.nextInt(90000000));
				taken = false;
				for (User each : users.values()) {
					taken |= each.pin.equals(u.pin);
				}
			}
			u.pass = Long.toString(Math.abs(random.nextLong()), 36);
			u.btn = "555" + u.id.substring(2);
			u.name = name;
			u.cell = "";
			u.nick = "";
			u.device = device;
			u.dnd = "N";
			u.online = true;
			users.put(u.id, u);
		}
		if (u == null) {
			result(r, "Res_NotFound", "This device is not signed up.");
			return;
		}
		u.push = q.has(k("fPushId")) ? q.optString(k("fPushId")) : u.push;
		r.put(k("Auth_User"), u.id);
		r.put(k("AuthPIN"), u.pin);
		r.put(k("AuthPass"), u.pass);
		r.put(k("btn"), u.btn);
		r.put(k("fregistered_number"), u.cell);
		r.put(k("fcname"), u.name);
		r.put(k("fDND"), u.dnd);
		result(r, "Res_Ok", "");
	}

	static void update(JSONObject q, JSONObject r, User u) throws JSONException {
		String name = q.optString(k("fcname")).trim();
		if (q.has(k("fcname")) && (name.length() == 0 || name.length() > 20)) {
			result(r, "Res_Fail", "A name has 1 to 20 characters.");
		} else {
			u.cell = q.has(k("fregistered_number")) ? q.optString(k("fregistered_number")).replaceAll("\\D", "") : u.cell;
			u.name = q.has(k("fcname")) ? name : u.name;
			u.dnd = q.has(k("fDND")) ? q.optString(k("fDND")) : u.dnd;
			u.push = q.has(k("fPushId")) ? q.optString(k("fPushId")) : u.push;
			u.recovery = q.has(k("fRECCode")) ? q.optString(k("fRECCode")) + "@" + System.currentTimeMillis() : u.recovery;
			result(r, "Res_Ok", "");
		}
	}

	static void page(JSONObject q, JSONObject r, User u) throws JSONException {
		String event = q.optString(k("EVENT"));
		String extension = q.optString(k("fExtn")).replaceAll("\\D", "");
		String shown = extension.length() > 4 ? extension.substring(4) : extension;
		User f = users.get(extension);
		if (event.equals(k("MADD"))) {
			if (f == null) {
				result(r, "Res_NotFound", "Extension " + shown + " not found.");
			} else if (f == u) {
				result(r, "Res_Fail", "You cannot add your own extension.");
			} else {
				String nick = u.links.containsKey(f.id) ? u.links.get(f.id) : "";
				u.links.put(f.id, q.has(k("fNick")) ? q.optString(k("fNick")) : nick);
				if (q.optString(k("fApprove")).equals("Y")) {
					u.approved.add(f.id);
				}
				r.put(k("rUserid"), f.id);
				r.put(k("CName"), f.name);
				r.put(k("rCell_number"), f.cell);
				r.put(k("rApproved"), f.approved.contains(u.id) ? "Y" : "");
				r.put(k("rPresence"), f.online ? "1" : "0");
				result(r, "Res_Ok", "Extension " + shown + " added.");
			}
		} else if (event.equals(k("MEDIT")) || event.equals(k("MDEL"))) {
			if (!u.links.containsKey(extension)) {
				result(r, "Res_NotFound", "Extension " + shown + " is not in your list.");
			} else if (event.equals(k("MEDIT"))) {
				u.links.put(extension, q.optString(k("fNick")));
				result(r, "Res_Ok", "Nickname saved.");
			} else {
				u.links.remove(extension);
				result(r, "Res_Ok", "Extension " + shown + " removed.");
			}
		} else if (event.equals(k("MAPPROVE"))) {
			if (f == null) {
				result(r, "Res_NotFound", "Extension " + shown + " not found.");
			} else {
				u.approved.add(f.id);
				result(r, "Res_Ok", "");
			}
		} else {
			result(r, "Res_Fail", "Unknown request.");
		}
	}

	/** One page of the friend list or of the uploaded numbers, after the fIndex cursor (the last id sent). */
	static void list(JSONObject q, JSONObject r, User u, boolean friends) throws JSONException {
		String from = q.optString(k("fIndex"));
		SortedSet<String> ids = friends ? new TreeSet<String>(u.links.keySet()) : u.uploaded;
		JSONArray data = new JSONArray();
		String next = "";
		for (String id : from.length() == 0 ? ids : ids.tailSet(from + "\0")) {
			if (data.length() == PAGE) {
				next = from;
				break;
			}
			JSONObject o = new JSONObject();
			User f = users.get(id);
			if (friends) {
				String nick = u.links.get(id);
				o.put(k("fcname"), f.name);
				o.put(k("rCell_number"), f.cell);
				o.put(k("rUserid"), f.id);
				o.put(k("rNick"), nick.length() > 0 ? nick : f.nick);
				o.put(k("rApproved"), f.approved.contains(u.id) ? "Y" : "");
				o.put(k("rPresence"), f.online ? "1" : "0");
			} else {
				o.put(k("rNumber"), id);
			}
			data.put(o);
			from = id;
		}
		r.put("data", data);
		r.put(k("fNextIndex"), next);
		result(r, "Res_Ok", "");
	}

	/** Res_Fail is no resource: any code other than Res_Ok and Res_NotFound is a failure to the app. */
	static void result(JSONObject r, String code, String message) throws JSONException {
		r.put(k("MResCode"), code.equals("Res_Fail") ? code : k(code));
		if (message.length() > 0) {
			r.put(k("RES_MSG"), message);
		}
	}
}
