package com.ixrilia.bipaopao.http.bean;

/** The splash ad that the server describes: whether it shows, for how many seconds, its version count, link and picture. */
public class AdvertisingJavaBean {
    public boolean isShow;
    public int time;
    public int count;
    public String link;
    public String pic;
}
