// Stand-in for the Cosmic platform's CacheFactory: hands out the caches; the temp file cache keeps files in a local temp folder.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final LocalTempFileCache tempFileCache = new LocalTempFileCache();

    protected CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Temp files under java.io.tmpdir/kd-host/tempfile, by id; urls carry configKey and id. */
    static final class LocalTempFileCache implements TempFileCache, TempFileCacheDownloadable {

        static final String CONFIG_KEY = "tempfile";

        private final Map<String, Long> expiry = new ConcurrentHashMap<>();

        private static Path root() {
            return Paths.get(System.getProperty("java.io.tmpdir"), "kd-host", "tempfile");
        }

        private String newFile(String name, int timeoutSeconds, Path[] out) throws IOException {
            String id = "tempfile-" + UUID.randomUUID();
            Path dir = root().resolve(id);
            Files.createDirectories(dir);
            String fileName = name == null || name.isEmpty() ? "file" : Paths.get(name).getFileName().toString();
            out[0] = dir.resolve(fileName);
            expiry.put(id, timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE);
            return id;
        }

        static String url(String id) {
            return "http://localhost/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
        }

        @Override
        public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            return saveAsUrl(name, new ByteArrayInputStream(data == null ? new byte[0] : data), timeoutSeconds);
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                Path[] file = new Path[1];
                String id = newFile(name, timeoutSeconds, file);
                Files.copy(in, file[0]);
                return url(id);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public TempFileOutput newOutput(String name, int timeoutSeconds) {
            try {
                Path[] file = new Path[1];
                String id = newFile(name, timeoutSeconds, file);
                OutputStream os = Files.newOutputStream(file[0]);
                return new TempFileOutput() {
                    @Override
                    public void write(byte[] data) throws IOException {
                        os.write(data);
                    }

                    @Override
                    public void write(byte[] data, int offset, int length) throws IOException {
                        os.write(data, offset, length);
                    }

                    @Override
                    public String saveAsUrl() throws IOException {
                        os.close();
                        return url(id);
                    }
                };
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Content get(String configKey, String id) {
            Long until = id == null ? null : expiry.get(id);
            if (until == null || until < System.currentTimeMillis()) {
                return null;
            }
            try (java.util.stream.Stream<Path> files = Files.list(root().resolve(id))) {
                Path file = files.findFirst().orElse(null);
                if (file == null) {
                    return null;
                }
                return new Content() {
                    @Override
                    public String getFilename() {
                        return file.getFileName().toString();
                    }

                    @Override
                    public long getSize() {
                        try {
                            return Files.size(file);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override
                    public InputStream getInputStream() {
                        try {
                            return Files.newInputStream(file);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                };
            } catch (IOException e) {
                return null;
            }
        }
    }
}
