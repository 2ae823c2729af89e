/*
 * Given a stream URL, load fetches the statistics page from the same server, strips the HTML tags
 * and splits the text on commas. It parses six numeric fields into a TrackMetadata whose title is
 * the seventh field. A malformed page or a network failure surfaces as an exception thrown from
 * load.
 */
package com.dranelix.LaguSlankMp3Offline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from the /7.html page of its server's host and port.
 * The page's body is "current,status,peak,max,unique,bitrate,title"; the title may hold commas.
 */
public class MetadataLoader extends TrackInfoLoader<String>
{
    private static final int TIMEOUT_MILLISECS = 15000;

    public MetadataLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackMetadata load(String uri) throws Exception
    {
        URL stream = new URL(uri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection)page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLISECS);
        connection.setReadTimeout(TIMEOUT_MILLISECS);
        // These servers send the stream itself instead of the page to clients that aren't browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        String body;
        try
        {
            // On an error status, getInputStream throws, and the exception leaves load.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            body = new String(out.toByteArray(), "UTF-8");
        }
        finally
        {
            connection.disconnect();
        }

        // Example: "<html><body>3,1,10,100,7,128,Song, Live</body></html>" becomes
        // "3,1,10,100,7,128,Song, Live". The limit of 7 keeps "Song, Live" as one field.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A field that is not a number fails further down with NumberFormatException.
        if (fields.length < 7)
            throw new IllegalArgumentException("Not a statistics page: " + body);
        TrackMetadata metadata = new TrackMetadata(fields[6].trim());
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.online = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.totalListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        return metadata;
    }
}
