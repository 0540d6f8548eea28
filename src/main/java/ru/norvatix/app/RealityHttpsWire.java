/*
 * Makes one HTTPS GET over an already connected socket and returns the response body as UTF-8
 * text. request layers TLS with hostname verification and SNI over the carrier and hands the TLS
 * socket to the caller before configuring it. It then sends a fixed request with Connection: close
 * and reads until end of stream under a size cap. body parses that raw response strictly, and any
 * deviation raises an IOException with no message.
 */
package ru.norvatix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class RealityHttpsWire {
    /**
     * Caps both the whole raw response and any single chunk at 8192 bytes.
     */
    static final int LIMIT = 8 * 1024;

    /**
     * Receives the TLS socket before the timeout and handshake are set; an exception thrown here
     * aborts the request.
     */
    interface SocketOwner { void opened(Socket current) throws IOException; }

    static String request(Socket carrier, String host, String path, int timeout, SocketOwner owner) throws Exception {
        // autoClose is true, so closing the TLS socket also closes the carrier.
        SSLSocket socket = (SSLSocket) ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(carrier, host, 443, true);
        // The HTTPS identification algorithm makes the handshake check the certificate against
        // host.
        owner.opened(socket); socket.setSoTimeout(timeout); SSLParameters parameters = socket.getSSLParameters(); parameters.setEndpointIdentificationAlgorithm("HTTPS"); parameters.setServerNames(Collections.singletonList(new SNIHostName(host))); socket.setSSLParameters(parameters); socket.startHandshake();
        OutputStream output = socket.getOutputStream(); output.write(("GET "+path+" HTTP/1.1\r\nHost: "+host+"\r\nAccept: application/json\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); output.flush();
        // The cap is checked before buffering. For example, with 8000 bytes held, a 512-byte read
        // gives 8512 > 8192 and throws.
        ByteArrayOutputStream input = new ByteArrayOutputStream(); byte[] buffer = new byte[512]; while (true) { int count = socket.getInputStream().read(buffer); if (count == -1) return body(input.toByteArray()); if (input.size()+count > LIMIT) throw new IOException(); input.write(buffer,0,count); }
    }

    static String body(byte[] raw) throws IOException {
        // ISO-8859-1 maps each byte to one char, so split is also a byte offset. The status must
        // be exactly 200 over HTTP/1.0 or 1.1, and nameless or duplicate length or encoding
        // headers are rejected.
        if (raw.length > LIMIT) throw new IOException(); String text = new String(raw, StandardCharsets.ISO_8859_1); int split = text.indexOf("\r\n\r\n"); if (split < 0) throw new IOException(); String[] lines = text.substring(0,split).split("\r\n"); if (!lines[0].matches("HTTP/1[.][01] 200(?: .*)?")) throw new IOException(); String length=null, chunked=null; boolean encoded=false; for (int i=1;i<lines.length;i++) { int separator = lines[i].indexOf(':'); if (separator < 1) throw new IOException(); String name = lines[i].substring(0,separator).trim().toLowerCase(Locale.ROOT), value = lines[i].substring(separator+1).trim(); if (name.equals("content-length")) { if (length != null) throw new IOException(); length = value; } if (name.equals("transfer-encoding")) { if (chunked != null) throw new IOException(); chunked = value; } if (name.equals("content-encoding") && !value.equalsIgnoreCase("identity")) encoded=true; }
        // Compressed bodies are refused, and so is a response that sends both Content-Length and
        // Transfer-Encoding.
        if (encoded || chunked != null && length != null) throw new IOException();
        byte[] body = Arrays.copyOfRange(raw, split+4, raw.length);
        // For example, "5\r\nhello\r\n0\r\n\r\n" reads size 5, copies "hello" and moves the cursor
        // to 10. The final 0 chunk must then be followed by exactly CRLF at offset 13 to reach 15,
        // so trailers are refused.
        if (chunked != null) { if (!chunked.equalsIgnoreCase("chunked")) throw new IOException(); ByteArrayOutputStream output = new ByteArrayOutputStream(); int cursor = 0; while (true) { int end = index(body,cursor); if (end < 0) throw new IOException(); String token = new String(body,cursor,end-cursor,StandardCharsets.US_ASCII); int semicolon = token.indexOf(';'); if (semicolon >= 0) token = token.substring(0, semicolon); if (!token.matches("[0-9a-fA-F]{1,6}")) throw new IOException(); int size = Integer.parseInt(token,16); int data = end+2; if (size == 0) { if (data+2 != body.length || body[data] != '\r' || body[data+1] != '\n') throw new IOException(); return new String(output.toByteArray(), StandardCharsets.UTF_8); } if (size > LIMIT || data+size+2 > body.length || body[data+size] != '\r' || body[data+size+1] != '\n') throw new IOException(); output.write(body,data,size); cursor = data+size+2; } }
        // Content-Length must have 1 to 5 digits and equal the bytes received. With neither
        // header, everything after the headers is the body.
        if (length != null && (!length.matches("[0-9]{1,5}") || Integer.parseInt(length) != body.length)) throw new IOException(); return new String(body, StandardCharsets.UTF_8);
    }
    /**
     * Returns the offset of the first CRLF at or after start, or -1 when there is none.
     */
    private static int index(byte[] data, int start) { for (int i=start;i+1<data.length;i++) if (data[i]=='\r' && data[i+1]=='\n') return i; return -1; }
}
