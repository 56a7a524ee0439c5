/*
 * Stands in for the support server ("appliance") the app connects to, which can't be had: a TLS
 * listener on loopback that serves the portal info, takes the NS01 connection, checks the session
 * key it was started with, answers pings, takes crash-dump uploads, prints every client message
 * decoded and sends only what its operator types (one command a line on standard input, or
 * command(String) from a test). Usage: Appliance <port> <sessionKey> [keystore]
 *
 * Its own payloads where the client's code fixes none (requests wrapped in thinResponseRequested,
 * answered with thinResponse like the file requests):
 *   thinSysInfoGetListing     varint detailLevel               -> RAW: ListingSerializer bytes
 *   thinSysInfoGetData        string "Section.Action"          -> RAW: UTF-8 of getData(id)
 *   thinSysInfoPerformAction  string actionId, string targetId -> RAW: UTF-8 of ActionResult.message ("" = done)
 */
package com.lantarex.android.stub;

import com.lantarex.android.message.FileProtocol.EnvVariable;
import com.lantarex.android.message.FileProtocol.ErrorCode;
import com.lantarex.android.message.FileProtocol.MessageType;
import com.lantarex.android.message.FileProtocol.ResponseCode;
import com.lantarex.android.message.FileProtocol.ScreenFormat;
import com.lantarex.android.message.Message;
import com.lantarex.android.serial.VarIntInputStream;
import com.lantarex.android.serial.VarIntOutputStream;
import com.lantarex.android.util.KeyValueStore;
import com.lantarex.android.util.StringCodec;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Appliance {
    private static final String PASSWORD = "appliance";

    private final String key;
    private SSLServerSocket server;
    private final List<String> lines = new ArrayList<String>();
    private int awaited;
    private volatile Client client;
    /** The status line's code and text for crash-dump uploads; a test sets an error to have them refused. */
    public volatile String dumpStatus = "200 OK";

    private Appliance(String key) {
        this.key = key;
    }

    public static void main(String[] args) throws Exception {
        Appliance appliance = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            appliance.command(line);
        }
        appliance.stop();
    }

    /** Listens on loopback at port with a certificate for localhost in keystore (null: target/appliance.p12). */
    public static Appliance start(int port, String key, String keystore) throws Exception {
        File file = new File(keystore != null ? keystore : "target/appliance.p12");
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "appliance", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,dns:crashdump.example,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        final Appliance appliance = new Appliance(key);
        appliance.server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        appliance.print("listening on " + appliance.server.getLocalSocketAddress() + ", keystore " + file);
        new Thread("Appliance") {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = appliance.server.accept();
                        new Thread("Appliance connection") {
                            @Override
                            public void run() {
                                appliance.serve(socket);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    appliance.print("stopped listening: " + e.getMessage());
                }
            }
        }.start();
        return appliance;
    }

    /** The representative's VP9 decoder (stubs/native/vp9_decoding.c): one per connection, fed every frame. */
    private static native long vp9Open();

    private static native void vp9Close(long decoder);

    private static native boolean vp9Decode(long decoder, byte[] frame, int[] pixels, int width, int height);

    public void stop() {
        try {
            server.close();
            if (client != null) {
                client.socket.close();
            }
        } catch (IOException e) {
            print("stop: " + e);
        }
    }

    /** Waits for a printed line holding text, later than the line the last await matched; null on timeout. */
    public synchronized String await(String text, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (int i = awaited; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) {
                    awaited = i + 1;
                    return lines.get(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private synchronized void print(String line) {
        System.out.println(line);
        lines.add(line);
        notifyAll();
    }

    /** One operator command, sent to the current client connection. */
    public void command(String line) {
        Client c = client;
        try {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                return;
            }
            if (c == null) {
                throw new IOException("no client connected");
            }
            c.command(words[0], words.length > 1 ? words[1] : "");
        } catch (Exception e) {
            print("! " + line + ": " + e);
        }
    }

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String first = readLine(in);
            if (first.startsWith("GET /ns ")) {
                readLine(in);
                byte[] magic = new byte[4];
                in.readFully(magic);
                print("< NS01 connection: magic " + new String(magic, StandardCharsets.UTF_8) + ", company " + readLine(in) + ", protocol " + readLine(in));
                socket.getOutputStream().write("0 OK\n".getBytes(StandardCharsets.UTF_8));
                client = new Client(socket);
                client.run(in);
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            for (String header; !(header = readLine(in)).isEmpty(); ) {
                headers.put(header.split(":", 2)[0].trim().toLowerCase(), header.contains(":") ? header.split(":", 2)[1].trim() : "");
            }
            String body;
            String status = "200 OK";
            if (first.startsWith("GET /get_portal_info.ns")) {
                print("< portal info: " + first);
                body = "0 Successful\n1\n";
            } else if (first.startsWith("POST ")) {
                byte[] dump = new byte[Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0")];
                in.readFully(dump);
                print("< crash dump: " + first + ", " + headers.get("content-type") + ", " + dump.length + " bytes");
                for (String dumpLine : new String(dump, StandardCharsets.UTF_8).split("\r?\n")) {
                    print("  " + dumpLine);
                }
                body = "";
                status = dumpStatus;
            } else {
                print("< unknown request: " + first);
                socket.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            socket.close();
        } catch (IOException e) {
            print("connection ended: " + e.getMessage());
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0) {
                throw new IOException("end of stream");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).replaceAll("\r$", "");
    }

    /** One NS01 connection: its atom tables, open requests, chat state and screen. */
    private class Client {
        final Socket socket;
        final Map<Integer, String> atomsIn = new HashMap<Integer, String>();
        final Map<String, Integer> atomsOut = new HashMap<String, Integer>();
        final Map<Integer, MessageType> requests = new HashMap<Integer, MessageType>();
        final Map<String, String> names = new HashMap<String, String>();
        int nextRequest = 1;
        String conference = "conf-0";
        int conferences;
        // screen: the frame rebuilt from tiles, the last one complete at a flush, tiles by cache id
        BufferedImage frame;
        BufferedImage flushed;
        final Map<String, BufferedImage> tiles = new HashMap<String, BufferedImage>();
        int updates, cached, bytes, flushes;
        String encoder = "", format = "";
        long vp9;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run(DataInputStream in) {
            try {
                while (true) {
                    int h = in.readUnsignedByte();
                    if (h < 2) {
                        continue;
                    }
                    byte[] header = new byte[h];
                    in.readFully(header);
                    VarIntInputStream hs = new VarIntInputStream(header);
                    int t = hs.readVarInt();
                    byte[] payload = new byte[hs.readVarInt()];
                    int r = 0, x = 0;
                    if (t == MessageType.thinResponseRequested.getId() || t == MessageType.thinResponse.getId()) {
                        r = hs.readVarInt();
                        x = hs.readVarInt();
                    }
                    in.readFully(payload);
                    try {
                        receive(t, r, x, payload);
                    } catch (Exception e) {
                        print("< " + MessageType.fromId(t) + " #" + r + " undecodable (" + e + "): " + payload.length + " bytes");
                    }
                }
            } catch (IOException e) {
                print("connection ended: " + e.getMessage());
            }
            if (vp9 != 0) {
                vp9Close(vp9);
            }
        }

        void receive(int t, int r, int x, byte[] payload) throws IOException {
            MessageType type = MessageType.fromId(t == MessageType.thinResponseRequested.getId() ? x : t);
            VarIntInputStream p = new VarIntInputStream(payload);
            String s = "< " + (type != null ? type : "type " + t) + (r != 0 ? " #" + r : "") + " ";
            if (type == null) {
                print(s + payload.length + " bytes");
                return;
            }
            switch (type) {
                case thinResponse:
                    print(s + response(requests.remove(r), x, p));
                    break;
                case thinControlPing:
                    send(MessageType.thinControlPong, 0, payload);
                    print(s + payload.length + " bytes, answered with thinControlPong");
                    break;
                case thinControlPong:
                    print(s + (payload.length >= 8 ? "round trip " + (System.currentTimeMillis() - p.readLong()) + " ms" : payload.length + " bytes"));
                    break;
                case thinControlQuit:
                    print(s + p.readString());
                    break;
                case thinControlQuitPending:
                case thinControlNeedEnvironment:
                    print(s + p.readVarInt());
                    break;
                case thinControlSetAtom: {
                    int id = p.readUnsignedByte();
                    atomsIn.put(id, new String(p.readByteArray(), StandardCharsets.UTF_8));
                    print(s + id + "=" + atomsIn.get(id));
                    break;
                }
                case thinControlSetEnvironment: {
                    StringBuilder b = new StringBuilder(s);
                    String sessionKey = null;
                    for (int n = p.readVarInt(); n > 0; n--) {
                        EnvVariable var = EnvVariable.fromId(p.readVarInt());
                        String value = p.readString();
                        b.append(var).append('=').append(value).append(' ');
                        if (var == EnvVariable.ENV_SESSION_KEY) {
                            sessionKey = value;
                        }
                    }
                    print(b.append("env '").append(p.readString()).append("'").toString());
                    if (sessionKey != null) {
                        boolean ok = sessionKey.equals(key);
                        Map<EnvVariable, String> verdict = new LinkedHashMap<EnvVariable, String>();
                        verdict.put(EnvVariable.ENV_AUTH_STATUS, ok ? "1" : "0");
                        verdict.put(EnvVariable.ENV_AUTH_MESSAGE, ok ? "Session key accepted." : "The session key is not valid.");
                        environment(verdict);
                        print("auth " + (ok ? "accepted" : "rejected") + " session key " + sessionKey);
                    }
                    break;
                }
                case thinChatSend: {
                    boolean flag = p.readBoolean();
                    String line = p.readString();
                    byte[] conference = p.readByteArray();
                    print(s + "flag " + flag + ", text '" + line + "', conference " + text(conference) + ", to " + list(p));
                    // The conference gets each participant's line, the sender's own included.
                    VarIntOutputStream o = new VarIntOutputStream();
                    o.writeByteArray(conference);
                    o.writeString(line);
                    o.writeVarInt(0);
                    o.writeInt(0);
                    send(MessageType.thinChatMessage, 0, o.toByteArray());
                    break;
                }
                case thinChatLinkClicked:
                    print(s + "link " + text(p.readByteArray()) + ", conference " + text(p.readByteArray()));
                    break;
                case thinChatTypingNotice:
                    print(s + "conference " + text(p.readByteArray()) + ", to " + list(p));
                    break;
                case thinPromptResponse:
                    print(s + "response id " + p.readVarInt() + ", button " + p.readVarInt() + ", timed out " + p.readBoolean());
                    break;
                case thinScreenSetSize: {
                    int w = p.readVarInt(), h = p.readVarInt();
                    frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    print(s + w + "x" + h + ", session " + atom(p));
                    break;
                }
                case thinScreenUpdate: {
                    String session = atom(p);
                    int x0 = p.readVarInt(), y0 = p.readVarInt(), w = p.readVarInt(), h = p.readVarInt();
                    ScreenFormat f = ScreenFormat.fromValue(p.readUnsignedByte());
                    String id = text(p.readByteArray());
                    byte[] data = p.readByteArray();
                    updates++;
                    bytes += data.length;
                    format = String.valueOf(f);
                    if (data.length > 0 && (data[0] & 0xFF) == 0x78) {
                        encoder = "NSTV";
                        BufferedImage tile = tile(inflate(data, w * h * f.getBytesPerPixel()), w, h, f.getBytesPerPixel());
                        tiles.put(id, tile);
                        frame.getGraphics().drawImage(tile, x0, y0, null);
                    } else {
                        encoder = "VP9";
                        print(s + "VP9 " + w + "x" + h + ", " + data.length + " bytes, session " + session);
                        if (vp9 == 0) {
                            System.loadLibrary("vp9_decoding");
                            vp9 = vp9Open();
                        }
                        int[] pixels = new int[w * h];
                        if (vp9Decode(vp9, data, pixels, w, h)) {
                            frame.setRGB(x0, y0, w, h, pixels, 0, w);
                        }
                    }
                    break;
                }
                case thinScreenUpdateCache: {
                    int x0 = p.readVarInt(), y0 = p.readVarInt();
                    frame.getGraphics().drawImage(tiles.get(p.readString()), x0, y0, null);
                    cached++;
                    break;
                }
                case thinScreenUpdateFlush:
                    flushes++;
                    // kept before the line is printed, so a save that waited for the line has this frame
                    if (frame != null) {
                        flushed = new BufferedImage(frame.getColorModel(), frame.copyData(null), false, null);
                    }
                    print(s + "session " + atom(p) + ": frame " + (frame != null ? frame.getWidth() + "x" + frame.getHeight() : "-") + ", " + updates + " tiles, "
                            + cached + " cached, " + bytes + " bytes, " + flushes + " flushes, " + encoder + " " + format);
                    updates = cached = bytes = 0;
                    break;
                case thinScreenSetSpecialActions:
                    print(s + "session " + atom(p) + ", " + StringCodec.decode(text(p.readByteArray())));
                    break;
                case thinScreenCacheDelete:
                    print(s + "session " + atom(p) + ", " + text(p.readByteArray()));
                    break;
                case thinScreenSharingStarted:
                    print(s + "session " + atom(p) + ", " + p.readBoolean());
                    break;
                default:
                    print(s + payload.length + " bytes");
            }
        }

        /** A client response decoded by the request it answers. */
        String response(MessageType request, int code, VarIntInputStream p) throws IOException {
            String s = "answers " + request + ": ";
            if (code == ResponseCode.RESPONSE_ERRORCODE.getId()) {
                int error = p.readVarInt();
                for (ErrorCode e : ErrorCode.values()) {
                    if (e.getCode() == error) {
                        return s + e;
                    }
                }
                return s + "error " + error;
            }
            if (code == ResponseCode.RESPONSE_INT.getId()) {
                return s + p.readVarInt();
            }
            if (request == MessageType.thinFileGetDir) {
                StringBuilder b = new StringBuilder(s);
                for (int n = p.readVarInt(); n > 0; n--) {
                    String name = p.readString();
                    int flags = p.readVarInt();
                    b.append("\n  ").append((flags & 8) != 0 ? 'd' : '-').append((flags & 1) != 0 ? 'r' : '-').append((flags & 2) != 0 ? 'w' : '-')
                            .append((flags & 4) != 0 ? 'h' : '-').append(' ').append(p.readVarInt()).append(' ').append(new Date(p.readInt() * 1000L)).append(' ').append(name);
                }
                return b.toString();
            }
            if (request == MessageType.thinFileGetFile) {
                return s + "'" + text(p.readCompressed()) + "'";
            }
            byte[] raw = new byte[p.available()];
            p.readFully(raw);
            if (request == MessageType.thinSysInfoGetListing) {
                StringBuilder b = new StringBuilder(s);
                KeyValueStore sections = StringCodec.decode(text(raw));
                for (int i = 0; i < sections.size(); i++) {
                    b.append("\n  section ").append(sections.keyAt(i));
                    KeyValueStore actions = StringCodec.decode(sections.get(sections.keyAt(i)));
                    for (int j = 0; j < actions.size(); j++) {
                        b.append("\n    ").append(actions.keyAt(j)).append(" ").append(actions.get(actions.keyAt(j)));
                    }
                }
                return b.toString();
            }
            if (request == MessageType.thinSysInfoGetData) {
                StringBuilder b = new StringBuilder(s);
                KeyValueStore data = StringCodec.decode(text(raw));
                for (int i = 0; i < data.size(); i++) {
                    b.append("\n  ").append(data.keyAt(i)).append(" = ").append(data.get(data.keyAt(i)));
                }
                return b.toString();
            }
            return s + "'" + text(raw) + "'";
        }

        void command(String name, String args) throws IOException {
            String[] a = args.split(" ");
            VarIntOutputStream o = new VarIntOutputStream();
            MessageType type;
            switch (name) {
                case "quit":
                    o.writeString(args);
                    type = MessageType.thinControlQuit;
                    break;
                case "drop":
                    socket.close();
                    print("> dropped the connection");
                    return;
                case "ping":
                    o.writeLong(System.currentTimeMillis());
                    type = MessageType.thinControlPing;
                    break;
                case "env": {
                    String var = a[0].toUpperCase();
                    environment(Collections.singletonMap(EnvVariable.valueOf(var.startsWith("ENV_") ? var : "ENV_" + var), args.substring(a[0].length()).trim()));
                    return;
                }
                case "url":
                    environment(Collections.singletonMap(EnvVariable.ENV_PUSH_URL, args));
                    return;
                case "rep":
                    environment(Collections.singletonMap(EnvVariable.ENV_REP_PRESENT, args.equals("on") ? "1" : "0"));
                    return;
                case "exit":
                    environment(Collections.singletonMap(EnvVariable.ENV_EXIT_URL, args));
                    return;
                case "conf":
                    conference = "conf-" + ++conferences;
                    data(o, conference);
                    o.writeString(args);
                    type = MessageType.thinChatConference;
                    break;
                case "join":
                case "leave":
                    if (name.equals("join")) {
                        names.put(a[0], args.substring(a[0].length()).trim());
                    }
                    data(o, conference);
                    data(o, a[0]);
                    o.writeString(name.equals("join") ? names.get(a[0]) : names.containsKey(a[0]) ? names.remove(a[0]) : "");
                    o.writeBoolean(name.equals("join"));
                    type = MessageType.thinChatParticipant;
                    break;
                case "say": {
                    int style = 0, colour = 0, i = 0;
                    for (; i < a.length && a[i].startsWith("-"); i++) {
                        style |= a[i].equals("-b") ? 1 : a[i].equals("-i") ? 2 : a[i].equals("-u") ? 4 : 0;
                        if (a[i].equals("-c")) {
                            colour = Integer.parseInt(a[++i], 16);
                        }
                    }
                    data(o, conference);
                    o.writeString(String.join(" ", Arrays.copyOfRange(a, i, a.length)));
                    o.writeVarInt(style);
                    o.writeInt(colour);
                    type = MessageType.thinChatMessage;
                    break;
                }
                case "link":
                    data(o, conference);
                    o.writeString(args.substring(a[0].length()).trim());
                    data(o, a[0]);
                    type = MessageType.thinChatLink;
                    break;
                case "typing":
                    data(o, conference);
                    data(o, a[0]);
                    o.writeVarInt(Integer.parseInt(a[1]));
                    type = MessageType.thinChatTyping;
                    break;
                case "status":
                    data(o, conference);
                    data(o, args);
                    type = MessageType.thinChatStatus;
                    break;
                case "prompt": {
                    String[] parts = args.substring(a[0].length() + a[1].length() + 2).split("\\|");
                    o.writeString(parts[0].trim());
                    o.writeVarInt(Integer.parseInt(a[0]));
                    o.writeVarInt(0);
                    o.writeVarInt(parts.length - 1);
                    for (int i = 1; i < parts.length; i++) {
                        o.writeString(parts[i].trim());
                    }
                    o.writeVarInt(Integer.parseInt(a[1]));
                    type = MessageType.thinPrompt;
                    break;
                }
                case "share":
                    o.writeOctet(atom("screen"));
                    o.writeBoolean(true);
                    type = MessageType.thinScreenStartSharing;
                    break;
                case "update":
                    // refresh false makes the next frame a first frame: caches cleared, every tile sent
                    o.writeBoolean(!args.equals("full"));
                    o.writeOctet(atom("screen"));
                    type = MessageType.thinScreenGetUpdates;
                    break;
                case "format":
                    o.writeOctet(args.equals("16z") ? ScreenFormat.thinScreenFormat16z.getFormatCode() : ScreenFormat.thinScreenFormat64.getFormatCode());
                    o.writeOctet(atom("screen"));
                    type = MessageType.thinScreenRequestFormat;
                    break;
                case "save":
                    ImageIO.write(flushed, "png", new File(args));
                    print("> saved " + flushed.getWidth() + "x" + flushed.getHeight() + " frame to " + args);
                    return;
                case "tool":
                    o.writeOctet(atom("screen"));
                    type = args.equals("on") ? MessageType.thinWhiteboardBeginTooling : MessageType.thinWhiteboardEndTooling;
                    break;
                case "stroke":
                case "undo":
                    o.writeOctet(atom(args));
                    type = name.equals("stroke") ? MessageType.thinWhiteboardBeginStroke : MessageType.thinWhiteboardUndo;
                    break;
                case "endstroke":
                    type = MessageType.thinWhiteboardEndStroke;
                    break;
                case "clear":
                    type = MessageType.thinWhiteboardClear;
                    break;
                case "line":
                    o.writeInt(a.length > 4 ? 0xFF000000 | Integer.parseInt(a[4], 16) : 0xFFFF0000);
                    o.writeOctet(a.length > 5 ? Integer.parseInt(a[5]) : 3);
                    for (int i = 0; i < 4; i++) {
                        o.writeVarInt(Integer.parseInt(a[i]));
                    }
                    type = MessageType.thinWhiteboardDrawLine;
                    break;
                case "ls":
                case "get":
                case "put":
                case "mkdir":
                case "rm":
                case "mv":
                case "truncate":
                    o.writeOctet(atom(a[0]));
                    type = name.equals("ls") ? MessageType.thinFileGetDir : name.equals("mkdir") ? MessageType.thinFileMkDir : name.equals("rm") ? MessageType.thinFileRemoveFile : null;
                    if (name.equals("get")) {
                        o.writeVarInt(a.length > 1 ? Integer.parseInt(a[1]) : 0);
                        o.writeVarInt(a.length > 2 ? Integer.parseInt(a[2]) : 65536);
                        type = MessageType.thinFileGetFile;
                    } else if (name.equals("put")) {
                        // the compressed layout with the bytes stored as they are
                        byte[] text = args.substring(a[0].length()).trim().getBytes(StandardCharsets.UTF_8);
                        o.writeVarInt(0);
                        o.writeVarInt(text.length);
                        o.writeByteArray(text);
                        type = MessageType.thinFilePutFile;
                    } else if (name.equals("mv")) {
                        o.writeString(a[1]);
                        type = MessageType.thinFileRenameFile;
                    } else if (name.equals("truncate")) {
                        o.writeVarInt(Integer.parseInt(a[1]));
                        type = MessageType.thinFileTruncateFile;
                    }
                    request(type, o.toByteArray(), args);
                    return;
                case "sysinfo":
                    o.writeVarInt(args.isEmpty() ? 1 : Integer.parseInt(args));
                    request(MessageType.thinSysInfoGetListing, o.toByteArray(), args);
                    return;
                case "sysdata":
                    o.writeString(args);
                    request(MessageType.thinSysInfoGetData, o.toByteArray(), args);
                    return;
                case "sysaction":
                    o.writeString(a[0]);
                    o.writeString(a[1]);
                    request(MessageType.thinSysInfoPerformAction, o.toByteArray(), args);
                    return;
                default:
                    throw new IOException("unknown command");
            }
            send(type, 0, o.toByteArray());
            print("> " + type + " " + args);
        }

        void request(MessageType type, byte[] payload, String args) throws IOException {
            int r = nextRequest++;
            requests.put(r, type);
            send(type, r, payload);
            print("> " + type + " #" + r + " " + args);
        }

        void environment(Map<EnvVariable, String> values) throws IOException {
            VarIntOutputStream o = new VarIntOutputStream();
            o.writeVarInt(values.size());
            for (Map.Entry<EnvVariable, String> value : values.entrySet()) {
                o.writeVarInt(value.getKey().getId());
                o.writeString(value.getValue());
            }
            o.writeByteArray(new byte[0]);
            send(MessageType.thinControlSetEnvironment, 0, o.toByteArray());
            print("> " + MessageType.thinControlSetEnvironment + " " + values);
        }

        /** This side's atom id for value, defined to the client with SetAtom on first use. */
        int atom(String value) throws IOException {
            Integer id = atomsOut.get(value);
            if (id == null) {
                id = atomsOut.size();
                atomsOut.put(value, id);
                VarIntOutputStream o = new VarIntOutputStream();
                o.writeOctet(id);
                o.writeString(value);
                send(MessageType.thinControlSetAtom, 0, o.toByteArray());
            }
            return id;
        }

        String atom(VarIntInputStream p) throws IOException {
            return atomsIn.get(p.readUnsignedByte());
        }

        synchronized void send(MessageType type, int requestId, byte[] payload) throws IOException {
            socket.getOutputStream().write(new Message(type, requestId, payload, null).encode());
            socket.getOutputStream().flush();
        }
    }

    private static void data(VarIntOutputStream o, String text) throws IOException {
        o.writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String list(VarIntInputStream p) throws IOException {
        List<String> items = new ArrayList<String>();
        for (int n = p.readVarInt(); n > 0; n--) {
            items.add(text(p.readByteArray()));
        }
        return items.toString();
    }

    private static byte[] inflate(byte[] data, int size) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] out = new byte[size];
        try {
            inflater.inflate(out);
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out;
    }

    /** Pixels as NstvEncoder packs them: RGB565 little-endian at 2 bytes a pixel, else R,G,B[,A]. */
    private static BufferedImage tile(byte[] d, int w, int h, int bpp) {
        BufferedImage tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < w * h; i++) {
            int rgb;
            if (bpp == 2) {
                int v = (d[2 * i] & 0xFF) | (d[2 * i + 1] & 0xFF) << 8;
                rgb = ((v >> 11) & 31) * 255 / 31 << 16 | ((v >> 5) & 63) * 255 / 63 << 8 | (v & 31) * 255 / 31;
            } else {
                rgb = (d[bpp * i] & 0xFF) << 16 | (d[bpp * i + 1] & 0xFF) << 8 | (d[bpp * i + 2] & 0xFF);
            }
            tile.setRGB(i % w, i / w, rgb);
        }
        return tile;
    }
}
