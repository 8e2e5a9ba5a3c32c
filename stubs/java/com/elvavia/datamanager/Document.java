// Stand-in for the maker's document library (com.elvavia.datamanager): a document, its metadata, its file and its state.
package com.elvavia.datamanager;

import java.io.File;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class Document {
    /** "file://<folder>/": where document files are kept. */
    public static String documentsFolderRootPath;

    private final String uniqueId;
    private final JSONObject metadata;
    /** 0 not downloaded, between 0 and 1 while downloading, 2 downloaded, -1 failed. */
    protected volatile float status;

    public Document(String uniqueId, JSONObject metadata) {
        this.uniqueId = uniqueId;
        this.metadata = metadata;
        this.status = getFilePath().exists() ? 2f : 0f;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /** A copy of the metadata, which the caller may change. */
    public JSONObject getMetadata() {
        try {
            return metadata == null ? null : new JSONObject(metadata.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public float getStatusValue() {
        return status;
    }

    public File getFilePath() {
        return new File(URI.create(documentsFolderRootPath).getPath(), uniqueId + ".dly");
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uniqueId", uniqueId);
            json.put("metadata", getMetadata());
            json.put("state", (double) status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
