/*
 * Part of the stub server (see StubServer): the live radio servers.
 * - stream.urban96.test/NAME.mp3 (NAME_low.mp3 too) and the Triton host's /api/livestream-redirect/CALLSIGN.mp3: a short tone
 *   (WAV) played as a live stream of the mount NAME (the call sign in lower case). A client sending
 *   "Icy-MetaData: 1" gets ICY metadata every 8192 bytes: the mount's current song from
 *   stream.urban96.test/NAME.songs (one "Artist - Title" a line; the song changes every minute).
 * - stream.urban96.test/recent/NAME.json: the mount's played songs, newest first.
 * - albumart.quavaren.com/lookup?artist=A: the URL of images.urban96.test/covers/SLUG.png when that file
 *   exists, else an empty body.
 */
package com.quavaren.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

/**
 * Serves the sample station's streams from files under the station folder. Each request takes its
 * mount from the last path segment, up to the first dot or underscore, and reads that mount's
 * .songs file. The current song is picked by the minute of the wall clock: with three songs,
 * minute 100 gives index 1. Unlike a live ICY server, whose stream does not end, each request gets
 * one finished ten-second WAV with a set length. Metadata follows only whole 8192-byte blocks, so
 * a shorter last block carries none.
 */
class StreamStub implements StubServer.Route {
    static final int META_INTERVAL = 8192;
    private static final long SONG_LENGTH = 60000;

    private final File _station;

    StreamStub(File station) {
        _station = station;
    }

    @Override
    public String[] hosts() {
        return new String[] {"stream.urban96.test", "playerservices.streamtheworld.com", "albumart.quavaren.com"};
    }

    @Override
    public void handle(HttpExchange exchange, String host, String path) throws IOException {
        int q = path.indexOf('?');
        String file = q < 0 ? path : path.substring(0, q);
        String query = q < 0 ? "" : path.substring(q + 1);
        if (host.equals("albumart.quavaren.com")) {
            String slug = slug(param(query, "artist"));
            boolean found = !slug.isEmpty() && new File(_station, "images.urban96.test/covers/" + slug + ".png").isFile();
            StubServer.send(exchange, 200, "text/plain", found ? "http://images.urban96.test/covers/" + slug + ".png" : "");
            return;
        }
        String name = file.substring(file.lastIndexOf('/') + 1);
        String mount = name.split("[._]")[0].toLowerCase(Locale.US);
        File songsFile = new File(_station, "stream.urban96.test/" + mount + ".songs");
        if (!songsFile.isFile()) {
            StubServer.send(exchange, 404, "text/plain", "no such stream: " + host + path);
            return;
        }
        List<String> songs = Files.readAllLines(songsFile.toPath(), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        int current = (int) ((now / SONG_LENGTH) % songs.size());
        if (file.startsWith("/recent/")) {
            StringBuilder json = new StringBuilder("[");
            for (int i = 0; i < songs.size(); i++) {
                String[] song = songs.get(Math.floorMod(current - i, songs.size())).split(" - ", 2);
                String slug = slug(song[0]);
                String image = new File(_station, "images.urban96.test/covers/" + slug + ".png").isFile() ? "http://images.urban96.test/covers/" + slug + ".png" : "";
                json.append(i == 0 ? "" : ",").append(String.format(Locale.US,
                        "{\"artist\":\"%s\",\"title\":\"%s\",\"image\":\"%s\",\"time\":%d}",
                        song[0], song.length > 1 ? song[1] : "", image, now - i * SONG_LENGTH));
            }
            StubServer.send(exchange, 200, "application/json", json.append(']').toString());
            return;
        }
        byte[] audio = tone(mount.length() * 40 + 300);
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        if (!icy) {
            StubServer.send(exchange, 200, "audio/wav", audio);
            return;
        }
        byte[] meta = ("StreamTitle='" + songs.get(current).replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = (meta.length + 15) / 16;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int offset = 0; offset < audio.length; offset += META_INTERVAL) {
            int length = Math.min(META_INTERVAL, audio.length - offset);
            body.write(audio, offset, length);
            if (length == META_INTERVAL) {
                body.write(blocks);
                body.write(meta);
                body.write(new byte[blocks * 16 - meta.length]);
            }
        }
        exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        exchange.getResponseHeaders().set("icy-name", mount);
        StubServer.send(exchange, 200, "audio/wav", body.toByteArray());
    }

    /** Ten seconds of a sine tone, 8 kHz 8-bit mono WAV. */
    static byte[] tone(int frequency) {
        int rate = 8000;
        int samples = rate * 10;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return wav.array();
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static String slug(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }
}
