/*
 * Simulates the chunk-upload backend in memory as a MockWebServer dispatcher. A path ending in
 * UploadChunk/Upload carries one chunk as multipart form data, and the chunk is stored per file
 * MD5. verifyChunk reports the run of stored chunks counted from 1 and whether the file is merged.
 * Any other path is handled as a merge: it joins chunks 1..chunks, checks length and MD5, and
 * keeps the bytes in merged. Tests steer it through shared fields: failWith fails every call, and
 * an MD5 in hold pauses its uploads between held and release.
 */
package com.veldatix.screenrecord2.aidlfileupload.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The three chunk-upload endpoints, kept in memory (chunks per file MD5, merged files). */
public class FakeUploadServer extends Dispatcher {
    /**
     * Chunk bytes keyed by file MD5, then by chunk number. The synchronized wrapper guards single
     * calls; stored() holds its lock for the get-then-put.
     */
    final Map<String, TreeMap<Integer, byte[]>> chunks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Whole files keyed by MD5, written only after a merge passes its length and MD5 checks.
     */
    public final Map<String, byte[]> merged = Collections.synchronizedMap(new HashMap<>());
    /** "Upload" calls as "md5#chunk" */
    final List<String> uploads = new CopyOnWriteArrayList<>();
    /** answer every call with HTTP 500 and this text */
    volatile String failWith;
    /** Upload calls of this MD5 wait (until released) after announcing themselves */
    final Set<String> hold = Collections.synchronizedSet(new HashSet<>());
    /**
     * One-shot latch: the first held upload opens it, and later held calls count down with no
     * further effect.
     */
    final CountDownLatch held = new CountDownLatch(1);
    /**
     * The test opens it to let held uploads go on; each waits at most 10 seconds and then stores
     * its chunk anyway.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // Checked before the path, so uploads, verifies and merges all fail alike.
        if (failWith != null) {
            return new MockResponse().setResponseCode(500).setBody(failWith);
        }
        String path = request.getPath();
        if (path.endsWith("UploadChunk/Upload")) {
            return upload(request);
        }
        // Verify and merge send a URL-encoded form; formInfo decodes everything after "info=" and
        // that text is parsed as JSON.
        JSONObject info = JSON.parseObject(formInfo(request.getBody().readUtf8()));
        String md5 = info.getString("filemd5");
        // stored() creates an empty map for an unknown MD5, so verify then answers chunk 0.
        TreeMap<Integer, byte[]> stored = stored(md5);
        if (path.endsWith("UploadChunk/verifyChunk")) {
            int chunk = 0;
            // Counts consecutive chunks from 1: stored {1,2,4} gives 2, and stored {2,3} gives 0.
            while (stored.containsKey(chunk + 1)) {
                chunk++;
            }
            return json("{\"errcode\":0,\"chunk\":" + chunk + ",\"is_exist\":" + (merged.containsKey(md5) ? 1 : 0)
                    + ",\"filename\":\"" + info.getString("filename") + "\"}");
        }
        // mergeFile
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Joins chunks in number order, for chunks=3 that is 1, 2, 3; with chunks 0 or absent
        // nothing is written and the size check decides.
        for (int i = 1; i <= info.getIntValue("chunks"); i++) {
            byte[] b = stored.get(i);
            if (b == null) {
                return json("{\"errcode\":2,\"success\":0}");
            }
            all.write(b, 0, b.length);
        }
        // errcode 3 when the length differs from totalsize or the lowercase hex MD5 of the joined
        // bytes differs from filemd5, compared case-sensitively.
        if (all.size() != info.getLongValue("totalsize") || !md5Hex(all.toByteArray()).equals(md5)) {
            return json("{\"errcode\":3,\"success\":0}");
        }
        merged.put(md5, all.toByteArray());
        return json("{\"errcode\":0,\"success\":1}");
    }

    private MockResponse upload(RecordedRequest request) throws InterruptedException {
        Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(request.getHeader("Content-Type"));
        boundary.find();
        // ISO-8859-1 maps each byte to one char and back, so binary chunk bytes survive the String
        // round trip.
        String body = request.getBody().readString(StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<>();
        // Splitting on "--boundary" yields the preamble, each part and the closing tail; a piece
        // without a blank line or a name is skipped.
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (headEnd > 0 && name.find()) {
                // The value runs from after the blank line to just before the CRLF that precedes
                // the next boundary.
                parts.put(name.group(1), part.substring(headEnd + 4, part.length() - 2));
            }
        }
        // The info bytes are read again as UTF-8, so non-ASCII file names decode correctly.
        JSONObject info = JSON.parseObject(new String(parts.get("info").getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8));
        String md5 = info.getString("filemd5");
        int chunk = info.getIntValue("chunk");
        // The hold comes before storing, so a test woken by held sees this chunk in neither chunks
        // nor uploads.
        if (hold.contains(md5)) {
            held.countDown();
            release.await(10, TimeUnit.SECONDS);
        }
        // A repeated chunk number overwrites the earlier bytes, while uploads lists every call,
        // duplicates included.
        stored(md5).put(chunk, parts.get("file").getBytes(StandardCharsets.ISO_8859_1));
        uploads.add(md5 + "#" + chunk);
        return json("{\"errcode\":0,\"success\":1,\"chunk\":" + chunk + "}");
    }

    TreeMap<Integer, byte[]> stored(String md5) {
        synchronized (chunks) {
            TreeMap<Integer, byte[]> map = chunks.get(md5);
            if (map == null) {
                chunks.put(md5, map = new TreeMap<>());
            }
            return map;
        }
    }

    private static String formInfo(String form) {
        try {
            return URLDecoder.decode(form.substring(form.indexOf("info=") + 5), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Two lowercase hex digits per digest byte, 32 in all; a byte of -1 formats as "ff".
     */
    static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    private static MockResponse json(String body) {
        return new MockResponse().setBody(body);
    }
}
