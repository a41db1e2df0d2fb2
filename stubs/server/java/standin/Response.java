// Part of the stand-in server (see StandInServer): an answer with its status, type and bytes.
package standin;

import java.nio.charset.StandardCharsets;

public final class Response {
    final int status;
    final String contentType;
    final byte[] body;

    Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** JSON of the value; a null value answers with an empty body. */
    public static Response of(int status, Object value) {
        byte[] body = value == null ? new byte[0] : Json.write(value).getBytes(StandardCharsets.UTF_8);
        return new Response(status, "application/json; charset=utf-8", body);
    }

    public static Response bytes(String contentType, byte[] body) {
        return new Response(200, contentType, body);
    }

    public static Response empty() {
        return of(200, null);
    }
}
