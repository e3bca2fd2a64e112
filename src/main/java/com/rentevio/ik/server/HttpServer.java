/*
 * Serves static files. start binds the port and starts an accept thread, which hands each
 * connection to its own thread running serve. serve reads one request line, skips the headers and
 * maps the path to a file under the root through resolve. It then writes the status and headers
 * through respond, followed by the file's bytes for GET. Every connection is closed after one
 * answer, and stop closes the listening socket, which ends the accept loop.
 */
package com.rentevio.ik.server;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;

/** Serves the files under a root folder over HTTP: GET and HEAD only, one request per connection. */
public class HttpServer {
    private final int port;
    private final File root;
    /**
     * Non-null while the server runs; start and stop are synchronized around it.
     */
    private ServerSocket serverSocket;

    public HttpServer(int port, File root) {
        this.port = port;
        this.root = root;
    }

    public synchronized void start() throws IOException {
        // Calling start again while the server is running does nothing.
        if (serverSocket != null) {
            return;
        }
        final ServerSocket socket = new ServerSocket();
        // Must be set before bind, since it only takes effect there; it lets a restart rebind a
        // port whose old connections are still closing.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        serverSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket client;
                    try {
                        // Blocks until a client connects. The loop uses the local socket, so stop
                        // setting the field to null does not affect it.
                        client = socket.accept();
                    } catch (IOException e) {
                        return; // closed by stop()
                    }
                    // One thread per connection, so a slow download does not hold up other
                    // clients.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(client);
                        }
                    }, "HttpServer-client").start();
                }
            }
        }, "HttpServer").start();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    private void serve(Socket client) {
        try {
            // ISO-8859-1 maps each byte to one char, so the request line is read byte for byte;
            // percent-escapes are decoded as UTF-8 later.
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            OutputStream out = new BufferedOutputStream(client.getOutputStream());
            String line = in.readLine();
            String[] request = line == null ? new String[0] : line.split(" ");
            // A request line needs at least a method and a path; otherwise the connection closes
            // with no reply.
            if (request.length < 2) {
                return;
            }
            // Skips the headers: nothing in them changes the answer.
            String header = in.readLine();
            // Reads up to the blank line that ends the headers, or to the end of the stream.
            while (header != null && !header.isEmpty()) {
                header = in.readLine();
            }
            String method = request[0];
            File file = null;
            String status;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                status = "405 Method Not Allowed";
            } else {
                try {
                    // An IOException while making the path canonical goes to the outer catch, so
                    // the client gets no answer.
                    file = resolve(request[1]);
                    // Three outcomes: null from resolve, meaning outside the root, gives 403; an
                    // existing readable regular file gives 200; anything else, including a
                    // directory such as the root itself, gives 404.
                    status = file == null ? "403 Forbidden" : file.isFile() && file.canRead() ? "200 OK" : "404 Not Found";
                } catch (IllegalArgumentException e) {
                    status = "400 Bad Request"; // a broken %-escape
                }
            }
            // Error answers carry an empty text/plain body.
            if (!status.equals("200 OK")) {
                respond(out, status, "text/plain", 0);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // The length is read before the copy starts. HEAD gets the same headers as GET but no
            // body.
            respond(out, status, type != null ? type : "application/octet-stream", file.length());
            if (method.equals("GET")) {
                InputStream data = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    // Copies in 64 KB chunks until read returns -1 at the end of the file.
                    while ((n = data.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    data.close();
                }
            }
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        } finally {
            try {
                // The connection is closed in every case, matching the Connection: close header.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The file that a request path names, or null when it lies outside the root. */
    private File resolve(String path) throws IOException {
        // The query string is dropped before decoding, so "/a%20b.txt?x=1" becomes "/a b.txt".
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // Making the path canonical removes ".." and follows links, so "/../x" under root
        // /srv/root becomes /srv/x and fails the check below.
        File file = new File(root, URLDecoder.decode(path, "UTF-8")).getCanonicalFile();
        String rootPath = root.getCanonicalPath();
        // The trailing separator stops a sibling such as /srv/root2 from passing as a path inside
        // /srv/root.
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        // The root itself passes, but serve then answers 404 because it is not a regular file.
        return file.getPath().equals(rootPath) || file.getPath().startsWith(prefix) ? file : null;
    }

    private static void respond(OutputStream out, String status, String type, long length) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        // The head is sent at once, so error answers go out before serve returns.
        out.flush();
    }
}
