package tv.aurora.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test media on 127.0.0.1: /N.wav is a WAV of N seconds of 16-bit PCM made here, any other path a
 * file of src/test/resources, and a path that is neither answers 404. It keeps the last request's headers.
 */
class Media implements AutoCloseable {
    private final HttpServer server;
    volatile Headers lastRequest;

    Media() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestHeaders();
            String path = exchange.getRequestURI().getPath();
            InputStream file = getClass().getResourceAsStream(path);
            byte[] body = path.matches("/\\d+\\.wav") ? wav(Integer.parseInt(path.replaceAll("\\D", ""))) : file != null ? file.readAllBytes() : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A mono 8 kHz WAV of the given seconds of a quiet square wave. */
    static byte[] wav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) b.putShort((short) ((i / 20) % 2 == 0 ? 1000 : -1000));
        return b.array();
    }

    @Override public void close() {
        server.stop(0);
    }
}
