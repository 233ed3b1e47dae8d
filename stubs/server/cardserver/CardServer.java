/*
 * Stand-in for the card backend, which cannot be had here. A small JDK-only HTTP server
 * (com.sun.net.httpserver) that answers every request the app makes,
 * computing each reply from the request and from the data loaded at start from a plain-text
 * data file (stubs/server/data.txt; its format is described at its top). All state is in memory.
 *
 * Run from the project root:  java stubs/server/cardserver/CardServer.java [port] [dataFile]
 * (defaults 8086 and stubs/server/data.txt; binds 127.0.0.1). Tests: CardServer.start(0, file).
 */
package cardserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

public class CardServer {

	/** Private half of the project's key pair; the app's RSAUtil holds the public half. */
	private static final String PRIVATE_KEY = "MIICdQIBADANBgkqhkiG9w0BAQEFAASCAl8wggJbAgEAAoGBALslVPY3x21SBJ0xpRVaxssDpisBVapJS2SvJ/KujhGe8mRubMUpt3cU92mFcgJWi9lomjnbvpu2w76LeP9pyvhbi0CXFt+TvC8xbkG9hCR/7tRh+clx2hZPIxbY6H1XwCKPuD591+FTb4fA5fikTIJ+6WgYL2GGTLUBgpkUsaI5AgMBAAECgYARKx5VfS4ALy1Jr3d900dX8gSBPvzZI6K1QKVZS96wKqUBhijX2JkiZUvCRDH+mWp4fjJh2vEsT1K7TQfDZLTwNiioHtjNhX8WnRGC3xGmXGPHnZsLgsJ0N2GEzA8rLJqzQClrObymQijJ9O/GEGnIMFX3Nj/YIs74hjn4ugs7oQJBAN9G/PGcMk6TMt2MtZvoWbee2/FF4HCicQ7dJ/UlS+75nXLFasij7APNNHbdRlL9RTSXJttmrkum3/dL2jrTlpECQQDWkr+CvMbefuVvM4bOLu3rcgCJB76lcDFCoFf5INkLci+0OiRmgqKY8ZfdafWTMpQzgKzkIW42I/MoGuEKurUpAkAzM79L1OsAc+clQWBgWX9BiY+cm86lZcsRgovoPt5T9jAyIq2jR1wXXxaZ75Jx85zMO6FwjPKJbMJNnrpz5RPRAkB3Rk+qjuFFIOjMranLxw5+CHr/sQxqzjizvonodDfyQuD9oCxHx2o29mTisVnPHxh+oJJ6pZKsCcPKkVZzLmIxAkBWkb3swza0j/ucDE0Io1V060wYhsCbdEEn0/vIzmXIpVpObohbC4qDJZRWtBhApJxZFKM41Bx8LVg1Oyr8MGAU";
	private static final String JSON = "application/json;charset=UTF-8";
	private static final String MOBILE_PATH = "/front/mobile/";
	private static final int PAGE = 10;
	/** Radius in metres of the distance tiers "1", "2", "3" of the nearby screens. */
	private static final int[] TIERS = {1000, 3000, 5000};

	static { System.setProperty("java.awt.headless", "true"); }

	// ---- data (loaded from the data file) ----
	static final class Card { String no, login, pwd, status, valid; long fen; }
	record Trade(String cardNo, String date, String type, long orderFen, long payFen, long feeFen, String remark) {}
	record Msg(int id, String date, String title, String content) {}
	record Merchant(String id, String name, String voc, String area, String circle, double lat, double lng,
			String phone, String pic, String addr, String desc) {}
	record Shop(String id, String merchantId, String name, String phone, String addr, double lat, double lng) {}
	record SpMerchant(String id, String name, String voc, Set<String> tags, String area, double lat, double lng,
			String phone, String pic, String nice, String addr, String cheap, String desc) {}
	static final class Bill { String txm, title, month; long fen; boolean paid; }
	static final class Order { String id, login, type, remark; long fen, fee; List<Bill> bills; boolean paid; }
	static final class Session { String id, login, captcha; final List<Bill> bills = new ArrayList<>(); Session(String id) { this.id = id; } }

