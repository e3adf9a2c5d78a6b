// Stand-in for the photo picker library com.jph.takephoto (not served by any registry here): a pick
// starts the system's ACTION_GET_CONTENT for images, and the result copies the picked content into
// the output file and hands its path to the listener. Crop and compression options are only kept.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoImpl implements TakePhoto {
    private static final int RC_PICK_PICTURE_FROM_DOCUMENTS = 1005;
    private static final String KEY_OUT_PUT_URI = "outPutUri";

    private final TContextWrap contextWrap;
    private final TakeResultListener listener;
    private Uri outPutUri;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;
    private boolean showCompressDialog;
    private TakePhotoOptions takePhotoOptions;

    /**
     * Only an activity can host the picker in this stub, unlike the library, whose TakePhotoImpl
     * can also be made for a fragment.
     */
    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.contextWrap = TContextWrap.of(activity);
        this.listener = listener;
    }

    /**
     * The output Uri survives the activity being recreated while the system's picker is open.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outPutUri = savedInstanceState.getParcelable(KEY_OUT_PUT_URI);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUT_PUT_URI, outPutUri);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
        this.showCompressDialog = showCompressDialog;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    @Override
    public void onPickFromDocumentsWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            contextWrap.getActivity().startActivityForResult(intent, RC_PICK_PICTURE_FROM_DOCUMENTS);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(null, "No app can pick an image");
        }
    }

    /**
     * Results of other request codes are not the picker's and are left alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_PICK_PICTURE_FROM_DOCUMENTS) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.takeCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            listener.takeFail(null, "No image was picked");
            return;
        }
        File file = new File(outPutUri.getPath());
        TResult result = TResult.of(TImage.of(file.getPath()));
        try {
            copy(data.getData(), file);
        } catch (IOException e) {
            listener.takeFail(result, e.toString());
            return;
        }
        listener.takeSuccess(result);
    }

    private void copy(Uri source, File target) throws IOException {
        try (InputStream in = contextWrap.getActivity().getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
