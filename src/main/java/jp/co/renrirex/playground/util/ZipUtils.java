/*
 * Extracts each zip entry into a destination directory, creating directories as needed and
 * streaming file contents through one shared 8 KB buffer. An entry whose canonical path lands
 * outside the destination aborts the extraction with an IOException, and files already written
 * stay in place.
 */
package jp.co.renrirex.playground.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    public static void unzip(File srcFile, File destDirectory) throws IOException {
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcFile)));
            ZipEntry e = null;
            byte[] buff = new byte[8192];
            String destRoot = destDirectory.getCanonicalPath();
            while ((e = zin.getNextEntry()) != null) {
                final File dest = new File(destDirectory, e.getName());
                // 展開先ディレクトリの外を指すエントリは拒否する
                String destPath = dest.getCanonicalPath();
                // The separator suffix stops a sibling such as /data/out2 from passing as inside
                // /data/out; an entry resolving to the root itself is allowed.
                if (!destPath.equals(destRoot) && !destPath.startsWith(destRoot + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + e.getName());
                }
                final File parent;
                if (e.isDirectory()) {
                    parent = dest;
                } else {
                    parent = dest.getParentFile();
                }
                // An existing directory skips mkdirs, which otherwise creates missing ancestors;
                // failure surfaces as FileNotFoundException.
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + parent.getAbsolutePath());
                }
                if (e.isDirectory()) {
                    // 圧縮ファイル内はディレクトリ
                    continue;
                }
                FileOutputStream out = new FileOutputStream(dest);
                try {
                    int len = 0;
                    // Reading zin returns -1 at the end of the current entry, not the whole
                    // archive, so each file receives only its own bytes.
                    while ((len = zin.read(buff)) != -1) {
                        out.write(buff, 0, len);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            if (zin != null) {
                zin.close();
            }
        }
    }

}