	private final Map<String, Card> cards = new LinkedHashMap<>();
	private final List<Trade> trades = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final List<String[]> vocations = new ArrayList<>(), areas = new ArrayList<>(), circles = new ArrayList<>();
	private final List<Merchant> merchants = new ArrayList<>();
	private final List<Shop> shops = new ArrayList<>();
	private final List<String[]> spVocations = new ArrayList<>(), spTags = new ArrayList<>(), spAreas = new ArrayList<>();
	private final List<SpMerchant> spMerchants = new ArrayList<>();
	private final Map<String, Bill> bills = new LinkedHashMap<>();
	private final Map<String, String[]> fees = new HashMap<>();
	private final Set<String> pictures = new HashSet<>();
	private String[] version = {"1", "1.0", "", ""};
	private byte[] apk = new byte[0];

	// ---- runtime state ----
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Order> orders = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final PrivateKey privateKey;
	private int orderSeq;
	private HttpServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
		String file = args.length > 1 ? args[1] : "stubs/server/data.txt";
		CardServer s = start(port, file);
		System.out.println("CardServer (card backend stand-in) listening on http://127.0.0.1:" + s.port() + "/ with data " + file);
	}

	public static CardServer start(int port, String dataFile) throws IOException {
		CardServer s = new CardServer(dataFile);
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s::handle);
		s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "cardserver"); t.setDaemon(true); return t; });
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public int port() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); executor.shutdownNow(); }

	/** The code the session's current captcha picture shows (null when none is pending). */
	public synchronized String captchaOf(String sessionId) {
		Session s = sessions.get(sessionId);
		return s == null ? null : s.captcha;
	}

	private CardServer(String dataFile) throws IOException {
		try {
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
		} catch (Exception e) {
			throw new IOException(e);
		}
		load(Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8));
	}

	// ---- data file ----
	private void load(List<String> lines) throws IOException {
		int n = 0;
		for (String line : lines) {
			n++;
			if (line.isBlank() || line.trim().startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
			try {
				switch (f[0]) {
				case "card" -> { Card c = new Card(); c.no = f[1]; c.login = f[2]; c.pwd = f[3]; c.fen = fen(f[4]); c.status = f[5]; c.valid = f[6]; cards.put(c.no, c); }
				case "trade" -> trades.add(new Trade(f[1], f[2], f[3], fen(f[4]), fen(f[5]), fen(f[6]), f[7]));
				case "msg" -> msgs.add(new Msg(Integer.parseInt(f[1]), f[2], f[3], f[4]));
				case "vocation" -> vocations.add(new String[] {f[1], f[2], f[3]});
				case "area" -> areas.add(new String[] {f[1], f[2]});
				case "circle" -> circles.add(new String[] {f[1], f[2]});
				case "merchant" -> merchants.add(new Merchant(f[1], f[2], f[3], f[4], f[5], Double.parseDouble(f[6]), Double.parseDouble(f[7]), f[8], pic(f[9]), f[10], f[11]));
				case "shop" -> shops.add(new Shop(f[1], f[2], f[3], f[4], f[5], Double.parseDouble(f[6]), Double.parseDouble(f[7])));
				case "spvocation" -> spVocations.add(new String[] {f[1], f[2]});
				case "sptag" -> spTags.add(new String[] {f[1], f[2], f[3]});
				case "sparea" -> spAreas.add(new String[] {f[1], f[2]});
				case "spmerchant" -> spMerchants.add(new SpMerchant(f[1], f[2], f[3], new HashSet<>(Arrays.asList(f[4].split(","))), f[5],
						Double.parseDouble(f[6]), Double.parseDouble(f[7]), f[8], pic(f[9]), f[10], f[11], f[12], f[13]));
				case "bill" -> { Bill b = new Bill(); b.txm = f[1]; b.title = f[2]; b.fen = fen(f[3]); b.month = f[4]; bills.put(b.txm, b); }
				case "fee" -> fees.put(f[1], new String[] {f[2], f[3]});
				case "version" -> version = new String[] {f[1], f[2], f[3], f[4]};
				case "apk" -> {
					byte[] text = f[2].getBytes(StandardCharsets.UTF_8);
					apk = new byte[Integer.parseInt(f[1])];
					for (int i = 0; i < apk.length; i++) apk[i] = text[i % text.length];
				}
				default -> throw new IllegalArgumentException("unknown record " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException("data file line " + n + ": " + e, e);
			}
		}
	}

	private String pic(String path) { pictures.add(path); return path; }

	// ---- HTTP ----
	private static final class Req {
		final Map<String, String> p = new HashMap<>();
		String sid, setCookie;
		String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
	}

	private record Reply(int status, String type, byte[] body) {}

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req();
		Reply reply;
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getRawPath();
			int semi = path.toLowerCase().indexOf(";jsessionid=");
			if (semi >= 0) {
				r.sid = path.substring(semi + 12);
				path = path.substring(0, semi);
			}
			if (r.sid == null || r.sid.isEmpty()) r.sid = cookie(ex);
			parseForm(ex.getRequestURI().getRawQuery(), r.p);
			parseForm(new String(body, StandardCharsets.UTF_8), r.p);
			synchronized (this) {
				reply = route(path, r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = json(res(0, "服务器处理出错：" + e));
		}
		if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.setCookie + "; Path=/");
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		ex.getResponseBody().write(reply.body);
		ex.close();
	}

	private static String cookie(HttpExchange ex) {
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : header.split("[;,]")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals("JSESSIONID")) return kv[1].replace("\"", "");
			}
		return null;
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			into.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
	}

	/** URL-decodes once (also used for the values the app encodes twice). */
	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private Reply route(String path, Req r) {
		if (path.equals("/app/version.json")) {
			String v = toJson(List.of(obj("verCode", version[0], "verName", version[1], "title", version[2], "content", version[3])));
			return new Reply(200, "text/plain;charset=UTF-8", URLEncoder.encode(v, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
		}
		if (path.equals("/app/app.apk")) return new Reply(200, "application/vnd.android.package-archive", apk);
		if (pictures.contains(path)) return new Reply(200, "image/png", picture(path));
		if (!path.startsWith(MOBILE_PATH)) return notFound(path);
		String page = path.substring(MOBILE_PATH.length()), method = r.get("method");
		switch (page) {
		case "card_balance.jsp": return json(balance(r));
		case "_validate.jsp": return captcha(r);
		case "commercial_center.jsp": return json(res(1, "查询成功", "list", rows(circles, "commercial_center_id", "commercial_center_name")));
		case "card.do": case "trade.do": case "merchant.do": break;
		default: return notFound(path);
		}
		Object o = switch (page + ":" + method) {
		case "card.do:cardLogin" -> cardLogin(r);
		case "card.do:tradeQuery" -> tradeQuery(r);
		case "trade.do:phoneValidate" -> phoneValidate(r);
		case "trade.do:addZshClientinfo" -> addZshClientinfo(r);
		case "trade.do:addGgsyfTxm" -> addGgsyfTxm(r);
		case "trade.do:showGgsyfTxms" -> showGgsyfTxms(r);
		case "trade.do:clearGgsyfTxms" -> clearGgsyfTxms(r);
		case "trade.do:placeOrderGgsyf" -> placeOrderGgsyf(r);
		case "trade.do:process" -> process(r);
		case "merchant.do:queryMobileMessage" -> queryMobileMessage(r);
		case "merchant.do:queryNewMobileMessage" -> queryNewMobileMessage(r);
		case "merchant.do:queryMerchantListBySearch" -> queryMerchantListBySearch(r);
		case "merchant.do:queryVocation1" -> queryVocation1();
		case "merchant.do:queryVocation2" -> queryVocation2(r);
		case "merchant.do:queryArea" -> res(1, "查询成功", "areaList", rows(areas, "areaId", "areaName"));
		case "merchant.do:queryMerchantListByGPS" -> queryMerchantListByGPS(r);
		case "merchant.do:queryMerchantByid" -> queryMerchantByid(r);
		case "merchant.do:queryMerchantSPListBySearch" -> queryMerchantSPListBySearch(r);
		case "merchant.do:queryMerchantSPVocation" -> res(1, "查询成功", "vocations", rows(spVocations, "vocation_id", "vocation_name"));
		case "merchant.do:queryMerchantSPVocationTag" -> queryMerchantSPVocationTag(r);
		case "merchant.do:queryMerchantSPArea" -> res(1, "查询成功", "areas", rows(spAreas, "area_id", "area_name"));
		case "merchant.do:queryMerchantSPListByGPS" -> queryMerchantSPListByGPS(r);
		case "merchant.do:queryMerchantSPById" -> queryMerchantSPById(r);
		default -> res(0, "不支持的请求：" + page + "?method=" + method);
		};
		return json(o);
	}

	private static Reply notFound(String path) {
		return new Reply(404, JSON, toJson(res(0, "请求的地址不存在：" + path)).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(Object o) { return new Reply(200, JSON, toJson(o).getBytes(StandardCharsets.UTF_8)); }

	// ---- sessions, password, captcha ----
	private Session logged(Req r) {
		Session s = r.sid == null ? null : sessions.get(r.sid);
		return s != null && s.login != null ? s : null;
	}

	/** A session under the given id (one the client already holds), or under a new id sent as a cookie. */
	private Session newSession(Req r, String id) {
		if (id == null || id.isEmpty()) {
			byte[] b = new byte[16];
			random.nextBytes(b);
			id = r.setCookie = hex(b);
		}
		Session s = new Session(id);
		sessions.put(id, s);
		return s;
	}

	/** Decrypts RSAUtil.byte2hex(RSAUtil.encrypt(password.getBytes())); null when it is not such a value. */
	private String decrypt(String hexText) {
		try {
			if (hexText.isEmpty() || hexText.length() % 2 != 0) return null;
			byte[] b = new byte[hexText.length() / 2];
			for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, privateKey);
			return new String(c.doFinal(b), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Compares with the session's captcha; a code serves one check only. */
	private static boolean captchaOk(Session s, String code) {
		boolean ok = s.captcha != null && s.captcha.equals(code.trim());
		s.captcha = null;
		return ok;
	}

	private Reply captcha(Req r) {
		Session s = r.sid == null ? null : sessions.get(r.sid);
		if (s == null) s = newSession(r, r.sid);
		s.captcha = String.format("%04d", random.nextInt(10000));
		System.out.println("captcha for session " + s.id + ": " + s.captcha);
		return new Reply(200, "image/png", captchaImage(s.captcha));
	}

	/** 5x7 dot-matrix digits, drawn without fonts so that it works on a headless JDK. */
	private static final String[] GLYPHS = {
		"01110100011001110101110011000101110", "00100011000010000100001000010001110",
		"01110100010000100010001000100011111", "11110000010000101110000010000111110",
		"00010001100101010010111110001000010", "11111100001111000001000011000101110",
		"00110010001000011110100011000101110", "11111000010001000100010000100001000",
		"01110100011000101110100011000101110", "01110100011000101111000010001001100"};

	private byte[] captchaImage(String code) {
		int cell = 3, w = code.length() * 24 + 12, h = 36;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(235, 240, 230));
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(180 + random.nextInt(50), 180 + random.nextInt(50), 180 + random.nextInt(50)));
			g.drawLine(random.nextInt(w), random.nextInt(h), random.nextInt(w), random.nextInt(h));
		}
		for (int d = 0; d < code.length(); d++) {
			String glyph = GLYPHS[code.charAt(d) - '0'];
			int x0 = 8 + d * 24 + random.nextInt(3), y0 = 4 + random.nextInt(8);
			g.setColor(new Color(random.nextInt(100), random.nextInt(100), 60 + random.nextInt(100)));
			for (int i = 0; i < 35; i++)
				if (glyph.charAt(i) == '1') g.fillRect(x0 + (i % 5) * cell, y0 + (i / 5) * cell, cell, cell);
		}
		g.dispose();
		return png(img);
	}

	/** A merchant picture: a colour computed from its path, framed. */
	private static byte[] picture(String path) {
		BufferedImage img = new BufferedImage(96, 72, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = new Color(Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.55f, 0.85f));
		g.setColor(c.darker());
		g.fillRect(0, 0, 96, 72);
		g.setColor(c);
		g.fillRect(6, 6, 84, 60);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- account ----
	private Object cardLogin(Req r) {
		Session s = newSession(r, null);
		String login = dec(r.get("loginname")).trim(), pwd = decrypt(r.get("password"));
		if (login.isEmpty() || pwd == null) return res(0, "卡号或密码格式不正确", "sessionid", s.id);
		List<Map<String, Object>> nos = new ArrayList<>();
		boolean match = false;
		for (Card c : cards.values())
			if (c.login.equals(login)) {
				nos.add(obj("cardNo", c.no));
				match |= c.pwd.equals(pwd);
			}
		if (!match) return res(0, "卡号或密码错误", "sessionid", s.id);
		s.login = login;
		return res(1, "登录成功", "sessionid", s.id, "cardNos", nos);
	}

	private Object balance(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Card c : cards.values())
			if (c.login.equals(s.login)) rows.add(obj("cardNo", c.no, "balanceYuan", yuan(c.fen), "cardStatus", c.status, "validDate", c.valid));
		return res(1, "查询成功", "rows", rows);
	}

	private Object tradeQuery(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		Card c = cards.get(r.get("cardNo"));
		if (c == null || !c.login.equals(s.login)) return res(0, "该卡号不属于当前登录用户");
		List<Map<String, Object>> list = new ArrayList<>();
		List<Trade> newestFirst = new ArrayList<>(trades);
		java.util.Collections.reverse(newestFirst);
		newestFirst.stream().filter(t -> t.cardNo.equals(c.no)).sorted(Comparator.comparing(Trade::date).reversed())
				.forEach(t -> list.add(obj("tradeTypeName", t.type, "orderMoneyYuan", yuan(t.orderFen), "payMoneyYuan", yuan(t.payFen),
						"tradeFeeYuan", yuan(t.feeFen), "payDate", t.date, "remark", t.remark)));
		if (list.isEmpty()) return res(0, "该卡暂无交易记录");
		return res(1, "查询成功，共" + list.size() + "条", "list", list);
	}

	// ---- orders and payment ----
	private Object phoneValidate(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		if (!captchaOk(s, r.get("validateCode"))) return res(0, "验证码错误，请重新输入");
		String phone = r.get("phoneNo");
		if (!phone.matches("1\\d{10}")) return res(0, "手机号码格式不正确");
		Long fen = fenOrNull(r.get("money"));
		if (fen == null || fen <= 0) return res(0, "充值金额不正确");
		return order(s, "106", fen, "手机号：" + phone, null);
	}

	private Object addZshClientinfo(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		if (!captchaOk(s, r.get("validateCode"))) return res(0, "验证码错误，请重新输入");
		String name = dec(r.get("clientName")).trim(), phone = r.get("clientPhone"), jyk = r.get("jykNo");
		if (name.isEmpty()) return res(0, "请输入持卡人姓名");
		if (!phone.matches("[0-9-]{7,20}")) return res(0, "联系电话格式不正确");
		if (!jyk.matches("10001131\\d{11}")) return res(0, "加油卡卡号必须是以10001131开头的19位数字");
		Long fen = fenOrNull(r.get("orderMoneyYuan"));
		if (fen == null || fen <= 0) return res(0, "充值金额不正确");
		return order(s, "101", fen, "加油卡：" + jyk + "（" + name + "，" + phone + "）", null);
	}

	private Object addGgsyfTxm(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		if (!captchaOk(s, r.get("validateCode"))) return res(0, "验证码错误，请重新输入");
		Bill b = bills.get(r.get("txm"));
		if (b == null) return res(0, "条形码不存在，请核对");
		if (b.paid) return res(0, "该账单已缴费");
		if (s.bills.contains(b)) return res(0, "该账单已添加");
		s.bills.add(b);
		return res(1, "添加成功，当前共" + s.bills.size() + "笔账单");
	}

	private Object showGgsyfTxms(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		List<Map<String, Object>> items = new ArrayList<>();
		long total = 0;
		for (Bill b : s.bills) {
			items.add(obj("fz_title", b.title, "txm", b.txm, "moneyYuan", yuan(b.fen), "accMonth", b.month));
			total += b.fen;
		}
		return res(1, "共" + items.size() + "笔账单", "itemsCount", String.valueOf(items.size()), "totalPriceYuan", yuan(total), "items", items);
	}

	private Object clearGgsyfTxms(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		s.bills.clear();
		return res(1, "账单已清空");
	}

	private Object placeOrderGgsyf(Req r) {
		Session s = logged(r);
		if (s == null) return res(0, "请先登录");
		if (!captchaOk(s, r.get("validateCode"))) return res(0, "验证码错误，请重新输入");
		if (s.bills.isEmpty()) return res(0, "请先添加账单");
		long total = 0;
		StringBuilder txms = new StringBuilder();
		for (Bill b : s.bills) {
			if (b.paid) return res(0, "账单" + b.txm + "已缴费，请清空后重新添加");
			total += b.fen;
			txms.append(txms.length() == 0 ? "" : "，").append(b.title).append(b.txm);
		}
		return order(s, "102", total, "账单：" + txms, new ArrayList<>(s.bills));
	}

	private Object order(Session s, String type, long fen, String remark, List<Bill> billList) {
		Order o = new Order();
		o.id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++orderSeq);
		o.login = s.login;
		o.type = type;
		o.fen = fen;
		o.fee = fees.containsKey(type) ? new BigDecimal(fen).multiply(new BigDecimal(fees.get(type)[1])).movePointLeft(2)
				.setScale(0, RoundingMode.HALF_UP).longValue() : 0;
		o.remark = remark;
		o.bills = billList;
		orders.put(o.id, o);
		return res(1, "订单已生成，请支付", "strOrderID", o.id, "payMoneyFeng", o.fen + o.fee, "payMoneyYuan", yuan(o.fen + o.fee),
				"orderMoneyYuan", yuan(o.fen), "feeMoneyYuan", yuan(o.fee));
	}

	/** 1 paid; -1 final failure; 0 retry (wrong captcha, card or password). */
	private Object process(Req r) {
		Session s = logged(r);
		if (s == null) return res(-1, "登录已失效，请重新登录");
		if (!captchaOk(s, r.get("validateCode"))) return res(0, "验证码错误，请重新输入");
		Card c = cards.get(r.get("cardNo"));
		if (c == null || !c.login.equals(s.login)) return res(0, "请选择您本人的赢点卡");
		String pwd = decrypt(r.get("password"));
		if (pwd == null || !pwd.equals(c.pwd)) return res(0, "支付密码错误，请重新输入");
		Order o = orders.get(r.get("strOrderID"));
		if (o == null || !o.login.equals(s.login)) return res(-1, "订单不存在");
		if (o.paid) return res(-1, "该订单已支付，请勿重复支付");
		long pay = o.fen + o.fee;
		if (c.fen < pay) return res(-1, "卡内余额不足（余额" + yuan(c.fen) + "元，应付" + yuan(pay) + "元）");
		c.fen -= pay;
		o.paid = true;
		if (o.bills != null) {
			for (Bill b : o.bills) b.paid = true;
			s.bills.removeAll(o.bills);
		}
		String typeName = fees.containsKey(o.type) ? fees.get(o.type)[0] : o.type;
		trades.add(new Trade(c.no, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), typeName, o.fen, pay, o.fee, o.remark));
		return res(1, "支付成功，卡内余额" + yuan(c.fen) + "元", "strOrderID", o.id);
	}

	// ---- messages ----
	private Object queryMobileMessage(Req r) {
		List<Map<String, Object>> list = new ArrayList<>();
		msgs.stream().sorted(Comparator.comparingInt(Msg::id).reversed())
				.forEach(m -> list.add(obj("id", String.valueOf(m.id), "title", m.title, "content", m.content, "createDate", m.date)));
		return page(r, list, "msgList", "暂无消息");
	}

	private Object queryNewMobileMessage(Req r) {
		Msg newest = msgs.stream().max(Comparator.comparingInt(Msg::id)).orElse(null);
		String last = r.get("id");
		int lastId;
		try {
			lastId = last.isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(last);
		} catch (NumberFormatException e) {
			return res(0, "消息编号不正确");
		}
		if (newest == null || newest.id <= lastId) return res(0, "没有新消息");
		return res(1, "有新消息", "msgs", List.of(obj("id", String.valueOf(newest.id), "title", newest.title, "content", newest.content)));
	}

	// ---- contracted merchants ----
	private String parentOf(String vocationId) {
		for (String[] v : vocations) if (v[0].equals(vocationId)) return v[2];
		return "";
	}

	private boolean vocationMatches(String wanted, String vocationId) {
		return wanted.isEmpty() || wanted.equals(vocationId) || wanted.equals(parentOf(vocationId));
	}

	private Object queryVocation1() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String[] v : vocations)
			if (v[2].isEmpty()) list.add(obj("vocationId", v[0], "vocationName", v[1], "sonVocationCount",
					(int) vocations.stream().filter(c -> c[2].equals(v[0])).count()));
		return res(1, "查询成功", "vocations", list);
	}

	private Object queryVocation2(Req r) {
		String parent = r.get("vocationId");
		if (vocations.stream().noneMatch(v -> v[0].equals(parent) && v[2].isEmpty())) return res(0, "行业不存在");
		List<Map<String, Object>> list = new ArrayList<>();
		for (String[] v : vocations) if (v[2].equals(parent)) list.add(obj("vocationId", v[0], "vocationName", v[1]));
		return res(1, "查询成功", "vocations", list);
	}

	private Object queryMerchantListBySearch(Req r) {
		String voc = r.get("vocationId"), area = r.get("areaId"), circle = r.get("merchantCircleId"), name = dec(r.get("merchantName")).trim();
		List<Map<String, Object>> list = new ArrayList<>();
		for (Merchant m : merchants)
			if (vocationMatches(voc, m.voc) && (area.isEmpty() || area.equals(m.area)) && (circle.isEmpty() || circle.equals(m.circle))
					&& m.name.contains(name))
				list.add(obj("merchantViewId", m.id, "merchantName", m.name, "imageAddress", m.pic, "merchantAddr", m.addr, "linkPhone", m.phone));
		return page(r, list, "merchants", "没有找到符合条件的商户");
	}

	private Object queryMerchantListByGPS(Req r) {
		double[] at = position(r);
		int radius = radius(r);
		if (at == null) return res(0, "无法获取您的位置");
		if (radius < 0) return res(0, "距离参数不正确");
		String voc = r.get("vocationId");
		List<Object[]> near = new ArrayList<>();
		for (Merchant m : merchants) {
			long d = distance(at[0], at[1], m.lat, m.lng);
			if (d <= radius && vocationMatches(voc, m.voc))
				near.add(new Object[] {d, obj("merchant_view_id", m.id, "merchant_name", m.name, "image_address", m.pic, "merchant_addr", m.addr,
						"distance", d, "link_phone", m.phone, "lat", m.lat, "lng", m.lng)});
		}
		return page(r, nearestFirst(near), "merchantGPSList", "附近" + radius + "米内没有商户");
	}

	private Object queryMerchantByid(Req r) {
		String id = r.get("merchantViewId");
		Merchant m = merchants.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
		if (m == null) return res(0, "商户不存在");
		List<Map<String, Object>> childs = new ArrayList<>();
		for (Shop s : shops)
			if (s.merchantId.equals(id))
				childs.add(obj("merchantViewId", s.id, "merchantName", s.name, "merchantAddr", s.addr, "linkPhone", s.phone, "lat", s.lat, "lng", s.lng));
		return res(1, "查询成功", "merchantViewId", m.id, "merchantName", m.name, "merchantDesc", m.desc, "imageAddress", m.pic,
				"merchantAddr", m.addr, "linkPhone", m.phone, "lat", m.lat, "lng", m.lng, "merchantChilds", childs);
	}

	// ---- special-offer merchants ----
	private static Map<String, Object> spRow(SpMerchant m) {
		return obj("id", m.id, "picUrl", m.pic, "address", m.addr, "merchant_name", m.name, "is_nice", m.nice, "telephone", m.phone, "cheapInfo", m.cheap);
	}

	private boolean spMatches(SpMerchant m, String voc, String tag) {
		return (voc.isEmpty() || voc.equals(m.voc)) && (tag.isEmpty() || m.tags.contains(tag));
	}

	private Object queryMerchantSPListBySearch(Req r) {
		String voc = r.get("vocationId"), tag = r.get("tagId"), area = r.get("areaId"), text = dec(r.get("searchText")).trim();
		List<Map<String, Object>> list = new ArrayList<>();
		for (SpMerchant m : spMerchants)
			if (spMatches(m, voc, tag) && (area.isEmpty() || area.equals(m.area))
					&& (m.name.contains(text) || m.cheap.contains(text) || m.addr.contains(text)))
				list.add(spRow(m));
		return page(r, list, "merchants", "没有找到符合条件的特惠商户");
	}

	private Object queryMerchantSPVocationTag(Req r) {
		String voc = r.get("vocationId");
		if (spVocations.stream().noneMatch(v -> v[0].equals(voc))) return res(0, "行业不存在");
		List<Map<String, Object>> list = new ArrayList<>();
		for (String[] t : spTags) if (t[1].equals(voc)) list.add(obj("tagId", t[0], "tagName", t[2]));
		return res(1, "查询成功", "vocationTags", list);
	}

	private Object queryMerchantSPListByGPS(Req r) {
		double[] at = position(r);
		int radius = radius(r);
		if (at == null) return res(0, "无法获取您的位置");
		if (radius < 0) return res(0, "距离参数不正确");
		String voc = r.get("vocationId"), tag = r.get("tagId");
		List<Object[]> near = new ArrayList<>();
		for (SpMerchant m : spMerchants) {
			long d = distance(at[0], at[1], m.lat, m.lng);
			if (d <= radius && spMatches(m, voc, tag))
				near.add(new Object[] {d, obj("id", m.id, "merchant_name", m.name, "picUrl", m.pic, "address", m.addr, "distance", d,
						"telephone", m.phone, "lat", m.lat, "lng", m.lng, "cheapInfo", m.cheap)});
		}
		return page(r, nearestFirst(near), "mspGPSList", "附近" + radius + "米内没有特惠商户");
	}

	private Object queryMerchantSPById(Req r) {
		String id = r.get("id");
		SpMerchant m = spMerchants.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
		if (m == null) return res(0, "商户不存在");
		return res(1, "查询成功", "id", m.id, "merchant_name", m.name, "picUrl", m.pic, "address", m.addr, "description", m.desc,
				"telephone", m.phone, "cheapInfo", m.cheap, "is_nice", m.nice, "lat", m.lat, "lng", m.lng);
	}

	// ---- distance and paging ----
	private static double[] position(Req r) {
		try {
			double lat = Double.parseDouble(r.get("lat")), lng = Double.parseDouble(r.get("lng"));
			return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 && (lat != 0 || lng != 0) ? new double[] {lat, lng} : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int radius(Req r) {
		String t = r.get("distance");
		return t.matches("[1-3]") ? TIERS[t.charAt(0) - '1'] : -1;
	}

	/** Haversine distance in whole metres. */
	private static long distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> nearestFirst(List<Object[]> near) {
		near.sort(Comparator.comparingLong(o -> (Long) o[0]));
		List<Map<String, Object>> list = new ArrayList<>();
		for (Object[] o : near) list.add((Map<String, Object>) o[1]);
		return list;
	}

	/** Serves page pageNo (absent = 1) of PAGE rows; past the end an empty list. No rows at all: code 0. */
	private static Object page(Req r, List<Map<String, Object>> all, String key, String emptyComment) {
		if (all.isEmpty()) return res(0, emptyComment);
		int no;
		try {
			no = r.get("pageNo").isEmpty() ? 1 : Integer.parseInt(r.get("pageNo"));
		} catch (NumberFormatException e) {
			no = 0;
		}
		if (no < 1) return res(0, "页码不正确");
		int count = (all.size() + PAGE - 1) / PAGE;
		List<Map<String, Object>> rows = no > count ? List.of() : all.subList((no - 1) * PAGE, Math.min(no * PAGE, all.size()));
		return res(1, "共" + all.size() + "条", "pageNo", no, "pageCount", count, "hasNextPage", no < count, key, rows);
	}

	// ---- small helpers: money, JSON ----
	private static long fen(String yuan) { return new BigDecimal(yuan).movePointRight(2).longValueExact(); }

	private static Long fenOrNull(String yuan) {
		try {
			return fen(yuan);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String yuan(long fen) { return BigDecimal.valueOf(fen, 2).toPlainString(); }

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x));
		return sb.toString();
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A reply object: responseCode, responseComment, then the given fields. */
	private static Map<String, Object> res(int code, String comment, Object... kv) {
		Map<String, Object> m = obj("responseCode", code, "responseComment", comment);
		m.putAll(obj(kv));
		return m;
	}

	private static List<Map<String, Object>> rows(List<String[]> table, String idKey, String nameKey) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String[] t : table) list.add(obj(idKey, t[0], nameKey, t[1]));
		return list;
	}

	private static String toJson(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Map<?, ?> m) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : m.entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof Collection<?> c) {
			StringBuilder sb = new StringBuilder("[");
			for (Object x : c) sb.append(sb.length() > 1 ? "," : "").append(toJson(x));
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : o.toString().toCharArray()) {
			switch (ch) {
			case '"' -> sb.append("\\\"");
			case '\\' -> sb.append("\\\\");
			case '\n' -> sb.append("\\n");
			case '\r' -> sb.append("\\r");
			case '\t' -> sb.append("\\t");
			default -> sb.append(ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
			}
		}
		return sb.append('"').toString();
	}
}
