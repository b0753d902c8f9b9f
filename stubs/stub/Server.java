// Stands in for City's content server: answers POST /city/<URL> (and the GET of an automatic refresh)
// as ExchangeThread reads it, each answer made from the request.
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import city.K;

/*
 * The command (u16 length + text) is a verb and NAME=value variables. Every answer first delivers the
 * inbox messages waiting for the request's x-city-appkey (records of type 0), then:
 *   no command (automatic refresh), CHECK   nothing else; "not modified" (type 4) when nothing waited
 *   MAIL [TEXT=..] [N=..]   queues N inbox messages (delivered with the next exchange); a page says so
 *   VARS A=1 B=2            a header (type 3) whose variables (133) are the command's
 *   REGISTER                makes up an account (uid, password, nick, e-mail), remembers it for the
 *                           appkey and answers with it as INFO (144)
 *   SETREGISTERINFO         x-city-register-info (uid + password) of a remembered account: its INFO,
 *                           remembered for this appkey too; else a page "wrong number or password"
 *   TRUST                   a page that needs the permission page (176 "+stub", 177..179); its SETVITRINA
 *                           shows whether it got the rights
 *   LIST UID=a;b SITE=c     a page carrying those saved lists (Message.init: blocks 137..148), saying so
 *   KPSTYLE BACK=RRGGBB     a page sending a KP style of that background (164), offering it as KP
 *                           style 1 (169, so the page asks permission) with a SETKPSTYLE 1 link
 *   PAGE TITLE=.. [TRUST=id] CMD=text ..   a page titled TITLE linking each other variable's command
 *                           ({do CMD}text); with TRUST it needs the permission page (176 "+id")
 *   anything else           a page (type 1) showing the command, its variables (also as its 133, UID also
 *                           as its UIDLIST 137) and the headers
 * A command with the variable SLOW gets its answer in ten parts, 0.3 s apart.
 */
public class Server implements HttpHandler {
	// the saved lists of blocks 137..148 (Message.init)
	private static final List<String> LISTS = Arrays.asList("UID", "EMAIL", "CHAT", "FORUM", "MESSAGE", "ATTACH",
			"SUBJECT", "", "SS", "", "REASON", "SITE");
	private static final String STYLE = "35 = 1\nstyle 1: back=#F0F8FF text=#000000 left=4 right=4 top=4 gap=3\n";

	private final int port;
	private HttpServer http;
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, List<byte[]>> queues = new HashMap<String, List<byte[]>>();
	private int lastId = 0;
	private String lastCommand;
	private Headers lastHeaders = new Headers();

	public Server(int port) {
		this.port = port;
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(port), 0);
		http.createContext("/city/", this);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	// the last request's command (null for an automatic refresh) and headers
	public synchronized String lastCommand() {
		return lastCommand;
	}

	public synchronized String lastHeader(String name) {
		return lastHeaders.getFirst(name);
	}

	// queues an inbox message for the application key
	public synchronized void mail(String appKey, String text) throws IOException {
		int id = ++lastId;
		byte[] m = page("Письмо " + id, null, Book.quote(text), "{do CITY}Входящие", "{do ROOT}В начало").message(id, false);
		List<byte[]> q = queues.get(appKey);
		if (q == null) {
			queues.put(appKey, q = new ArrayList<byte[]>());
		}
		q.add(m);
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		byte[] in = readAll(ex.getRequestBody());
		String command = in.length < 2 ? null : K.toString(in, 2, 2 + K.m_(in, 0));
		lastCommand = command;
		lastHeaders = new Headers();
		lastHeaders.putAll(ex.getRequestHeaders());
		String key = lastHeader("x-city-appkey");
		String info = lastHeader("x-city-register-info");
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + key + ": " + command);

