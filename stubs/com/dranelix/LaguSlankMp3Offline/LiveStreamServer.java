package com.dranelix.LaguSlankMp3Offline;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a live-stream server (SHOUTcast v1 style), which can't be had here. It listens on
 * 127.0.0.1 at the port its caller chooses (0 = any), streams the given audio over and over as
 * audio/mpeg to every listener connecting to any path but /7.html, and answers GET /7.html with
 * "current,status,peak,max,unique,bitrate,title" counted from those listeners: current = connected
 * now, peak = most at once, max = the configured limit (listeners beyond it are turned away),
 * unique = distinct listener connections since start (every listener here shares one address),
 * status = 1 while running.
 */
public class LiveStreamServer
{
    private final int requestedPort;
    private final byte[] audio;
    private final String title;
    private final int maxListeners;
    private final int bitrate;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private ServerSocket serverSocket;
    private volatile boolean running;
    private int currentListeners;
    private int peakListeners;
    private int uniqueListeners;

    public LiveStreamServer(int port, byte[] audio, String title, int maxListeners, int bitrate)
    {
        this.requestedPort = port;
        this.audio = audio;
        this.title = title;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public LiveStreamServer(int port, File audioFile, String title, int maxListeners, int bitrate) throws IOException
    {
        this(port, Files.readAllBytes(audioFile.toPath()), title, maxListeners, bitrate);
    }

    public synchronized void start() throws IOException
    {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (running)
                {
                    try
                    {
                        final Socket client = listening.accept();
                        clients.add(client);
                        Thread worker = new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                serve(client);
                            }
                        }, "LiveStreamServer client");
                        worker.setDaemon(true);
                        worker.start();
                    }
                    catch (IOException e)
                    {
                        // Closed by stop().
                    }
                }
            }
        }, "LiveStreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop()
    {
        running = false;
        try
        {
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (IOException e)
        {
            // Already closed.
        }
        for (Socket client : clients)
            close(client);
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    private void serve(Socket client)
    {
        try
        {
            String path = readRequestPath(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if ("/7.html".equals(path))
            {
                String stats;
                synchronized (this)
                {
                    stats = currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + maxListeners
                            + "," + uniqueListeners + "," + bitrate + "," + title;
                }
                byte[] body = ("<html><body>" + stats + "</body></html>").getBytes("UTF-8");
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                        + "\r\n\r\n").getBytes("US-ASCII"));
                out.write(body);
                out.flush();
            }
            else if (path != null)
                stream(out);
        }
        catch (IOException e)
        {
            // The client went away.
        }
        finally
        {
            close(client);
        }
    }

    private void stream(OutputStream out) throws IOException
    {
        synchronized (this)
        {
            if (currentListeners >= maxListeners)
            {
                out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes("US-ASCII"));
                return;
            }
            currentListeners++;
            uniqueListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        try
        {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\nicy-name: " + title
                    + "\r\n\r\n").getBytes("UTF-8"));
            // Paced at the bitrate: a chunk of an eighth of a second at a time, round and round.
            int chunk = Math.max(1, bitrate * 1000 / 8 / 8);
            int offset = 0;
            while (running && (audio.length > 0))
            {
                int count = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, count);
                out.flush();
                offset = (offset + count) % audio.length;
                Thread.sleep(125);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    /**
     * Reads the request line and headers; returns the path, or null for no request.
     */
    private static String readRequestPath(InputStream in) throws IOException
    {
        StringBuilder head = new StringBuilder();
        int c;
        while ((head.indexOf("\r\n\r\n") < 0) && (head.indexOf("\n\n") < 0) && ((c = in.read()) != -1))
            head.append((char)c);
        String[] requestLine = head.toString().split("\r?\n", 2)[0].split(" ");
        return (requestLine.length >= 2) ? requestLine[1] : null;
    }

    private void close(Socket client)
    {
        clients.remove(client);
        try
        {
            client.close();
        }
        catch (IOException e)
        {
            // Already closed.
        }
    }
}
