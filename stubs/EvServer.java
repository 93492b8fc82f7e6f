// EvServer: замена двух серверов, с которыми работает EV Viewer, написанная по вызовам приложения
// (не настоящие ExtraView и EV Time). Только JDK. Запуск: java stubs/EvServer.java PORT DATA_DIR
// Приложение направляется сюда свойством ev.server (см. HttpHandler).
// DATA_DIR: cases.tsv, users.tsv, entries.tsv — строки через табуляцию, первая строка — заголовок.
//   /evj/ExtraView/ev_api.action              user_id и password из users.tsv (email, password), иначе 401;
//       statevar=run_report&id=3646           все кейсы (XML, PROBLEM_RECORD на кейс);
//       statevar=run_report&id=3641&ITEM_ID=N кейс N;
//       statevar=update&id=N&ПОЛЕ=значение    меняет поля кейса в памяти (CTI_STATUS_INWOKR = "В работе").
//   /ev-time/api/users/index                  пользователи (JSON);
//   /ev-time/api/time-entries/index           записи времени firstName, lastName за date (JSON).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EvServer {
    static final String[] REPORT_ALL = {"ID", "SHORT_DESCR", "PRIORITY", "STATUS", "CTI_ASSIGNEDGROUP"};
    static final String[] REPORT_ONE = {"ID", "CTI_CUST_LIST", "SHORT_DESCR", "CTI_REQTYPE", "PRIORITY", "STATUS", "DATE_CREATED", "CTI_LAST_COMMENT"};
    static final Map<String, String> STATUS_CODES = Map.of("CTI_STATUS_INWOKR", "В работе");
    static List<Map<String, String>> cases, users, entries;

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        cases = read(dir.resolve("cases.tsv"));
        users = read(dir.resolve("users.tsv"));
        entries = read(dir.resolve("entries.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/evj/ExtraView/ev_api.action", EvServer::extraView);
        server.createContext("/ev-time/api/users/index", ex ->
                send(ex, 200, "application/json", json(users, "id", "groupID", "email", "firstName", "lastName")));
        server.createContext("/ev-time/api/time-entries/index", ex -> {
            Map<String, String> q = query(ex);
            List<Map<String, String>> day = new ArrayList<>();
            for (Map<String, String> e : entries) {
                if (e.get("firstName").equals(q.get("firstName")) && e.get("lastName").equals(q.get("lastName"))
                        && e.get("date").equals(q.get("date"))) {
                    day.add(e);
                }
            }
            send(ex, 200, "application/json", json(day, "ticketId", "time"));
        });
        server.start();
        System.out.println("EvServer: http://127.0.0.1:" + server.getAddress().getPort() + " data " + dir);
    }

    static void extraView(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        boolean known = false;
        for (Map<String, String> u : users) {
            known |= u.get("email").equals(q.get("user_id")) && u.get("password").equals(q.get("password"));
        }
        if (!known) {
            send(ex, 401, "text/plain", "Access denied");
            return;
        }
        String statevar = q.getOrDefault("statevar", "");
        String id = q.getOrDefault("id", "");
        Map<String, String> item = find(statevar.equals("update") ? id : q.get("ITEM_ID"));
        if (statevar.equals("run_report") && id.equals("3646")) {
            send(ex, 200, "text/xml", xml(cases, REPORT_ALL));
        } else if (statevar.equals("run_report") && id.equals("3641")) {
            send(ex, 200, "text/xml", xml(item == null ? List.of() : List.of(item), REPORT_ONE));
        } else if (statevar.equals("update") && item != null) {
            for (Map.Entry<String, String> field : q.entrySet()) {
                if (item.containsKey(field.getKey()) && !field.getKey().equals("ID")) {
                    item.put(field.getKey(), STATUS_CODES.getOrDefault(field.getValue(), field.getValue()));
                }
            }
            send(ex, 200, "text/plain", "Item " + id + " updated");
        } else {
            send(ex, 400, "text/plain", "Unknown request");
        }
    }

    static Map<String, String> find(String id) {
        for (Map<String, String> c : cases) {
            if (c.get("ID").equals(id)) {
                return c;
            }
        }
        return null;
    }

    static List<Map<String, String>> read(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String[] header = lines.get(0).split("\t", -1);
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) {
                continue;
            }
            String[] cells = line.split("\t", -1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], i < cells.length ? cells[i] : "");
            }
            rows.add(row);
        }
        return rows;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String xml(List<Map<String, String>> rows, String[] fields) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<EXTRAVIEW_RESULTS>\n");
        for (Map<String, String> row : rows) {
            sb.append("<PROBLEM_RECORD>\n");
            for (String f : fields) {
                String v = row.get(f).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                sb.append("  <").append(f).append('>').append(v).append("</").append(f).append(">\n");
            }
            sb.append("</PROBLEM_RECORD>\n");
        }
        return sb.append("</EXTRAVIEW_RESULTS>\n").toString();
    }

    // числа (id, groupID, time) пишутся как есть, остальное — строками
    static String json(List<Map<String, String>> rows, String... fields) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            for (String f : fields) {
                String v = row.get(f);
                boolean number = f.equals("id") || f.equals("groupID") || f.equals("time");
                sb.append(f.equals(fields[0]) ? "\"" : ",\"").append(f).append("\":")
                        .append(number ? v : "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
