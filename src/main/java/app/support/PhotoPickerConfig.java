/*
 * Configures a TakePhoto instance and starts picking an image from documents with a crop step,
 * writing the result to a temp file under the public DCIM directory. The size limits are kept as
 * strings and parsed each time the compress or crop options are built. Compression follows
 * compressEnabled, and the crop aspect ratio is applied only when setCropEnabled(true) was called
 * before takePhoto.
 */
package app.support;

import android.net.Uri;
import android.os.Environment;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.File;

public class PhotoPickerConfig {
    private String maxWidth = "800";
    private String maxHeight = "800";
    private String maxSize = String.valueOf(2097152);
    private boolean cropEnabled = false;
    private boolean compressEnabled = false;

    private CompressConfig buildCompressConfig() {
        int maxSizeInt = Integer.parseInt(this.maxSize);
        int maxWidthInt = Integer.parseInt(this.maxWidth);
        int maxHeightInt = Integer.parseInt(this.maxHeight);
        // The max pixel limit is the larger of width and height, which is 800 with the defaults.
        CompressConfig.Builder builder = new CompressConfig.Builder().setMaxSize(maxSizeInt).setMaxPixel(maxWidthInt >= maxHeightInt ? maxWidthInt : maxHeightInt).enableReserveRaw(true);
        return builder.create();
    }

    private TakePhotoOptions buildTakePhotoOptions() {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(true);
        builder.setCorrectImage(true);
        return builder.create();
    }

    private CropOptions buildCropOptions() {
        int maxHeightInt = Integer.parseInt(this.maxHeight);
        int maxWidthInt = Integer.parseInt(this.maxWidth);
        CropOptions.Builder builder = new CropOptions.Builder();
        // With the defaults this asks for an 800 by 800 ratio, so a square crop.
        if (this.cropEnabled) {
            builder.setAspectX(maxWidthInt).setAspectY(maxHeightInt);
        }
        builder.setWithOwnCrop(false);
        return builder.create();
    }

    public void takePhoto(TakePhoto takePhoto) {
        CompressConfig compressConfig;
        // File absorbs the leading slash in the child path, giving DCIM/temp/temp_hkm6.jpg; the
        // temp directory is created if it is missing.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/temp/temp_hkm6.jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Uri imageUri = Uri.fromFile(file);
        if (this.compressEnabled) {
            compressConfig = buildCompressConfig();
        } else {
            compressConfig =null;
        }
        // Compression and options are applied to takePhoto before the pick starts. When compression is
        // disabled, a null config is passed together with the false flag.
        takePhoto.onEnableCompress(compressConfig, this.compressEnabled);
        takePhoto.setTakePhotoOptions(buildTakePhotoOptions());
        takePhoto.onPickFromDocumentsWithCrop(imageUri, buildCropOptions());
    }

    public boolean getCompressEnabled() {
        return this.compressEnabled;
    }

    public void setCropEnabled(boolean cropEnabled) {
        this.cropEnabled = cropEnabled;
    }
}
