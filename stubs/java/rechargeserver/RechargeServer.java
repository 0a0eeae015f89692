/*
 * Stand-in for the recharge company's server (not part of the app), written from the app's
 * request and response classes: an HTTP endpoint on a loopback port, and a GreenMail host
 * (SMTP 25, IMAP 143 on 127.0.0.1) whose responder answers each mail sent to the server's
 * address. All state is in memory: the seeded sellers, their user trees, the keys issued at
 * inscription and every recharge received.
 */
package rechargeserver;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jakarta.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeServer {
    /** The address the app mails its requests to. */
    public static final String SERVER_EMAIL = "postmaster@mail.rechargeserver.example";
    /** The key both sides know for the inscription exchange. */
    public static final String INSCRIPTION_KEY = "YOUR_16_CHAR_KEY";

    public final Map<String, Account> accounts = new HashMap<>();
    public final List<JSONObject> recharges = new ArrayList<>();

    private final SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private HttpServer http;
    private GreenMail mail;
    private Thread responder;
    private volatile boolean running;
    private volatile int answered;
    private String url;

    /** A top seller of the server, with no parent. */
    public synchronized Account seed(String mail, String name, String code, double credit) {
        Account account = new Account(mail, name, code, credit);
        accounts.put(mail, account);
        return account;
    }

    public String getUrl() {
        return url;
    }

    public void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        url = "http://localhost:" + http.getAddress().getPort();

        mail = new GreenMail(new ServerSetup[]{
                new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)})
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        running = true;
        responder = new Thread(this::answerMail, "mail-responder");
        responder.setDaemon(true);
        responder.start();
    }

    /** How many mails to the server are not answered yet. */
    public int pending() {
        try {
            GreenMailUser user = mail.getUserManager().getUserByEmail(SERVER_EMAIL);
            return user == null ? 0 : mail.getManagers().getImapHostManager().getInbox(user).getMessageCount() - answered;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() throws InterruptedException {
        running = false;
        responder.join();
        http.stop(0);
        mail.stop();
    }

    // ---------- transports ----------

    private void serveHttp(HttpExchange exchange) {
        int code = 500;
        String response = "";
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String from = form.get("mail");
            Account account;
            synchronized (this) {
                account = accounts.get(from);
            }
            if (exchange.getRequestURI().getPath().endsWith("/money")) {
                // The plain credit refresh of the recharge screen.
                if (account == null || account.key == null
                        || !hmac(account.key, form.get("body")).equals(form.get("hash"))) {
                    code = 406;
                } else {
                    synchronized (this) {
                        response = new JSONObject().put("credit", account.credit).put("periodo", account.periodo).toString();
                    }
                    code = 200;
                }
            } else {
                String[] key = new String[1];
                JSONObject reply = handle(from, form.get("subject"), form.get("body"), form.get("hash"), key);
                if (reply == null) {
                    code = 406;
                } else {
                    response = new JSONObject().put("body", encrypt(reply.toString(), key[0])).toString();
                    code = 200;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            response = "";
        }
        try {
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0)
                exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    /** Reads every new mail in the server's inbox and mails the reply to its sender. */
    private void answerMail() {
        Set<Long> done = new HashSet<>();
        while (running) {
            try {
                GreenMailUser user = mail.getUserManager().getUserByEmail(SERVER_EMAIL);
                if (user != null) {
                    MailFolder inbox = mail.getManagers().getImapHostManager().getInbox(user);
                    for (StoredMessage stored : inbox.getMessages()) {
                        if (!done.add(stored.getUid()))
                            continue;
                        try {
                            answer(stored.getMimeMessage());
                        } finally {
                            answered++;
                        }
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void answer(MimeMessage message) throws Exception {
        String from = message.getFrom()[0].toString();
        String[] key = new String[1];
        String[] replySubject = new String[1];
        JSONObject reply = handle(from, message.getSubject(), message.getContent().toString(), null, key, replySubject);
        if (reply != null)
            GreenMailUtil.sendTextEmail(from, SERVER_EMAIL, encrypt(replySubject[0], key[0]),
                    encrypt(reply.toString(), key[0]), mail.getSmtp().getServerSetup());
    }

    // ---------- requests ----------

    JSONObject handle(String from, String subject, String body, String hash, String[] key) throws Exception {
        return handle(from, subject, body, hash, key, new String[1]);
    }

    /**
     * Finds the key the subject was encrypted with: the one issued to the sender, or the
     * inscription key for an inscription. With a hash (the HTTP path) it must match that key.
     * Returns the reply, or null when no key fits.
     */
    synchronized JSONObject handle(String from, String subject, String body, String hash, String[] key,
                                   String[] replySubject) throws Exception {
        Account account = accounts.get(from);
        String plain = null;
        for (String candidate : new String[]{account == null ? null : account.key, INSCRIPTION_KEY}) {
            if (candidate == null || (hash != null && !hmac(candidate, body).equals(hash)))
                continue;
            try {
                plain = decrypt(subject, candidate);
            } catch (Exception e) {
                continue;
            }
            if (plain.matches("[a-z_0-9]+:.*") && (candidate.equals(INSCRIPTION_KEY) == plain.startsWith("inscription:"))) {
                key[0] = candidate;
                break;
            }
            plain = null;
        }
        if (plain == null)
            return null;
        String prefix = plain.substring(0, plain.indexOf(':'));
        String json = decrypt(body, key[0]);
        replySubject[0] = prefix;
        switch (prefix) {
            case "inscription":
                replySubject[0] = "updated_inscription";
                return inscription(from, account, new JSONObject(json));
            case "recharge":
                replySubject[0] = "updated_state";
                return recharge(account, new JSONObject(json));
            case "update":
                replySubject[0] = "updated_state";
                return update(account, new JSONArray(json));
            case "update_tree":
                // the sender heads his own tree, with his users under him
                replySubject[0] = "updated_tree";
                return new JSONObject().put("hijos", new JSONArray().put(account.toTree()));
            case "search_f":
                return search(new JSONObject(json));
            case "cancel_r":
                return cancel(account, new JSONObject(json));
            case "resume_r":
                return resume(account, new JSONObject(json));
            default:
                return userRequest(prefix, account, new JSONObject(json));
        }
    }

    private JSONObject inscription(String from, Account account, JSONObject request) throws Exception {
        if (account == null || !account.code.equals(request.getString("code")))
            return new JSONObject().put("error", "El código de inscripción no es válido para " + from);
        account.key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        int count = 0;
        for (JSONObject r : recharges)
            if (r.getString("owner").equals(from))
                count = Math.max(count, r.getInt("id"));
        return account.money(url).put("text", account.key).put("count_recharge", count);
    }

    private JSONObject recharge(Account account, JSONObject request) throws Exception {
        JSONArray received = request.getJSONArray("recharges");
        Set<Integer> fresh = new HashSet<>();
        for (int i = 0; i < received.length(); i++) {
            JSONObject r = received.getJSONObject(i);
            recharges.add(new JSONObject().put("id", r.getInt("id")).put("owner", account.mail)
                    .put("client", r.getString("client")).put("number", r.getString("number"))
                    .put("amount", r.getInt("amount")).put("state", "Processing").put("mensaje", "En proceso")
                    .put("solicited", new Date().getTime()));
            fresh.add(r.getInt("id"));
        }
        JSONArray states = new JSONArray();
        if (request.has("need_update")) {
            JSONArray ids = request.getJSONArray("need_update");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject r = find(account, ids.getJSONObject(i).getInt("id"));
                if (r != null) {
                    if (!fresh.contains(r.getInt("id")))
                        advance(account, r);
                    states.put(state(r));
                }
            }
        }
        return account.money(url).put("recharges", states);
    }

    private JSONObject update(Account account, JSONArray ids) throws Exception {
        JSONArray states = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject r = find(account, ids.getJSONObject(i).getInt("id"));
            if (r != null) {
                advance(account, r);
                states.put(state(r));
            }
        }
        return account.money(url).put("recharges", states);
    }

    /** A recharge in process is completed, taking its amount from the credit, or failed. */
    private void advance(Account account, JSONObject r) throws Exception {
        if (!r.getString("state").equals("Processing"))
            return;
        String failure = !account.enabled ? "Usuario deshabilitado" : !account.creditActive ? "Saldo desactivado"
                : account.credit < r.getInt("amount") ? "Saldo insuficiente" : null;
        if (failure == null) {
            account.credit -= r.getInt("amount");
            r.put("state", "Completed").put("mensaje", "Recarga realizada");
        } else {
            r.put("state", "Failed").put("mensaje", failure);
        }
        r.put("processed", new Date().getTime());
    }

    private JSONObject search(JSONObject request) throws Exception {
        Date since = day.parse(request.getString("date"));
        JSONArray results = new JSONArray();
        for (JSONObject r : recharges) {
            if (!r.getString("number").contains(request.getString("phone")) || r.getLong("solicited") < since.getTime())
                continue;
            results.put(new JSONObject().put("name", r.getString("client")).put("phone", r.getString("number"))
                    .put("seller", accounts.get(r.getString("owner")).name)
                    .put("solicited_date", dateTime.format(new Date(r.getLong("solicited"))))
                    .put("processed_date", dateTime.format(new Date(r.optLong("processed", r.getLong("solicited")))))
                    .put("mount", r.getInt("amount")).put("state", r.getString("state")).put("mensaje", r.getString("mensaje")));
        }
        return new JSONObject().put("results", results);
    }

    private JSONObject cancel(Account account, JSONObject request) throws Exception {
        JSONObject r = find(account, request.getInt("recharge_id"));
        if (r == null || !r.getString("number").equals(request.getString("number")))
            return error("La recarga no existe en el servidor");
        if (r.getString("state").equals("Completed"))
            return error("La recarga ya fue completada y no puede cancelarse");
        r.put("state", "Canceled").put("mensaje", "Cancelada por el vendedor");
        return new JSONObject().put("recharge", state(r));
    }

    private JSONObject resume(Account account, JSONObject request) throws Exception {
        Account user = accounts.get(request.getString("user"));
        if (user == null || !user.isUnder(account))
            return error("El usuario no pertenece a su árbol");
        long start = day.parse(request.getString("start_date")).getTime();
        long end = day.parse(request.getString("end_date")).getTime() + 24L * 3600 * 1000;
        JSONArray hijos = new JSONArray();
        int totalCount = 0, totalAmount = 0;
        for (Account a : user.subtree()) {
            int count = 0, amount = 0;
            for (JSONObject r : recharges) {
                if (r.getString("owner").equals(a.mail) && r.getString("state").equals("Completed")
                        && r.getLong("solicited") >= start && r.getLong("solicited") < end) {
                    count++;
                    amount += r.getInt("amount");
                }
            }
            totalCount += count;
            totalAmount += amount;
            hijos.put(new JSONObject().put("mail", a.mail).put("resumen", count + " recargas, " + amount + " CUC"));
        }
        return new JSONObject().put("hijos", hijos).put("message", user.name + ": " + totalCount
                + " recargas completadas, " + totalAmount + " CUC, del " + request.getString("start_date")
                + " al " + request.getString("end_date"));
    }

    /** The requests that change the sender's user tree. */
    private JSONObject userRequest(String prefix, Account account, JSONObject request) throws Exception {
        if (prefix.equals("create_u")) {
            Account parent = accounts.get(request.getString("responsable"));
            JSONObject u = request.getJSONObject("user");
            if (parent == null || !parent.isUnder(account))
                return error("El responsable no pertenece a su árbol");
            if (accounts.containsKey(u.getString("email")))
                return error("Ya existe un usuario con el correo " + u.getString("email"));
            Account child = new Account(u.getString("email"), u.getString("name"), u.getString("code"), u.getDouble("credit"));
            child.phone = u.getString("phone");
            child.cost = u.getString("cost");
            child.passw = u.getString("passw");
            child.parent = parent;
            parent.children.add(child);
            accounts.put(child.mail, child);
            return message("El usuario " + child.name + " fue creado");
        }
        JSONObject u = request.optJSONObject("user");
        Account user = accounts.get(u != null ? u.getString("email") : request.getString("user"));
        if (user == null || user == account || !user.isUnder(account))
            return error("El usuario no pertenece a su árbol");
        switch (prefix) {
            case "edit_u":
                accounts.remove(user.mail);
                for (JSONObject r : recharges)
                    if (r.getString("owner").equals(user.mail))
                        r.put("owner", u.getString("new_email"));
                user.mail = u.getString("new_email");
                user.name = u.getString("name");
                user.phone = u.getString("phone");
                user.cost = u.getString("cost");
                if (u.has("passw"))
                    user.passw = u.getString("passw");
                accounts.put(user.mail, user);
                return message("El usuario " + user.name + " fue editado");
            case "activate_u":
                user.enabled = request.getString("action").equals("activate");
                return message("El usuario " + user.name + (user.enabled ? " fue habilitado" : " fue deshabilitado"));
            case "activate_cr":
                user.creditActive = request.getString("action").equals("activate");
                return message("El saldo de " + user.name + (user.creditActive ? " fue activado" : " fue desactivado"));
            case "assign_cr":
                double credit = request.getDouble("credit");
                if (user.credit + credit < 0)
                    return error("El usuario " + user.name + " no tiene saldo suficiente");
                user.credit += credit;
                return message("El saldo de " + user.name + " es ahora " + user.credit + " CUC");
            case "cr_tree":
                for (Account a : user.subtree())
                    a.credit += request.getDouble("credit");
                return message("Se asignaron " + request.getDouble("credit") + " CUC al árbol de " + user.name);
            case "credit_0":
                user.credit = 0;
                return message("El saldo de " + user.name + " es ahora 0 CUC");
            case "re_inscript":
                GreenMailUtil.sendTextEmail(user.mail, SERVER_EMAIL, "Inscripción",
                        "Su código de inscripción es " + user.code, mail.getSmtp().getServerSetup());
                return message("Se envió el código de inscripción a " + user.mail);
            default:
                return error("Petición desconocida: " + prefix);
        }
    }

    private JSONObject find(Account account, int id) throws Exception {
        for (JSONObject r : recharges)
            if (r.getInt("id") == id && r.getString("owner").equals(account.mail))
                return r;
        return null;
    }

    private static JSONObject state(JSONObject r) throws Exception {
        return new JSONObject().put("id", r.getInt("id")).put("state", r.getString("state")).put("mensaje", r.getString("mensaje"));
    }

    private static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text);
    }

    private static JSONObject error(String text) throws Exception {
        return new JSONObject().put("have_errors", true).put("message", text);
    }

    // ---------- cipher and signature, as the app makes them ----------

    public static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(bytes));
        return cipher;
    }

    /** HMAC-SHA256 of the body, keyed with each half of the key reversed and upper-cased. */
    static String hmac(String key, String body) throws Exception {
        int half = key.length() / 2;
        String macKey = (new StringBuilder(key.substring(0, half)).reverse().toString()
                + new StringBuilder(key.substring(half)).reverse()).toUpperCase();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(macKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(StandardCharsets.US_ASCII)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
