/*
 * File and stream helpers: chunked stream copying with optional progress reporting, channel-based
 * file copy and move, URL download into a file, two zip extractors, text reading, and PNG writing
 * of bitmaps. A download flows from downloadFile to saveFile to copy, with closeStream releasing
 * the streams on success and failure. unzipComp rebuilds entry paths under the archive's directory
 * after a containment check, while unzipRaw drops entry paths and writes each file flat beside the
 * archive.
 */
package org.normelia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.normelia.R;
import org.normelia.util.gui.ProgressDialogBar;

public class StreamUtils {

    private static final String TAG_LOG = "StreamUtils";
    /**
     * Chunk size in bytes for copy, saveFile's output buffer and both extraction loops.
     */
    public static final int IO_BUFFER_SIZE = 1024;  

    /**
     * Helper method to copy inputStream to outputStream; neither stream is closed.
     */
    public static long copy(InputStream from, OutputStream to, ProgressDialogBar pdb) throws IOException {
        byte[] buf = new byte[IO_BUFFER_SIZE];
        long total = 0;
        while (true) {
            // read may fill less than the buffer, so only r bytes are written and counted; -1
            // marks the end of the stream.
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
            total += r;
            // The bar gets each chunk's size, e.g. a 2500-byte stream read in full chunks gives
            // 1024, 1024 and 452, and the method returns 2500.
            if (pdb != null) {
                pdb.incrementProgress(r);
            }
        }
        return total;
    }

