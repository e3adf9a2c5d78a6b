// Stand-in for the photo picker library com.jph.takephoto (not served by any registry here): a
// picked image's file paths.
package com.jph.takephoto.model;

public class TImage {
    private final String originalPath;

    private TImage(String originalPath) {
        this.originalPath = originalPath;
    }

    public static TImage of(String originalPath) {
        return new TImage(originalPath);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /**
     * The stand-in compresses nothing, so there is no compressed file.
     */
    public String getCompressPath() {
        return null;
    }
}
