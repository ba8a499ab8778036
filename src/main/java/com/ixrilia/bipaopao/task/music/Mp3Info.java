/*
 * A parcelable track that holds only its url, so a list of tracks can travel in an intent extra to
 * MusicService.
 */
package com.ixrilia.bipaopao.task.music;

import android.os.Parcel;
import android.os.Parcelable;

public class Mp3Info implements Parcelable {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The url is the only field written, and createFromParcel reads it back in the same order.
        dest.writeString(url);
    }

    /**
     * Parcelable requires this creator; getParcelableArrayListExtra uses it to rebuild each
     * Mp3Info.
     */
    public static final Creator<Mp3Info> CREATOR = new Creator<Mp3Info>() {
        @Override
        public Mp3Info createFromParcel(Parcel source) {
            Mp3Info mp3Info = new Mp3Info();
            mp3Info.url = source.readString();
            return mp3Info;
        }

        @Override
        public Mp3Info[] newArray(int size) {
            return new Mp3Info[size];
        }
    };
}