    public static void copy(File src, File dst) throws IOException {
        try (FileInputStream inStream = new FileInputStream(src);
                FileOutputStream outStream = new FileOutputStream(dst);
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel()) {
            // transferTo copies from position 0 for the source's size; try-with-resources closes
            // the channels and streams even when it throws, and dst is created or truncated.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    public static void copy(FileInputStream inStream, File dst) throws IOException {
        try (FileOutputStream outStream = new FileOutputStream(dst);
                FileChannel inChannel = inStream.getChannel();
                FileChannel outChannel = outStream.getChannel()) {
            // Position 0 is passed explicitly, so bytes the caller already read from inStream are
            // copied again; the channel and output are closed here.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Helper method to move a file by copying it and deleting the source.
     */
    public static void move(File from, File to) throws IOException {
        // If copy throws, delete is never reached and the source stays in place.
        copy(from, to);
        from.delete();
    }

    /**
     * Helper method to close Closeable object and ignore only IOException (avoid try catch everywhere).
     */
    public static void closeStream(Closeable c) {
        // Null is accepted, as when downloadFile fails before any stream was opened.
        if (c == null) {
            return;
        }
        try {
            // Output streams are flushed first so buffered bytes reach the target before it is
            // closed.
            if (c instanceof OutputStream) {
                ((OutputStream) c).flush();
            }
            c.close();
        } catch (IOException e) {
            Log.e(TAG_LOG, "Could not close stream", e);
        }
    }

    /**
     * Helper method to copy inputStream to output file.
     */
    public static boolean saveFile(File fileName, InputStream is, ProgressDialogBar pdb) {
        BufferedOutputStream fos = null;
        try {
            // Opens by path, creating or truncating the file, behind a 1024-byte buffer.
            fos = new BufferedOutputStream(new FileOutputStream(fileName.getPath()), IO_BUFFER_SIZE);
            copy(is, fos, pdb);
        } catch (IOException e) {
            return false;
        } finally {
            if (fos != null) {
                closeStream(fos);
            }
            // The caller's input stream is closed here as well, so callers must not reuse it.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failure closing the input reports false even when every byte was written.
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean downloadFile(URL url, File fileName, ProgressDialogBar pdb) {
        Log.d(TAG_LOG, "Download started for " + fileName);
        InputStream is = null;
        try {
            URLConnection cn = url.openConnection();
            // Connect timeout in milliseconds; it bounds establishing the connection, not the
            // reads that follow.
            cn.setConnectTimeout(5000);//5 sec
            is = cn.getInputStream();
            if (!saveFile(fileName, is, pdb)) {
                Log.d(TAG_LOG, "Saving file failed: " + url.toString());
                return false;
            } else {
                Log.d(TAG_LOG, "File downloaded successfully." + url.toString());
                return true;
            }
        } catch (Throwable e) {
            // Any Throwable, including runtime errors from the progress bar, is logged and turned
            // into false.
            Log.e(TAG_LOG, "Error downloading file: " + url.toString(), e);
        } finally {
            closeStream(is);
        }
        return false;
    }

    public static int getContentLength(URL url) {
        try {
            URLConnection cn = url.openConnection();
            // URLConnection reports -1 when the length is unknown, the same value returned on
            // failure below, so callers cannot tell the two apart.
            return cn.getContentLength();
        } catch (Throwable e) {
            Log.e(TAG_LOG, "Error getting content length: " + url.toString(), e);
        }
        return -1;
    }

    /**
     * Extracts a zip archive into its parent directory, keeping the entry paths
     * and rejecting entries that would end up outside of that directory.
     */
    public static void unzipComp(File zipFile) throws IOException {
        File fSourceZip = zipFile;
        File destDir = fSourceZip.getParentFile();

        // Opened before the try, so a missing archive throws before anything is extracted; the
        // finally closes the whole stream chain.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(fSourceZip)));
        try {
            ZipEntry ze = null;
            byte[] buffer = new byte[IO_BUFFER_SIZE];
            // Entries are read in archive order; zin.read below returns only the current entry's
            // bytes and reaches -1 at its end.
            while ((ze = zin.getNextEntry()) != null) {
                File newFile = new File(destDir, ze.getName());
                String canonicalPath = newFile.getCanonicalPath();
                // Canonical paths resolve "..", so an entry such as "../z" aborts extraction; the
                // separator keeps a sibling such as "/x2" from passing as inside "/x". Entries
                // already written stay on disk.
                if (!canonicalPath.startsWith(destDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Detected a Zip Path Traversal issue");
                }
                // A file entry needs its parent directory, so archives lacking explicit directory
                // entries still extract; e.g. a/b.txt creates a first.
                File dir = ze.isDirectory() ? newFile : newFile.getParentFile();
                // If the directory cannot be created, the entry is skipped with no error.
                if (dir.isDirectory() || dir.mkdirs()) {
                    if (!ze.isDirectory()) {
                        FileOutputStream fout = new FileOutputStream(newFile);
                        try {
                            int n;
                            while ((n = zin.read(buffer)) != -1) {
                                fout.write(buffer, 0, n);
                            }
                        } finally {
                            fout.close();
                        }
                    }
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * Extracts all files of a zip archive flat into the archive's directory.
     *
     * @param _zipFile file to decompress
     */
    public static void unzipRaw(File _zipFile) throws IOException {
        // ZipFile gives random access to entries and is closed by try-with-resources, also when an
        // entry fails.
        try (ZipFile zipFile = new ZipFile(_zipFile)) {
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                if (entry.isDirectory()) {
                    // directories are skipped, only files are extracted
                } else {
                    // Paths are dropped, e.g. maps/a/x.png is written as x.png beside the archive;
                    // a later entry with the same base name overwrites an earlier one.
                    String entryName = getFileName(entry.getName());
                    Log.d(TAG_LOG, "Unzipping " + entryName);
                    BufferedInputStream buf = null;
                    BufferedOutputStream buf2 = null;
                    try {
                        buf2 = new BufferedOutputStream(new FileOutputStream(new File(_zipFile.getParent(), entryName)));
                        buf = new BufferedInputStream(zipFile.getInputStream(entry));
                        int readByte;
                        byte[] bytes = new byte[IO_BUFFER_SIZE];
                        while ((readByte = buf.read(bytes, 0, IO_BUFFER_SIZE)) != -1) {
                            buf2.write(bytes, 0, readByte);
                        }
                    } finally {
                        closeStream(buf);
                        closeStream(buf2);
                        Log.d(TAG_LOG, "Unzipping ended for " + entry.getName());
                    }
                }
            }
        } catch (IOException exc) {
            // Logged and passed on, so callers learn that extraction stopped part way.
            Log.e("Decompress", "unzip", exc);
            throw exc;
        }
    }

    /**
     * Cuts after the last '/', the separator zip entry names use: a/b/c.txt gives c.txt, and c.txt
     * is returned unchanged.
     */
    private static String getFileName(String name) {
        int lastSlash = name.lastIndexOf("/");
        if (lastSlash == -1) {
            return name;
        }
        return name.substring(lastSlash + 1);
    }

    private static void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public static String readTextFileFromRawResource(Context con, int resourceId) {
        // The raw resource stream is closed after reading, also when reading failed and null comes
        // back.
        final InputStream inputStream = con.getResources().openRawResource(resourceId);
        String r = getStringFromStream(inputStream);
        closeStream(inputStream);
        if (r == null) {
            return null;
        } else {
            return r;
        }
    }

    public static String getStringFromStream(InputStream inputStream) {
        // Uses the platform default charset and leaves closing the stream to the caller.
        final InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        final BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        final StringBuilder body = new StringBuilder();

        try {
            // Each line gets a '\n' and the last one is removed, so line endings normalise:
            // a\r\nb\n yields a\nb, and an empty stream yields an empty string.
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine).append('\n');
            }
            if (body.length() > 0) {
                body.delete(body.length() - 1, body.length());
            }
        } catch (IOException e) {
            return null;
        }
        return body.toString();
    }

    public static File convertImgFileToPng(Context ctx, File file) throws IOException, EMException {
        Bitmap bm = BitmapFactory.decodeFile(file.getPath());
        // decodeFile returns null for unreadable or unsupported images; the error message is the
        // localized text followed by the file name.
        if (bm == null) {
            throw new EMException(ctx.getString(R.string.decode_error) + file.getName());
        }
        // The suffix is appended, not swapped: map.jpg becomes map.jpg.png in the same directory.
        File pngF = new File(file.getParent(), file.getName() + ".png");
        // The result only decides the log line; the stream opened next creates or truncates the
        // file either way.
        if (pngF.createNewFile()) {
            Log.d("convert", "png created: " + pngF.getAbsolutePath());
        } else {
            Log.d("convert", "png not created: " + pngF.getAbsolutePath());
        }
        OutputStream fOut = new FileOutputStream(pngF.getAbsolutePath());
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.close();
        return pngF;
    }

    public static void saveBitmap(Bitmap bitmap, File btFile) throws IOException {
        FileOutputStream out = new FileOutputStream(btFile);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
        out.close();
    }
}
