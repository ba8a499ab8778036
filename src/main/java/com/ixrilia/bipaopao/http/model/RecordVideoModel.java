/*
 * Plain holder of three public strings for a video and an image.
 */
package com.ixrilia.bipaopao.http.model;

public class RecordVideoModel {
    public String file_path_video;
    public String imagebase64;
    public String file_path_image;
}
