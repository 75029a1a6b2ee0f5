/*
 * Gson target for the feed reply: a list of entries, each with counts, text, an image description
 * and the poster.
 */
package com.valvanor.ccplus.model;

import java.util.List;

/**
 * The waterfall feed as the server sends it.
 */
public class WaterFallResp {
    public List<Entity> data;

    public static class Entity {
        public String id;
        public boolean isPraised;
        public int praisedCount;
        public int commentCount;
        public String content;
        public ImageInfo imageInfo;
        public Sponsor sponsor;

        /**
         * A null content reads as "", so views can show it without a check.
         */
        public String getContent() {
            return content == null ? "" : content;
        }
    }

    public static class ImageInfo {
        public int width;
        public int height;
        /** "WIDTHxHEIGHT" */
        public String size;
        public String imgShortPath;

        /**
         * Fills width and height from size; for example "640x480" gives 640 and 480. A null size
         * leaves both as they were. A size with no "x" or with non-digits throws.
         */
        public void parseSize() {
            if (size != null) {
                String[] parts = size.split("x");
                width = Integer.parseInt(parts[0]);
                height = Integer.parseInt(parts[1]);
            }
        }
    }

    public static class Sponsor {
        public String nickName;
        public String photoUrl;
    }
}
