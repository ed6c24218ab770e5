package net.briterix.client.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 涉及root权限的工具
 *
 */
public class RootUtils {

    public static final String SYSTEM_HOSTS_PATH = "/etc/hosts";

    public static void main(String[] args) {
        String operation = args[0];
        // Only an operation starting with 'i' does anything; any other first character makes the
        // call a no-op.
        switch (operation.charAt(0)) {
            case 'i':
                String source = args[1];
                String target;
                // The target defaults to the system hosts file when no third argument is given.
                if (args.length > 2) {
                    target = args[2];
                } else {
                    target = SYSTEM_HOSTS_PATH;
                }
                try {
                    RootUtils.saveFile(source, target);
                } catch (Exception e) {
                    // Failure prints the word error on stdout, then the stack trace on stderr.
                    System.out.println("error");
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * 将输入流的数据写到输出流
     *
     * @throws IOException
     */
    public static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        // write the input stream to the output stream
        byte[] buffer = new byte[1024];
        try {
            for (;;) {
                int len = in.read(buffer);
                if (len == -1)
                    break;
                // A read may return fewer bytes than the buffer holds, so only len bytes are written.
                out.write(buffer, 0, len);
            }
        } finally {
            // Both streams are closed here, even when the copy fails, so callers must not reuse them.
            in.close();
            out.close();
        }
    }

    /**
     * 将源文件复制到目标路径: the copy goes to a temp file beside the target, which is then renamed
     * over it, so a failed copy leaves the target as it was. Returns whether the rename took place.
     *
     * @throws Exception
     */
    public static boolean saveFile(String sourcePath, String saveFilePath) throws Exception {
        File destFile = new File(saveFilePath);
        File source = new File(sourcePath);
        File tmpFile = new File(saveFilePath + ".tmp");
        try {
            RootUtils.copyStream(new FileInputStream(source), new FileOutputStream(tmpFile));
            return tmpFile.renameTo(destFile);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
