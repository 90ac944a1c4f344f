// Stand-in for the Cosmic platform's FileServiceFactory: the attachment file service, kept under java.io.tmpdir/kd-host/attachment.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new LocalFileService(
            Paths.get(System.getProperty("java.io.tmpdir"), "kd-host", "attachment"));

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }

    static final class LocalFileService implements FileService {

        private final Path root;

        LocalFileService(Path root) {
            this.root = root;
        }

        /**
         * In this stub every path maps to a file under the local temporary folder, with leading
         * slashes dropped and empty paths or paths leaving that folder rejected; the platform's
         * attachment service keeps files on its file server instead.
         */
        private Path resolve(String path) {
            String p = path == null ? "" : path.replace('\\', '/');
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            Path file = root.resolve(p).normalize();
            if (!file.startsWith(root) || p.isEmpty()) {
                throw new IllegalArgumentException("Invalid file path: " + path);
            }
            return file;
        }

        @Override
        public InputStream getInputStream(String path) {
            try {
                Path file = resolve(path);
                if (!Files.exists(file) && path.contains("%")) {
                    file = resolve(URLDecoder.decode(path, StandardCharsets.UTF_8));
                }
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException("File not found in the file service: " + path, e);
            }
        }

        @Override
        public String upload(String path, InputStream in) {
            try {
                Path file = resolve(path);
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return path;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
