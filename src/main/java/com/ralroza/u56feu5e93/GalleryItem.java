package com.ralroza.u56feu5e93;

import android.net.Uri;

/**
 * 图库中的一张图片：地址、显示名和文件大小（字节，未知为 0）。
 */
public class GalleryItem {
    public Uri uri;
    public String name;
    public long size;

    public GalleryItem() {
    }

    public GalleryItem(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }
}
