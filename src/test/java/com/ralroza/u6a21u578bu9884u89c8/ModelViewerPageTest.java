/*
 * Runs the app's model viewer page in a headless Chromium against a loopback HTTP server and
 * checks the JSON the page posts back. The server serves files under /assets/ from
 * src/main/assets, falling back to target/web-assets, and adds the DRIVER script to
 * model_viewer.html. It answers every /models/ request with OBJ, STL or DXF bytes chosen by the
 * query, and puts the single POST to /result into a one-slot queue. The test thread waits on that
 * queue and shuts down the browser and the server before it parses and asserts anything, so the
 * assertions never race with the page.
 */
package com.ralroza.u6a21u578bu9884u89c8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The viewer page itself in headless Chromium (Debian's chromium, installed by .ci/run): served as
 * the app's asset loader serves it, with a stand-in AndroidInterface, it loads an OBJ and an STL,
 * reports progress up to 100, gives a camera state and a snapshot, and reports .skp through onError.
 */
public class ModelViewerPageTest {

    /** Stand-in for the app's bridge plus the calls ModelViewerActivity makes after onPageFinished. */
    private static final String DRIVER = "<script>\n"
            + "const log = { progress: [], errors: [], thumbs: [] };\n"
            + "window.AndroidInterface = { onProgress(m, p) { log.progress.push(p); },\n"
            + "  onError(m) { log.errors.push(m); }, onThumbnailReady(d) { log.thumbs.push(d); } };\n"
            + "const until = (f) => new Promise((ok) => { const t = setInterval(() => { if (f()) { clearInterval(t); ok(); } }, 50); });\n"
            + "window.addEventListener('load', async () => {\n"
            + "  const out = {};\n"
            + "  try {\n"
            + "    await until(() => window.loadModelFromUrl);\n"
            + "    window.loadModelFromUrl('/models/model.skp?f=cube.obj', 'cube.obj', '');\n"
            + "    await until(() => log.progress.includes(100) || log.errors.length);\n"
            + "    out.objProgress = log.progress.slice(); out.objErrors = log.errors.slice();\n"
            + "    out.camera = window.getCameraState();\n"
            + "    window.takeSnapshot(); out.snapshot = log.thumbs[0] || '';\n"
            + "    out.modes = [window.setEditMode('translate'), window.setEditMode('rotate'), window.setEditMode('orbit')];\n"
            + "    log.progress = [];\n"
            + "    const saved = JSON.parse(out.camera); saved.position = [5, 6, 7];\n"
            + "    window.loadModelFromUrl('/models/model.skp?f=tri.stl', 'tri.stl', JSON.stringify(saved));\n"
            + "    await until(() => log.progress.includes(100) || log.errors.length);\n"
            + "    out.stlProgress = log.progress.slice(); out.stlErrors = log.errors.slice();\n"
            + "    out.stlCamera = window.getCameraState();\n"
            + "    log.progress = [];\n"
            + "    window.loadModelFromUrl('/models/model.skp?f=plan.dxf', 'plan.dxf', '');\n"
            + "    await until(() => log.progress.includes(100) || log.errors.length);\n"
            + "    out.dxfErrors = log.errors.slice();\n"
            + "    out.cad = [window.cadSetTool('measure'), window.cadToggleLayers(), window.cadFitView(), window.cadSetTool('select')];\n"
            + "    log.errors = [];\n"
            + "    window.loadModelFromUrl('/models/model.skp', 'house.skp', '');\n"
            + "    await until(() => log.errors.length);\n"
            + "    out.skpError = log.errors[0];\n"
            + "  } catch (e) { out.failure = String(e); }\n"
            + "  fetch('/result', { method: 'POST', body: JSON.stringify(out) });\n"
            + "});\n"
            + "</script>\n";

    /**
     * Builds a binary STL with one triangle. The 80-byte header stays zero and a little-endian
     * count of 1 sits at offset 80. The facet takes 12 floats (48 bytes) plus a 2-byte attribute
     * count, so the file is 84 + 50 = 134 bytes.
     */
    private static byte[] stl() {
        ByteBuffer b = ByteBuffer.allocate(84 + 50).order(ByteOrder.LITTLE_ENDIAN);
        b.position(80);
        b.putInt(1);
        // The facet normal is (0,0,1), followed by the vertices (0,0,0), (1,0,0) and (0,1,0).
        float[] v = {0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0};
        for (float f : v) b.putFloat(f);
        b.putShort((short) 0);
        return b.array();
    }

    /**
     * A unit cube made of eight vertices and six quad faces, using OBJ's 1-based vertex indices.
     */
    private static final String OBJ = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1\n"
            + "f 1 2 3 4\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\n";

    /**
     * Group-code/value line pairs that make a LINE on layer WALLS from (0,0,0) to (10,5,0) and a
     * CIRCLE on layer HOLES at (5,2,0) with radius 1.
     */
    private static final String DXF = "0\nSECTION\n2\nENTITIES\n0\nLINE\n8\nWALLS\n10\n0\n20\n0\n30\n0\n11\n10\n21\n5\n31\n0\n"
            + "0\nCIRCLE\n8\nHOLES\n10\n5\n20\n2\n30\n0\n40\n1\n0\nENDSEC\n0\nEOF\n";

    @Test
    public void pageLoadsObjAndStlAndRefusesSkp() throws Exception {
        File assets = new File("src/main/assets"), web = new File("target/web-assets");
        // Fails early with a clear message, because any /assets/ path not found in src/main/assets
        // is looked up in this directory.
        assertTrue("three.js is fetched by the build", new File(web, "three/build/three.module.js").isFile());
        // With capacity one only the first /result body is kept; offer drops any later one instead
        // of blocking the server thread.
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        // Port 0 lets the OS pick a free loopback port, and a backlog of 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            if (path.equals("/result")) {
                result.offer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/models/")) {
                // Like the app's /models/ handler: whatever the path, the model file's bytes.
                String f = query == null ? "" : query;
                // Only the query's ending decides the content. A request with no query, such as
                // the house.skp load, also gets OBJ bytes, so the .skp error cannot come from the
                // bytes.
                send(ex, 200, "application/octet-stream", f.endsWith(".stl") ? stl()
                        : (f.endsWith(".dxf") ? DXF : OBJ).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/assets/")) {
                String rel = path.substring("/assets/".length());
                // A file in src/main/assets wins over a file with the same relative path in
                // target/web-assets.
                File f = new File(assets, rel).isFile() ? new File(assets, rel) : new File(web, rel);
                if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
                byte[] body = Files.readAllBytes(f.toPath());
                // Only the viewer page gets DRIVER, placed right after <head>, so
                // window.AndroidInterface exists before any of the page's own scripts run.
                if (rel.equals("model_viewer.html")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("<head>", "<head>\n" + DRIVER)
                            .getBytes(StandardCharsets.UTF_8);
                }
                // A .wasm file needs application/wasm for streaming compilation; every file that
                // is not .html or .wasm is sent as JavaScript.
                send(ex, 200, rel.endsWith(".html") ? "text/html" : rel.endsWith(".wasm") ? "application/wasm"
                        : "text/javascript", body);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        });
        server.start();
        File profile = Files.createTempDirectory("chromium").toFile();
        // Software GL lets WebGL run without a GPU, and the network, sync and update switches cut
        // background traffic. The browser's output goes to target/chromium.log, which the
        // null-result message points to.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-dev-shm-usage",
                "--use-angle=swiftshader", "--enable-unsafe-swiftshader", "--no-first-run", "--disable-quic",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile.getAbsolutePath(), "--window-size=400,400",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/assets/model_viewer.html")
                .redirectErrorStream(true).redirectOutput(new File("target/chromium.log")).start();
        String json;
        try {
            // Returns null if nothing arrives within 90 seconds.
            json = result.poll(90, TimeUnit.SECONDS);
        } finally {
            // Kills the child processes first, so renderer and GPU processes do not outlive the
            // parent.
            chromium.descendants().forEach(ProcessHandle::destroyForcibly);
            chromium.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            server.stop(0);
        }
        assertNotNull("the page reported nothing (see target/chromium.log)", json);
        JSONObject out = new JSONObject(json);
        // The driver stores any thrown exception under "failure"; passing json as the message
        // prints the whole report.
        assertTrue(json, !out.has("failure"));
        assertEquals(json, 0, out.getJSONArray("objErrors").length());
        String objProgress = out.getJSONArray("objProgress").toString();
        // Progress must reach 100 after at least one earlier value: [10,55,100] passes, but a lone
        // [100] does not match ",100]".
        assertTrue(objProgress, objProgress.endsWith(",100]"));
        JSONObject camera = new JSONObject(out.getString("camera"));
        assertEquals(3, camera.getJSONArray("position").length());
        assertEquals(3, camera.getJSONArray("target").length());
        // The driver reads log.thumbs right after takeSnapshot returns, so this passes only if
        // onThumbnailReady fires during that call.
        assertTrue(out.getString("snapshot").startsWith("data:image/jpeg;base64,"));
        assertEquals("[true,true,true]", out.getJSONArray("modes").toString());

        assertEquals(json, 0, out.getJSONArray("stlErrors").length());
        assertTrue(out.getJSONArray("stlProgress").toString().endsWith(",100]"));
        // The saved camera state handed to the next load is applied.
        org.json.JSONArray pos = new JSONObject(out.getString("stlCamera")).getJSONArray("position");
        // The driver changed position to [5,6,7] in the state passed to the STL load, so index i
        // must read 5 + i.
        for (int i = 0; i < 3; i++) assertEquals(5 + i, pos.getDouble(i), 1e-6);

        assertEquals(json, 0, out.getJSONArray("dxfErrors").length());
        assertEquals("[true,true,true,true]", out.getJSONArray("cad").toString());

        // An .skp load never reports 100, so the driver waits on onError alone; the first error
        // message must name SKP.
        assertTrue(out.getString("skpError"), out.getString("skpError").contains("SKP"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body, while 0 would mean chunked encoding.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
