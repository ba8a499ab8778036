/*
 * Starts the system video recorder with a length limit and, when it answers, copies the recorded
 * clip into app storage and passes that file's path to the listener. showVideoSource must run
 * before chooseVideoFromCamera, because it stores the request code the recorder is started with.
 * The activity then routes the answer for that code to onCaptureVideoResult, which shares its copy
 * step with onGetLocalVideoResult.
 */
package com.ixrilia.bipaopao.task.video;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.ixrilia.bipaopao.task.storage.StorageUtil;
import com.ixrilia.bipaopao.util.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Records a video with the system camera and hands on a local copy of it. */
public class VideoMessageHelper {
    private final Activity mActivity;
    private final VideoMessageHelperListener mListener;
    /**
     * Stays 0 until showVideoSource sets it, so starting the recorder before then uses request
     * code 0.
     */
    private int mCaptureRequest;

    public interface VideoMessageHelperListener {
        void onVideoPicked(String videoPath);
    }

    public VideoMessageHelper(Activity activity, VideoMessageHelperListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** The request codes the gallery and the camera answer with; only the camera is offered. */
    public VideoMessageHelper showVideoSource(int localRequest, int captureRequest) {
        mCaptureRequest = captureRequest;
        return this;
    }

    /**
     * The recorder reads seconds as its duration limit, so 15 caps the clip at 15 seconds. The
     * answer comes back through the activity's onActivityResult under mCaptureRequest.
     */
    public void chooseVideoFromCamera(int seconds) {
        mActivity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds), mCaptureRequest);
    }

    public void onCaptureVideoResult(Intent data) {
        onGetLocalVideoResult(data);
    }

    /** Copies the answered video to a local .mp4 file named after its Uri; no answer (cancelled) does nothing. */
    public void onGetLocalVideoResult(Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        // A Uri ending in 42 gives video_42.mp4, so answering with the same item twice writes over
        // the earlier copy.
        String path = StorageUtil.getWritePath("video_" + data.getData().getLastPathSegment() + ".mp4");
        try (OutputStream out = new FileOutputStream(path)) {
            FileUtils.copy(mActivity.getContentResolver().openInputStream(data.getData()), out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Reached only when the whole copy finished without an IOException.
        mListener.onVideoPicked(path);
    }
}
