/*
 * Stand-in for the native SIP engine libgsip and the provider's server, which can't be had here.
 * gsip.c hands every native of DraredexVoip to the static method of the same name below. Each
 * answer is worked out on the engine's own thread, a moment after the native call has returned,
 * and goes back through the service's callBack, BrandInfoCb, UpdateTsCb and UpdateRegStat.
 * Server.java holds the server's data (stubs/gsip/server.txt) and its replies to GUI messages.
 * System property gsip.delay: milliseconds between engine events (default 300).
 */
package gsip;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Engine {

	static final long STEP = Long.getLong("gsip.delay", 300L);
	static final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "gsip");
		t.setDaemon(true);
		return t;
	});
	static final AtomicInteger callIds = new AtomicInteger();
	static volatile Object service;
	static volatile boolean mute;
	/** NAT pings received, for a test to read */
	public static volatile int natPings;
	static String brandCode = "";
	static final Set<String> calls = new HashSet<String>();

	public static boolean InitCoreEngine(Object voip, String tri1, String tri2, String ti, String tp, String pti,
			String ptp, String brand_code, String brand_name, String brand_url, String brand_ivr,
			int tresolver_ip_indx, String tresolver_ts, String app_version, int last_reg_stat, int master_ip_indx,
			String senderID) {
		service = voip;
		later(STEP, () -> {
			brandCode = brand_code;
			String[] brand = Server.brands.get(brand_code);
			String name = brand == null ? "INVALID BRAND" : brand[0];
			if (ti.length() < 7 || pti.length() < 7 || !name.equals(brand_name)) {
				brandInfo();
			}
		});
		return true;
	}

	public static void RefreshTurboInfo() {
		later(STEP, Engine::brandInfo);
	}

	public static void ReleaseCoreEngine() {
		service = null;
		later(0, calls::clear);
	}

	/** An empty ip is an unregister, which gets no answer; nor does a register for an unknown brand (no server to reach). */
	public static String sendRegister(String user, String pin, String pass, String localip, String imsi, String mcc,
			int isPBX) {
		if (localip.length() > 0) {
			later(STEP, () -> {
				String[] account = Server.accounts.get(user);
				if (!Server.brands.containsKey(brandCode)) {
					return;
				}
				// split("|") drops empty trailing fields, so both bodies end with a non-empty one.
				if (account != null && account[0].equals(pass)) {
					callBack(201, "Registered|" + brandUrl() + "||" + account[1] + "|120|x", "", isPBX);
					call("UpdateRegStat", 1);
					if (isPBX == 0 && Server.update.length() > 0) {
						callBack(700, Server.update, "", isPBX);
					}
				} else {
					callBack(401, "Not Registered|" + brandUrl() + "||x", "", isPBX);
					call("UpdateRegStat", 0);
				}
			});
		}
		return "";
	}

	public static boolean getBalance(String user, int isPBX) {
		later(STEP, () -> {
			String[] account = Server.accounts.get(user);
			if (account != null) {
				callBack(202, "BAL " + account[1], "", isPBX);
			}
		});
		return true;
	}

	public static boolean sendGUIMessage(String user, String msgbody, int isPBX) {
		later(STEP, () -> {
			String request = new String(Base64.getMimeDecoder().decode(msgbody), StandardCharsets.UTF_8);
			String reply = Server.reply(user, request);
			System.out.println("gsip: " + request + " -> " + reply);
			callBack(212, Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8)), "", isPBX);
		});
		return true;
	}

	/** DraredexVoip passes the dialled number first: user is the number, ppin the caller, ppass its pin, puid its password. */
	public static String sendInvite(String user, String ppin, String ppass, String puid, String vnumber, String cname,
			String ip, String rtp_port, String mcc, int isPBX) {
		String cid = "gsip" + callIds.incrementAndGet() + "-" + System.currentTimeMillis() + "@127.0.0.1";
		later(STEP, () -> {
			int[] answer = Server.dial(user, ppin, ppass, puid, isPBX);
			calls.add(cid);
			callBack(100, "Trying", cid, isPBX);
			if (answer[0] != 200) {
				later(STEP, () -> end(cid, answer[0], answer[0] == 600 ? "Busy Here" : "Not Found", isPBX));
				return;
			}
			later(STEP, () -> progress(cid, 180, "Ringing", isPBX));
			later(3 * STEP, () -> progress(cid, 200, "OK", isPBX));
			if (answer[1] > 0) {
				later(3 * STEP + answer[1] * 1000L, () -> end(cid, 900, "Call Ended", isPBX));
			}
		});
		return cid;
	}

	public static boolean sendRinging(String user, String cid, String port, String mediaip, int sig_port,
			int media_port, String apptype, String codec, int vbr, int isPBX) {
		later(0, () -> calls.add(cid));
		return true;
	}

	/** The caller of a pushed call gives up or hangs up: 900 for that call id, if the app rang it (a test plays the caller). */
	public static void hangUp(String cid) {
		later(0, () -> end(cid, 900, "Call Ended", 1));
	}

	public static boolean sendAnswer(String user, String cid, String rtp_port, int isPBX) {
		return true;
	}

	public static boolean sendBye(String user, String cid, int isPBX) {
		later(STEP, () -> end(cid, 900, "Call Ended", isPBX));
		return true;
	}

	public static boolean sendDTMF(String user, String cid, int key, int isPBX) {
		return true;
	}

	public static boolean SyncCallId(String user, String cid, int isPBX) {
		return true;
	}

	public static int sendNatPing(int isPBX) {
		natPings++;
		return 1;
	}

	public static int SendTEXTData(String vnumber, String msg, int count) {
		return 1;
	}

	public static boolean setMicMute(int isMute) {
		mute = isMute == 1;
		return true;
	}

	public static boolean getMicMute() {
		return mute;
	}

	static void brandInfo() {
		String[] brand = Server.brands.get(brandCode);
		String ip = Server.server[0];
		call("BrandInfoCb", bytes(ip), bytes(ip), bytes(brand == null ? "0" : ip), bytes(brand == null ? "0" : Server.server[1]),
				bytes(ip), bytes(Server.server[2]), bytes(brand == null ? "INVALID BRAND" : brand[0]),
				bytes(brandUrl()), bytes(brand == null ? "" : brand[2]), bytes("Y"), 0, 0);
		call("UpdateTsCb", bytes(String.valueOf(System.currentTimeMillis() / 1000)));
	}

	static String brandUrl() {
		String[] brand = Server.brands.get(brandCode);
		return brand == null ? "" : brand[1];
	}

	static void progress(String cid, int code, String body, int isPBX) {
		if (calls.contains(cid)) {
			callBack(code, body, cid, isPBX);
		}
	}

	static void end(String cid, int code, String body, int isPBX) {
		if (calls.remove(cid)) {
			callBack(code, body, cid, isPBX);
		}
	}

	/** The body goes out as "<code><body>"; trimCode takes the code off again. */
	static void callBack(int code, String body, String cid, int isPBX) {
		byte[] text = bytes(code + body);
		call("callBack", text, code, text.length, bytes(cid), isPBX);
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static void call(String name, Object... args) {
		Object voip = service;
		if (voip == null) {
			return;
		}
		for (Class c = voip.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					try {
						m.setAccessible(true);
						m.invoke(voip, args);
					} catch (Exception e) {
						System.out.println("gsip: " + name + " threw");
						e.printStackTrace(System.out);
					}
					return;
				}
			}
		}
	}

	static void later(long ms, Runnable task) {
		thread.schedule(() -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				e.printStackTrace(System.out);
			}
		}, ms, TimeUnit.MILLISECONDS);
	}
}
