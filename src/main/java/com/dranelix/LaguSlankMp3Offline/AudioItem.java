package com.dranelix.LaguSlankMp3Offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. An ASSET item's uri is the file name inside the playlist's folder; a
 * REMOTE or LIVE item's uri is its address.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The track types array holds these names.
     */
    public enum Source
    {
        ASSET,
        REMOTE,
        LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in)
    {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        String sourceName = in.readString();
        source = (sourceName != null) ? Source.valueOf(sourceName) : null;
    }

    /**
     * @return true when the uri is an http:// or https:// address, whatever its case.
     */
    public boolean isRemote()
    {
        return (uri != null)
                && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    public boolean isDownloadable()
    {
        return source == Source.REMOTE;
    }

    /**
     * @return An item without a uri, which equals no track of a playlist.
     */
    public static AudioItem none()
    {
        return new AudioItem(null, null, null, null);
    }

    /**
     * @return true when both items are null or they are equal.
     */
    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /**
     * Trims the uri, lowercases its scheme and host and drops a trailing '/'. For example,
     * " HTTP://Example.COM/Song.mp3/ " gives "http://example.com/Song.mp3".
     */
    public static String normalizeUri(String uri)
    {
        String normalized = uri.trim();
        int schemeEnd = normalized.indexOf("://");
        if (schemeEnd >= 0)
        {
            int hostEnd = normalized.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0)
            {
                hostEnd = normalized.length();
            }
            normalized = normalized.substring(0, hostEnd).toLowerCase(Locale.ROOT) + normalized.substring(hostEnd);
        }
        if (normalized.endsWith("/"))
        {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem)other;
        return TextUtils.equals(uri, item.uri) && TextUtils.equals(title, item.title);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] { uri, title });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString((source != null) ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
