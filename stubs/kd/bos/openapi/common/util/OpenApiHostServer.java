// Stand-in helper of the host (no platform counterpart): another tenant's open API server on the loopback address, serving the APIs registered with OpenApiSdkUtil over HTTP.
package kd.bos.openapi.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;

public final class OpenApiHostServer {

    private static HttpServer server;

    private OpenApiHostServer() {
    }

    /**
     * Starts the server (once) and returns its service url, http://127.0.0.1:port/ierp. A POST of a JSON body to
     * &lt;url&gt;/kapi&lt;api url&gt; with an accesstoken header runs the API and answers its result (status, errorCode,
     * message, data) as JSON; without a token it answers 401.
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the open API server: " + e.getMessage(), e);
            }
            server.createContext("/ierp/kapi", OpenApiHostServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestHeaders().getFirst("accesstoken");
            if (token == null || token.isEmpty()) {
                answer(exchange, 401, "{\"status\":false,\"errorCode\":\"401\",\"message\":\"not logged in\"}");
                return;
            }
            String api = exchange.getRequestURI().getPath().substring("/ierp/kapi".length());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> body = text.isEmpty() ? new java.util.HashMap<>() : JSON.parseObject(text, Map.class);
            OpenApiResult r = OpenApiSdkUtil.invoke(api, body, null);
            CustomApiResult<Object> result = r.isStatus() ? CustomApiResult.success(r.getData())
                    : CustomApiResult.fail(r.getErrorCode(), r.getMessage());
            answer(exchange, 200, JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect));
        } catch (RuntimeException e) {
            answer(exchange, 500, String.valueOf(e.getMessage()));
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
