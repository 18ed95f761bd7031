/*
 * Reads class-path resources through one lazily created shared instance; loadImage decodes what
 * loadBytes returns and passes its null on.
 */
package com.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads resources from the root of the class path by bare file name. A missing or unreadable
 * resource gives null.
 */
public final class ResourceLoader {

    private static ResourceLoader instance;

    public static ResourceLoader getInstance() {
        if (instance == null) {
            instance = new ResourceLoader();
        }
        return instance;
    }

    /** The whole resource. */
    public byte[] loadBytes(String name) {
        try {
            // The leading slash makes the name absolute from the class-path root instead of
            // relative to this class's package.
            InputStream in = getClass().getResourceAsStream("/" + name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Copies 1024 bytes at a time until read returns -1, so resources of any length fit.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        // Null data gives null here instead of reaching createImage.
        return data == null ? null : Image.createImage(data, 0, data.length);
    }
}
