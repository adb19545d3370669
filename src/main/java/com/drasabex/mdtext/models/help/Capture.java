package com.drasabex.mdtext.models.help;

/**
 * One image of a bug report, by the path of its temp file; an empty path is the placeholder that
 * picks a new image.
 */
public class Capture {
    private String path;

    public Capture(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
