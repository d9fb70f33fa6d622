package com.galberia.siminyimbozotempya;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The cache items of one cache file, keyed by uri and kept in insertion order. Past its size the
 * eldest item is dropped and, when it was cached, its file is deleted and eventListener told.
 * The map is read and written from the main thread and from the saver's worker thread, so every
 * access holds its lock; listeners are called after the lock is released.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onFileDeleted(String uri, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String DIRECTORY = "audio_cache";
    private static final String SAVE_SUFFIX = ".tmp";

    public CacheEventListener eventListener;
    public AudioCacheStatusCallback statusListener;

    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int size, CacheEventListener eventListener) {
        this.size = size;
        this.eventListener = eventListener;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the item, or CacheItem.empty() when the map does not hold the uri.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized String getCachePath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.path : "";
    }

    /**
     * The cached file when there is one, else the uri itself.
     */
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return (item != null && item.cached) ? item.path : uri;
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    public void setPath(String uri, String path) {
        update(uri, item -> item.path = path);
    }

    public void setFlag(String uri, boolean cached) {
        update(uri, item -> item.cached = cached);
    }

    public void setIndex(String uri, int index) {
        update(uri, item -> item.index = index);
    }

    public void setStatus(String uri, CacheItem.Status status) {
        update(uri, item -> item.status = status);
        AudioCacheStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setStatusAt(String uri, int index, CacheItem.Status status) {
        setIndex(uri, index);
        setStatus(uri, status);
    }

    /**
     * The folder of the downloaded files. Android points java.io.tmpdir at the app's cache dir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), DIRECTORY).getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the uri, keeping the uri's extension.
     */
    public String makeDownloadPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
        String extension = (dot >= 0) ? segment.substring(dot) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,8}")) {
            extension = "";
        }
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the other map's items into this one; they replace items of the same uri.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
                dropped.addAll(trim());
            }
        }
        deleteDropped(dropped);
    }

    /**
     * Adds the items of the named file in the app's files dir. A cancel stops part way, leaving
     * the items read so far.
     */
    public void load(Context context, String fileName, CancelSignal signal) throws IOException {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            int count = in.readInt();
            for (int i = 0; i < count && !signal.isCancelled(); i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache item status", e);
                }
                item.index = in.readInt();
                synchronized (this) {
                    items.put(uri, item);
                    dropped.addAll(trim());
                }
            }
        } finally {
            deleteDropped(dropped);
        }
    }

    /**
     * Writes the items to the named file in the app's files dir. The items go to a temporary file
     * first that replaces the named one only when complete, so a cancel or a failure leaves the
     * previous file as it was.
     */
    public void save(Context context, String fileName, CancelSignal signal) throws IOException {
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        String tempName = fileName + SAVE_SUFFIX;
        File tempFile = context.getFileStreamPath(tempName);
        boolean complete = false;
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries) {
                    if (signal.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.path);
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.index);
                }
            }
            if (!tempFile.renameTo(context.getFileStreamPath(fileName))) {
                throw new IOException("Unable to replace " + fileName);
            }
            complete = true;
        } finally {
            if (!complete) {
                tempFile.delete();
            }
        }
    }

    /**
     * Changes the uri's item, adding it first when the map has none.
     */
    private void update(String uri, Consumer<CacheItem> change) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            if (!items.containsKey(uri)) {
                items.put(uri, CacheItem.empty());
                dropped = trim();
            }
            CacheItem item = items.get(uri);
            if (item != null) {
                change.accept(item);
            }
        }
        deleteDropped(dropped);
    }

    private List<Map.Entry<String, CacheItem>> trim() {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            dropped.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
            eldest.remove();
        }
        return dropped;
    }

    private void deleteDropped(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            CacheItem item = entry.getValue();
            if (item.cached && item.path.length() > 0) {
                File file = new File(item.path);
                boolean deleted = file.delete() || !file.exists();
                CacheEventListener listener = eventListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), item.path, deleted);
                }
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.path = item.path;
        copy.cached = item.cached;
        copy.status = item.status;
        copy.index = item.index;
        return copy;
    }
}
