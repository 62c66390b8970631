package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the dialer's backend server (not reachable here): a small working replacement on
 * the JDK's HTTP server. It answers by the last path segment, so the app's URLs keep their paths,
 * and keeps accounts, balances, rates, operators and history in a data file (seed:
 * stubs/backend-data.txt), which it writes back after each change.
 *
 * Usage: java -cp target/classes backend.BackendServer PORT DATA_FILE (port 0 takes a free port).
 */
public class BackendServer {
    static final String PACKAGE = "com.app.d_for_u";

    static class Account {
        String user;
        String password;
        double balance;
    }

    static class Operator {
        String prefix;
        String country;
        String name;
        String currency;
        double usdPerUnit;
        String[] amounts;
    }

    private final Path dataFile;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Destination prefix to {country, USD per minute}. */
    private final Map<String, String[]> rates = new LinkedHashMap<>();
    private final List<Operator> operators = new ArrayList<>();
    /** Opcode to its provisioning status: 0 accepted, otherwise the refusal's code. */
    private final Map<String, Integer> opcodes = new LinkedHashMap<>();
    /** History rows, oldest first: user, date, amount, description. */
    private final List<String[]> history = new ArrayList<>();
    private final Map<String, String> settings = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public BackendServer(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        load();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(Paths.get(args[1]));
        int port = backend.start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port + "/");
    }

    /** Starts on 127.0.0.1 and returns the port it listens on. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = read(exchange.getRequestBody());
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if (body.trim().startsWith("{"))
            params.putAll(parseJson(body));
        else
            params.putAll(parseForm(body));
        int status = 200;
        String reply;
        switch (name) {
            case "signupWithFirebase.jsp":
                reply = signup(params);
                break;
            case "api_get_credit_time.php":
                reply = creditTime(params);
                break;
            case "api_topup.php":
                reply = operatorLookup(params);
                break;
            case "api_topup2.php":
                reply = topup(params);
                break;
            case "api_payment_history.php":
                reply = paymentHistory(params);
                break;
            case "provision":
                reply = provision(params, exchange.getLocalAddress());
                break;
            case "sip_register":
                status = register(params);
                reply = "{\"code\":" + status + "}";
                break;
            case "sip_call":
                status = chargeCall(params);
                reply = "{\"code\":" + status + "}";
                break;
            default:
                status = 404;
                reply = "{\"status\":\"failure\",\"message\":\"Unknown path\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Finds or creates the number's account; the password goes back xor-ed with the token id and
     * the number. Status 0 when a parameter is missing or the number is not a phone number.
     */
    String signup(Map<String, String> p) throws IOException {
        String mobile = p.get("mobileNumber");
        String requestId = p.get("requestID");
        String uid = p.get("uid");
        if (isBlank(mobile) || isBlank(requestId) || isBlank(uid) || !mobile.matches("[0-9]{8,15}"))
            return "{\"status\":0}";
        String tokenId = xor(uid, mobile);
        Account account = accounts.get(mobile);
        if (account == null) {
            account = new Account();
            account.user = mobile;
            account.password = randomDigits(8);
            account.balance = Double.parseDouble(settings.getOrDefault("signup_bonus", "0"));
            accounts.put(mobile, account);
            history.add(new String[]{mobile, now(), money(account.balance), "Payment During New Account"});
            save();
        }
        return "{\"status\":1,\"password\":" + quote(xor(xor(account.password, tokenId), mobile)) + "}";
    }

    String creditTime(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null)
            return failure("Unknown user");
        String[] rate = longestPrefix(rates, digits(p.get("destination_number")));
        if (rate == null)
            return failure("No rate for this destination");
        int minutes = (int) Math.floor(account.balance / Double.parseDouble(rate[1]));
        return "{\"status\":\"success\",\"credit_time\":" + minutes + "}";
    }

    String operatorLookup(Map<String, String> p) {
        String number = digits(p.get("number"));
        if (number.length() < 8 || number.length() > 15)
            return "{\"status\":\"Invalid length of destination MSISDN\"}";
        Operator found = null;
        for (Operator operator : operators)
            if (number.startsWith(operator.prefix) && (found == null || operator.prefix.length() > found.prefix.length()))
                found = operator;
        if (found == null)
            return "{\"status\":\"MSISDN out of range\"}";
        StringBuilder list = new StringBuilder();
        for (String amount : found.amounts) {
            double deduct = Double.parseDouble(amount) * found.usdPerUnit;
            list.append(list.length() == 0 ? "" : ",").append("{\"local\":").append(quote(amount))
                    .append(",\"deduct\":").append(quote(money(deduct)))
                    .append(",\"deduct_paypal\":").append(quote(money(deduct * 1.04))).append("}");
        }
        return "{\"status\":\"success\",\"total\":" + found.amounts.length + ",\"rates\":[" + list + "],\"country\":"
                + quote(found.country) + ",\"operator\":" + quote(found.name) + ",\"dest_currency\":" + quote(found.currency)
                + ",\"operator_logo\":\"\"}";
    }

    String topup(Map<String, String> p) throws IOException {
        Account account = accounts.get(p.getOrDefault("username", ""));
        if (account == null)
            return failure("Unknown user");
        double deduct;
        try {
            deduct = Double.parseDouble(p.get("deduct"));
        } catch (RuntimeException e) {
            return failure("Invalid amount");
        }
        if (deduct <= 0 || isBlank(p.get("number")))
            return failure("Invalid request");
        if (account.balance < deduct)
            return failure("Insufficient balance");
        account.balance -= deduct;
        history.add(new String[]{account.user, now(), money(-deduct),
                "Topup of USD " + money(deduct) + " done to mobile number " + digits(p.get("number"))});
        save();
        return "{\"status\":\"success\",\"message\":\"Topup done\"}";
    }

    /** Ten rows, newest first, from the offset sent as amount; the user is sent as number. */
    String paymentHistory(Map<String, String> p) {
        String user = p.getOrDefault("number", "");
        if (!accounts.containsKey(user))
            return failure("Unknown user");
        int offset;
        try {
            offset = Integer.parseInt(p.getOrDefault("amount", "0"));
        } catch (NumberFormatException e) {
            offset = 0;
        }
        List<String[]> rows = new ArrayList<>();
        for (int i = history.size() - 1; i >= 0; i--)
            if (history.get(i)[0].equals(user))
                rows.add(history.get(i));
        StringBuilder data = new StringBuilder();
        for (int i = Math.max(0, offset); i < Math.min(rows.size(), offset + 10); i++) {
            String[] row = rows.get(i);
            data.append(data.length() == 0 ? "" : ",").append("{\"description\":").append(quote(row[3]))
                    .append(",\"amount\":").append(quote(row[2])).append(",\"date\":").append(quote(row[1])).append("}");
        }
        return "{\"status\":\"success\",\"data\":[" + data + "]}";
    }

    /** The signalling settings, with this server as the SIP registrar, or the refusal's status. */
    String provision(Map<String, String> p, InetSocketAddress local) {
        if (!PACKAGE.equals(p.get("package")))
            return "{\"status\":21}";
        int minVersion = Integer.parseInt(settings.getOrDefault("min_version_code", "0"));
        int versionCode;
        try {
            versionCode = Integer.parseInt(p.getOrDefault("versionCode", ""));
        } catch (NumberFormatException e) {
            versionCode = -1;
        }
        if (versionCode < minVersion)
            return "{\"status\":35}";
        Integer opcodeStatus = opcodes.get(p.getOrDefault("opcode", ""));
        if (opcodeStatus == null)
            return "{\"status\":21}";
        if (opcodeStatus != 0)
            return "{\"status\":" + opcodeStatus + "}";
        String user = p.getOrDefault("username", "");
        Account account = accounts.get(user);
        if (!user.isEmpty() && account == null)
            return "{\"status\":23}";
        return "{\"status\":0,\"sip_ip\":" + quote(local.getAddress().getHostAddress()) + ",\"sip_port\":" + local.getPort()
                + ",\"brand_name\":" + quote(settings.getOrDefault("brand_name", "")) + ",\"footer_text\":"
                + quote(settings.getOrDefault("footer_text", "")) + ",\"balance\":"
                + quote(account == null ? "0.00" : money(account.balance)) + "}";
    }

    int register(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("user", ""));
        if (account == null)
            return 404;
        return account.password.equals(p.get("password")) ? 200 : 403;
    }

    /** A connected call reported by the SIP switch costs the destination's rate per started minute. */
    int chargeCall(Map<String, String> p) throws IOException {
        Account account = accounts.get(p.getOrDefault("user", ""));
        String[] rate = longestPrefix(rates, digits(p.get("number")));
        if (account == null || rate == null)
            return 404;
        long seconds;
        try {
            seconds = Long.parseLong(p.getOrDefault("seconds", ""));
        } catch (NumberFormatException e) {
            return 400;
        }
        account.balance -= (seconds + 59) / 60 * Double.parseDouble(rate[1]);
        save();
        return 200;
    }

    private void load() throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            switch (f[0]) {
                case "account":
                    Account account = new Account();
                    account.user = f[1];
                    account.password = f[2];
                    account.balance = Double.parseDouble(f[3]);
                    accounts.put(account.user, account);
                    break;
                case "rate":
                    rates.put(f[1], new String[]{f[2], f[3]});
                    break;
                case "operator":
                    Operator operator = new Operator();
                    operator.prefix = f[1];
                    operator.country = f[2];
                    operator.name = f[3];
                    operator.currency = f[4];
                    operator.usdPerUnit = Double.parseDouble(f[5]);
                    operator.amounts = f[6].split(",");
                    operators.add(operator);
                    break;
                case "opcode":
                    opcodes.put(f.length > 2 ? f[1] : "", Integer.parseInt(f[f.length - 1]));
                    break;
                case "history":
                    history.add(new String[]{f[1], f[2], f[3], f[4]});
                    break;
                case "setting":
                    settings.put(f[1], f[2]);
                    break;
                default:
                    break;
            }
        }
    }

    private void save() throws IOException {
        List<String> lines = new ArrayList<>();
        settings.forEach((k, v) -> lines.add("setting|" + k + "|" + v));
        opcodes.forEach((k, v) -> lines.add("opcode|" + k + "|" + v));
        rates.forEach((k, v) -> lines.add("rate|" + k + "|" + v[0] + "|" + v[1]));
        for (Operator o : operators)
            lines.add("operator|" + o.prefix + "|" + o.country + "|" + o.name + "|" + o.currency + "|" + o.usdPerUnit + "|" + String.join(",", o.amounts));
        for (Account a : accounts.values())
            lines.add("account|" + a.user + "|" + a.password + "|" + money(a.balance));
        for (String[] h : history)
            lines.add("history|" + String.join("|", h));
        Files.write(dataFile, lines, StandardCharsets.UTF_8);
    }

    private static String[] longestPrefix(Map<String, String[]> table, String number) {
        String best = null;
        for (String prefix : table.keySet())
            if (number.startsWith(prefix) && (best == null || prefix.length() > best.length()))
                best = prefix;
        return best == null ? null : table.get(best);
    }

    /** The digits of a dialled number, without an international prefix of zeros. */
    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "").replaceFirst("^0+", "");
    }

    static String xor(String text, String key) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
            out.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        return out.toString();
    }

    private String randomDigits(int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++)
            out.append(random.nextInt(10));
        return out.toString();
    }

    private static String failure(String message) {
        return "{\"status\":\"failure\",\"message\":" + quote(message) + "}";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\')
                out.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                out.append(String.format("\\u%04x", (int) c));
            else
                out.append(c);
        }
        return out.append('"').toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty())
            return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** The string and number members of a flat JSON object. */
    static Map<String, String> parseJson(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9.]+|true|false))").matcher(json);
        while (m.find())
            map.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        return map;
    }
}
