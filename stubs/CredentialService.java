// Stand-in for the logging account's credential service of com.ixvoria.ssh_logging.App.
// It checks the dynamic password given as ?pwd= against the one it was started with and answers
// the SSH account as {"username": ..., "password": ...}, or 401 with {"error": ...}.
//
//   java stubs/CredentialService.java <port> <dynamic password> <ssh user> <ssh password>

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CredentialService {
    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String dynamicPassword = args[1];
        String answer = "{\"username\":" + json(args[2]) + ",\"password\":" + json(args[3]) + "}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String pwd = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("pwd=")) {
                    pwd = URLDecoder.decode(pair.substring(4), "UTF-8");
                }
            }
            boolean valid = dynamicPassword.equals(pwd);
            byte[] body = (valid ? answer : "{\"error\":\"wrong dynamic password\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(valid ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("credential service on http://127.0.0.1:" + port + "/logging?pwd=");
    }
}