		String verb = "";
		Map<String, String> vars = new LinkedHashMap<String, String>();
		if (command != null) {
			int p = command.indexOf(' ');
			verb = p < 0 ? command : command.substring(0, p);
			Vector v = K.D_(p < 0 ? "" : command.substring(p), ' ');
			for (int i = 0; i < v.size(); i++) {
				String s = (String) v.elementAt(i);
				int e = s.indexOf('=');
				vars.put(e < 0 ? s : s.substring(0, e), e < 0 ? "" : K.g_(s.substring(e + 1)));
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<byte[]> q = queues.remove(key);
		if (q != null) {
			for (byte[] m : q) {
				record(out, 0, m);
			}
		}
		if (verb.isEmpty() || verb.equals("CHECK")) {
			if (q == null) {
				record(out, 4, new byte[0]);
			}
		} else if (verb.equals("MAIL")) {
			int n = vars.containsKey("N") ? Integer.parseInt(vars.get("N")) : 1;
			for (int i = 0; i < n; i++) {
				mail(key, vars.containsKey("TEXT") ? vars.get("TEXT") : "Письмо от сервера-заглушки.");
			}
			record(out, 1, page("Почта", null, "Писем в очереди: " + n + ". Они придут при следующем обмене.",
					"{do CITY}Входящие", "{do ROOT}В начало").message(0, false));
		} else if (verb.equals("VARS")) {
			StringBuilder sb = new StringBuilder("133 = list");
			for (Map.Entry<String, String> e : vars.entrySet()) {
				sb.append(" \"").append(e.getKey()).append('=').append(e.getValue().replace('"', '\'')).append('"');
			}
			record(out, 3, new Book(sb.toString(), null).message(0, true));
		} else if (verb.equals("REGISTER")) {
			int n = accounts.size() + 1;
			String[] a = { String.valueOf(10000000 + n), String.valueOf(100000 + n * 7919 % 900000), "Гость" + n,
					"guest" + n + "@localhost" };
			accounts.put(key, a);
			record(out, 1, account("Регистрация", a));
		} else if (verb.equals("SETREGISTERINFO")) {
			String[] found = null;
			for (String[] a : accounts.values()) {
				if ((a[0] + a[1]).equals(info)) {
					found = a;
				}
			}
			if (found != null) {
				accounts.put(key, found);
				record(out, 1, account("Вход", found));
			} else {
				record(out, 1, page("Вход", null, "Неверный номер или пароль.", "{do ROOT}В начало").message(0, false));
			}
		} else if (verb.equals("LIST")) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : vars.entrySet()) {
				sb.append(LISTS.indexOf(e.getKey()) + 137).append(" = list");
				for (String item : e.getValue().split(";")) {
					sb.append(" \"").append(item).append('"');
				}
				sb.append('\n');
			}
			record(out, 1, page("Списки", sb.toString(), "Получены: " + Book.quote(String.join(" ", vars.keySet())),
					"{do ROOT}В начало").message(0, false));
		} else if (verb.equals("TRUST")) {
			record(out, 1, page("Проверка", "176 = \"+stub\"\n177 = \"localhost\"\n178 = \"Проверка\"\n179 = \"ECHO PINFO\"\n",
					"Страница, которой нужно разрешение.", "{do SETVITRINA}Сделать витриной", "{do ROOT}В начало").message(0, false));
		} else if (verb.equals("KPSTYLE")) {
			String style = "back=#" + vars.get("BACK") + " text=#000000 left=10 right=10 top=8 gap=3";
			record(out, 1, page("Стиль сервера", "style 164 1: " + style + "\nstyle 169 1: " + style + "\n",
					"Фон " + Book.quote(vars.get("BACK")) + ": стиль телефона.", "{do SETKPSTYLE 1}Сохранить стиль",
					"{do ROOT}В начало").message(0, false));
		} else if (verb.equals("PAGE")) {
			List<String> l = new ArrayList<String>();
			for (Map.Entry<String, String> e : vars.entrySet()) {
				if (!e.getKey().equals("TITLE") && !e.getKey().equals("TRUST")) {
					l.add("{do " + e.getKey() + "}" + Book.quote(e.getValue()));
				}
			}
			l.add("{do ROOT}В начало");
			String title = vars.containsKey("TITLE") ? vars.get("TITLE") : verb;
			String trust = vars.containsKey("TRUST") ? "176 = \"+" + vars.get("TRUST") + "\"\n177 = \"localhost\"\n178 = \""
					+ title.replace('"', '\'') + "\"\n" : null;
			record(out, 1, page(title, trust, l.toArray(new String[0])).message(0, false));
		} else {
			List<String> l = new ArrayList<String>();
			StringBuilder h = new StringBuilder("133 = list");
			l.add("Команда: " + Book.quote(verb));
			for (Map.Entry<String, String> e : vars.entrySet()) {
				if (e.getValue().isEmpty()) {
					l.add(Book.quote(e.getKey()));
				} else {
					h.append(" \"").append(e.getKey()).append('=').append(e.getValue().replace('"', '\'')).append('"');
					l.add(Book.quote(e.getKey() + " = ") + "{subst *" + e.getKey() + "}");
				}
			}
			h.append('\n');
			if (vars.containsKey("UID")) {
				h.append("137 = list \"").append(vars.get("UID").replace('"', '\'')).append("\"\n");
				l.add("{if SELECTUID}В списке номеров: " + Book.quote(vars.get("UID")) + "{endif}");
			}
			l.add("Ключ: " + Book.quote(String.valueOf(key)));
			l.add("Регистрация: " + Book.quote(String.valueOf(info)));
			l.add("{do ROOT}В начало");
			record(out, 1, page("Ответ сервера", h.toString(), l.toArray(new String[0])).message(0, false));
		}

		byte[] r = out.toByteArray();
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, r.length);
		OutputStream os = ex.getResponseBody();
		// SLOW=1: the answer comes in ten parts, 0.3 s apart
		int parts = vars.containsKey("SLOW") ? 10 : 1;
		for (int i = 0; i < parts; i++) {
			os.write(r, r.length * i / parts, r.length * (i + 1) / parts - r.length * i / parts);
			os.flush();
			if (parts > 1) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			}
		}
		os.close();
	}

	private byte[] account(String title, String[] a) throws IOException {
		return page(title, "144 = list \"" + a[0] + "\" \"" + a[1] + "\" \"" + a[2] + "\" \"" + a[3] + "\"\n",
				"Номер: " + a[0], "Пароль: " + a[1], "Имя: " + a[2], "{do ROOT}В начало").message(0, false);
	}

	// a one-frame message: the title, then one paragraph a line; extra: more header lines
	private static Book page(String title, String extra, String... lines) throws IOException {
		StringBuilder sb = new StringBuilder("0 = @a\n").append(STYLE);
		sb.append(extra == null ? "" : extra).append("[a]\n{center}{font 1}").append(Book.quote(title)).append("{font 0}\n");
		for (String s : lines) {
			sb.append(s).append('\n');
		}
		return new Book(sb.toString(), null);
	}

	// a response record: type, u32 length, payload
	private static void record(ByteArrayOutputStream out, int type, byte[] b) {
		out.write(type);
		for (int i = 0; i < 4; i++) {
			out.write(b.length >> (8 * i));
		}
		out.write(b, 0, b.length);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	// java -cp target/classes stub.Server [port]
	public static void main(String[] args) throws IOException {
		new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8642).start();
	}
}
